// Stand-in for Minecraft's WorldData: the world's difficulty.
package net.minecraft.world.level.storage;

import net.minecraft.world.Difficulty;

/**
 * A class here; Minecraft's WorldData is an interface.
 */
public class WorldData {
    private Difficulty difficulty = Difficulty.NORMAL;

    public Difficulty getDifficulty() { return difficulty; }

    public void setDifficulty(Difficulty difficulty) { this.difficulty = difficulty; }
}
