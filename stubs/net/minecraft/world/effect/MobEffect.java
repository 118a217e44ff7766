// Stand-in for Minecraft's MobEffect: a status effect kind.
package net.minecraft.world.effect;

/**
 * Keeps a name and a beneficial flag instead of Minecraft's category and colour.
 */
public class MobEffect {
    private final String name;
    private final boolean beneficial;

    public MobEffect(String name, boolean beneficial) {
        this.name = name;
        this.beneficial = beneficial;
    }

    public String getName() { return name; }

    @Override
    public String toString() { return name; }
}
