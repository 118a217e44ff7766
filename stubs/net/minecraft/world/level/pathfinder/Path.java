// Stand-in for Minecraft's Path: a straight walk from a start block to a target block.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;

public class Path {
    private final BlockPos start;
    private final BlockPos target;
    private final boolean reachable;

    public Path(BlockPos start, BlockPos target, boolean reachable) {
        this.start = start;
        this.target = target;
        this.reachable = reachable;
    }

    /** False when a wall higher than one step stands on the straight line. */
    public boolean canReach() { return reachable; }

    public BlockPos getTarget() { return target; }
}
