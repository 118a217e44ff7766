// Stand-in for NeoForge's DifficultyChangeEvent: posted when the server difficulty changes.
package net.neoforged.neoforge.event;

import net.minecraft.world.Difficulty;
import net.neoforged.bus.api.Event;

public class DifficultyChangeEvent extends Event {
    private final Difficulty difficulty;

    public DifficultyChangeEvent(Difficulty difficulty) {
        this.difficulty = difficulty;
    }

    /** The new difficulty. */
    public Difficulty getDifficulty() {
        return difficulty;
    }
}
