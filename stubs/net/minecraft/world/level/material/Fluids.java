// Stand-in for Minecraft's Fluids: the vanilla fluids.
package net.minecraft.world.level.material;

import net.minecraft.resources.Identifier;

/**
 * Has no flowing water or flowing lava, unlike the game.
 */
public final class Fluids {
    public static final Fluid EMPTY = new Fluid(Identifier.withDefaultNamespace("empty"));
    public static final Fluid WATER = new Fluid(Identifier.withDefaultNamespace("water"));
    public static final Fluid LAVA = new Fluid(Identifier.withDefaultNamespace("lava"));

    private Fluids() {}
}
