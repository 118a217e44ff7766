/*
 * Lets a mob dig toward a target it cannot path to. canUse asks the navigation for a path; when
 * none reaches, it probes along a ray for the first breakable block. tick walks near that block,
 * cracks it over a hardness-based time and then destroys it. Each success adds to blocksBroken,
 * which is written back into an entity tag and read again in the constructor, so a goal built
 * later for the same entity starts from the stored count. stop clears the crack overlay and sets a
 * 40-check cooldown before the next search.
 */
package net.belnenor.behavior;

import java.util.EnumSet;
import java.util.Set;

import net.belnenor.util.WorldRules;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/**
 * Miners dig their own way: when no path reaches the target, they break the
 * block in the way toward it, one block at a time, within a per-individual
 * budget kept in an entity tag.
 */
public final class MinerBreakGoal extends Goal {
    private static final float MAX_HARDNESS = 5.0f;
    private static final double ENGAGE_RANGE = 20.0;

    private final Mob mob;
    private final int blockBudget;
    private int blocksBroken;
    private BlockPos targetBlock;
    private int breakTicks;
    private int totalBreakTicks;
    private int cooldown;

    public MinerBreakGoal(Mob mob, int blockBudget) {
        this.mob = mob;
        this.blockBudget = blockBudget;
        // The tag holds the prefix followed by a decimal count, for example
        // escalation.miner_blocks:7.
        this.blocksBroken = intTag(mob, "escalation.miner_blocks:");
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
    }

    @Override
    public boolean canUse() {
        if (!WorldRules.canGrief(mob.level(), mob) || blocksBroken >= blockBudget) return false;
        // The cooldown only counts down on calls that pass the grief and budget checks above.
        if (--cooldown > 0) return false;
        LivingEntity target = mob.getTarget();
        // 400.0 is ENGAGE_RANGE squared, 20 blocks.
        if (target == null || mob.distanceToSqr(target) > 400.0) return false;
        // The path search is done only after the cheaper checks have passed.
        if (pathReaches(target)) return false; // an existing path already reaches the target
        targetBlock = findBlockingBlock(target);
        return targetBlock != null;
    }

    @Override
    public boolean canContinueToUse() {
        // Rechecking the block state ends the goal if the block was removed or replaced by one
        // that no longer qualifies. tick also nulls targetBlock after the break, which ends the
        // goal as well.
        return targetBlock != null && WorldRules.canGrief(mob.level(), mob)
                && breakTicks < totalBreakTicks + 1 && mob.getTarget() != null
                && structurallyBreakable(mob.level().getBlockState(targetBlock), targetBlock);
    }

    @Override
    public void start() {
        breakTicks = 0;
        BlockState state = mob.level().getBlockState(targetBlock);
        float hardness = state.getDestroySpeed(mob.level(), targetBlock);
        float toolSpeed = Math.max(1.0f, mob.getMainHandItem().getDestroySpeed(state));
        // Example: stone with hardness 1.5 and an empty hand (tool speed floored to 1) takes 1.5 *
        // 120 = 180 ticks. A tool of speed 4 takes 45 ticks, and any result under 20 ticks is
        // raised to 20.
        totalBreakTicks = (int) Math.max(20.0f, hardness * 30.0f * 4.0f / toolSpeed); // ~4x slower than a player
    }

