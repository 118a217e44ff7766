/*
 * Makes a pathfinding mob with no target walk to the nearest torch within 10 blocks horizontally
 * and 3 vertically and break it, up to three torches per mob. canUse picks a torch with findTorch
 * at most once every 60 calls. tick walks toward it and breaks it once within reach, then clears
 * the target so the goal ends. The count lives in an entity tag of the form prefix plus number. It
 * is read when the goal is built and rewritten after each break, so the cap of three carries over
 * whenever the goal is rebuilt from the same mob.
 */
package net.belnenor.behavior;

import java.util.EnumSet;
import java.util.Set;

import net.belnenor.util.WorldRules;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class TorchSnuffGoal extends Goal {
    private static final Set<Block> TORCHES = Set.of(
            Blocks.TORCH,
            Blocks.WALL_TORCH,
            Blocks.SOUL_TORCH,
            Blocks.SOUL_WALL_TORCH
    );
    private static final int SCAN_RADIUS = 10;
    private static final int MAX_SNUFFS = 3;
    private static final String SNUFFED_PREFIX = "escalation.torches_snuffed:";

    private final PathfinderMob mob;
    private BlockPos target;
    private int snuffed;
    private int cooldown;

    public TorchSnuffGoal(PathfinderMob mob) {
        this.mob = mob;
        this.snuffed = intTag(mob, SNUFFED_PREFIX);
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        // Because || stops at the first true, the cooldown only counts down once the grief check
        // and the cap pass. A new goal starts at 0, so its first eligible call decrements to -1
        // and scans at once. After a scan sets 60, the next 59 calls return false.
        if (!WorldRules.canGrief(mob.level(), mob) || snuffed >= MAX_SNUFFS || --cooldown > 0 || mob.getTarget() != null) {
            return false;
        }
        cooldown = 60;
        target = findTorch();
        return target != null;
    }

    @Override
    public boolean canContinueToUse() {
        // Ends when the torch block is gone or replaced, a target appears, or griefing is no
        // longer allowed; stop then clears the target.
        return target != null
                && WorldRules.canGrief(mob.level(), mob)
                && mob.getTarget() == null
                && TORCHES.contains(mob.level().getBlockState(target).getBlock());
    }

    @Override
    public void stop() {
        target = null;
    }

    @Override
    public void tick() {
        if (target == null) {
            return;
        }
        // 6.25 is 2.5 blocks squared, measured to the block centre. A new path is requested only
        // after the previous one finishes, rather than every tick.
        if (mob.distanceToSqr(target.getX() + 0.5, target.getY() + 0.5, target.getZ() + 0.5) > 6.25) {
            if (mob.getNavigation().isDone()) {
                mob.getNavigation().moveTo(target.getX(), target.getY(), target.getZ(), 1.0);
            }
            return;
        }
        // If destruction is refused, the target is still dropped without counting, so
        // canContinueToUse fails on the next check.
        if (WorldRules.canDestroy(mob.level(), target, mob)) {
            mob.level().destroyBlock(target, true, mob, 512);
            snuffed++;
            replaceIntTag(mob, SNUFFED_PREFIX, snuffed);
        }
        target = null;
    }

    private BlockPos findTorch() {
        BlockPos center = mob.blockPosition();
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        // The box is 21 by 7 by 21 positions. Strict < keeps the first torch found among equally
        // near ones, and immutable() is needed because betweenClosed hands back a reused mutable
        // position.
        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-SCAN_RADIUS, -3, -SCAN_RADIUS), center.offset(SCAN_RADIUS, 3, SCAN_RADIUS))) {
            if (TORCHES.contains(mob.level().getBlockState(pos).getBlock()) && WorldRules.canDestroy(mob.level(), pos, mob)) {
                double d = pos.distSqr(center);
                if (d < bestDist) {
                    bestDist = d;
                    best = pos.immutable();
                }
            }
        }
        return best;
    }

    /**
     * Only the first tag with the prefix is read. Negative values clamp to 0 and unparsable ones
     * give 0.
     */
    private static int intTag(PathfinderMob mob, String prefix) {
        for (String tag : mob.entityTags()) {
            if (tag.startsWith(prefix)) {
                try {
                    return Math.max(0, Integer.parseInt(tag.substring(prefix.length())));
                } catch (NumberFormatException ignored) {
                    return 0;
                }
            }
        }
        return 0;
    }

    /**
     * Loops over a copy so that tags can be removed during the loop; afterwards exactly one tag
     * with the prefix remains.
     */
    private static void replaceIntTag(PathfinderMob mob, String prefix, int value) {
        for (String tag : Set.copyOf(mob.entityTags())) {
            if (tag.startsWith(prefix)) {
                mob.removeTag(tag);
            }
        }
        mob.addTag(prefix + value);
    }
}
