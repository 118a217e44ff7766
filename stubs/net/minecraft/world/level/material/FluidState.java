// Stand-in for Minecraft's FluidState: the fluid in a block space.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public record FluidState(Fluid type) {
    public Fluid getType() { return type; }

    public boolean isEmpty() { return type == Fluids.EMPTY; }

    /** All fluid here is still source fluid. */
    public boolean isSource() { return !isEmpty(); }

    public boolean is(Fluid fluid) { return type == fluid; }

    public boolean is(TagKey<Fluid> tag) { return tag.contains(type.id()); }
}
