// Stand-in for Minecraft's Fluid: a kind of fluid, named by its id.
package net.minecraft.world.level.material;

import net.minecraft.resources.Identifier;

public class Fluid {
    private final Identifier id;
    private final FluidState defaultState;

    public Fluid(Identifier id) {
        this.id = id;
        this.defaultState = new FluidState(this);
    }

    public Identifier id() { return id; }

    public FluidState defaultFluidState() { return defaultState; }

    @Override
    public String toString() { return id.toString(); }
}