    @Override
    public void stop() {
        // Progress -1 removes this mob's crack overlay from a block left half broken.
        if (targetBlock != null) mob.level().destroyBlockProgress(mob.getId(), targetBlock, -1);
        targetBlock = null;
        cooldown = 40;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        if (targetBlock == null) return;
        mob.getLookControl().setLookAt(net.minecraft.world.phys.Vec3.atCenterOf(targetBlock));
        // 20.25 is 4.5 blocks squared. Until the mob is that close, it walks to the block and no
        // break progress accrues.
        if (mob.distanceToSqr(net.minecraft.world.phys.Vec3.atCenterOf(targetBlock)) > 20.25) {
            mob.getNavigation().moveTo(targetBlock.getX(), targetBlock.getY(), targetBlock.getZ(), 1.0);
            return;
        }
        mob.getNavigation().stop();
        breakTicks++;
        // The crack stage scales with progress: for example, 90 of 180 ticks shows stage 5.
        mob.level().destroyBlockProgress(mob.getId(), targetBlock, (int) (breakTicks * 10.0f / totalBreakTicks));
        if (breakTicks >= totalBreakTicks) {
            // The destroy rule is checked again at the moment of breaking. If it fails, the block
            // stays, the count is unchanged, and the goal still ends.
            if (WorldRules.canDestroy(mob.level(), targetBlock, mob)) {
                // true drops the block's items, and the mob is passed as the breaker.
                mob.level().destroyBlock(targetBlock, true, mob, 512);
                blocksBroken++;
                // Writing the count after each block keeps the budget across later goal instances.
                replaceIntTag(mob, "escalation.miner_blocks:", blocksBroken);
            }
            mob.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
            targetBlock = null;
        }
    }

    private boolean pathReaches(LivingEntity target) {
        Path path = mob.getNavigation().createPath(target, 0);
        return path != null && path.canReach();
    }

    private BlockPos findBlockingBlock(LivingEntity target) {
        // Walk a ray from the mob toward the target; return the first structural
        // block in the way, falling back to the blocks of the step toward the target.
        Vec3 from = mob.getEyePosition();
        Vec3 dir = target.getEyePosition().subtract(from).normalize();
        for (double d = 1.0; d <= 6.0; d += 0.5) {
            Vec3 probe = from.add(dir.scale(d));
            // Each sample checks the block at the probe and the one below it, so foot-height
            // blocks on the ray are found too. Samples run from 1 to 6 blocks in half-block steps.
            for (BlockPos pos : new BlockPos[] {BlockPos.containing(probe), BlockPos.containing(probe).below()}) {
                BlockState state = mob.level().getBlockState(pos);
                if (breakable(state, pos)) return pos;
            }
        }
        BlockPos step = mob.blockPosition().relative(Direction.getApproximateNearest(
                target.getX() - mob.getX(), 0, target.getZ() - mob.getZ()));
        // Fallback order: the head-height block of the neighbouring step, then the step itself.
        // The third check is the block under the mob when the target is more than 1 block lower,
        // and otherwise the block two above the step.
        for (BlockPos pos : new BlockPos[] {step.above(), step,
                target.getY() < mob.getY() - 1.0 ? mob.blockPosition().below() : step.above(2)}) {
            if (breakable(mob.level().getBlockState(pos), pos)) return pos;
        }
        return null;
    }

    private boolean breakable(BlockState state, BlockPos pos) {
        return structurallyBreakable(state, pos) && WorldRules.canDestroy(mob.level(), pos, mob);
    }

    private boolean structurallyBreakable(BlockState state, BlockPos pos) {
        // Air and blocks that do not block motion, such as plants, are skipped. A negative
        // hardness marks an unbreakable block.
        if (state.isAir() || !state.blocksMotion()) return false;
        float hardness = state.getDestroySpeed(mob.level(), pos);
        if (hardness < 0 || hardness > MAX_HARDNESS) return false;
        // Without a fitting tool only soft blocks such as dirt, sand and leaves.
        ItemStack tool = mob.getMainHandItem();
        // A tool speed above 1 means the held item mines this block faster than a bare hand.
        return tool.getDestroySpeed(state) > 1.0f || hardness <= 0.8f;
    }

    private static int intTag(Mob mob, String prefix) {
        for (String tag : mob.entityTags()) {
            if (tag.startsWith(prefix)) {
                try {
                    // Negative stored counts become 0, and only the first tag with the prefix is
                    // read.
                    return Math.max(0, Integer.parseInt(tag.substring(prefix.length())));
                } catch (NumberFormatException ignored) {
                    return 0;
                }
            }
        }
        return 0;
    }

    private static void replaceIntTag(Mob mob, String prefix, int value) {
        // Iterates over a copy because removeTag changes the tag set. All old entries with the
        // prefix are dropped, so only the new one remains.
        for (String tag : Set.copyOf(mob.entityTags())) {
            if (tag.startsWith(prefix)) mob.removeTag(tag);
        }
        mob.addTag(prefix + value);
    }
}
