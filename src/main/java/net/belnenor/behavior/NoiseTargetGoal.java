/*
 * Acquires a target by hearing. Every 10th tick, a mob without a target scans the level's players
 * for the first one who meets all of these conditions: not a spectator, not in creative, alive and
 * not crouching; within 5 blocks; moving or swinging. A sampled ray must also find at most one
 * non-air block between their eyes. start then sets that player as the target once, and the goal
 * ends immediately.
 */
package net.belnenor.behavior;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import net.belnenor.util.PlayerMotion;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Targets a player by sound: a player who moves or swings within 5 blocks,
 * without crouching, is heard through at most one non-air block.
 */
public final class NoiseTargetGoal extends Goal {
    private static final double HEAR_RANGE = 5.0;
    private static final int MAX_WALL_BLOCKS = 1;

    private final Mob mob;
    private Player heard;

    public NoiseTargetGoal(Mob mob) {
        this.mob = mob;
        setFlags(EnumSet.of(Flag.TARGET));
    }

    @Override
    public boolean canUse() {
        if (mob.getTarget() != null || mob.tickCount % 10 != 0) return false;
        heard = null;
        for (Player player : mob.level().players()) {
            if (player.isSpectator() || player.isCreative() || !player.isAlive() || player.isCrouching()) continue;
            if (mob.distanceToSqr(player) > HEAR_RANGE * HEAR_RANGE) continue;
            // 0.003 is a squared horizontal speed, about 0.055 blocks per tick.
            boolean makingNoise = PlayerMotion.of(player).horizontalDistanceSqr() > 0.003 || player.swinging;
            if (!makingNoise) continue;
            if (wallBlocksBetween(mob.getEyePosition(), player.getEyePosition()) <= MAX_WALL_BLOCKS) {
                heard = player;
                return true;
            }
        }
        return false;
    }

    @Override
    public void start() {
        if (heard != null) mob.setTarget(heard);
    }

    @Override
    public boolean canContinueToUse() {
        return false; // one-shot: the target is set once in start
    }

    private int wallBlocksBetween(Vec3 from, Vec3 to) {
        Vec3 dir = to.subtract(from);
        double length = dir.length();
        if (length < 0.001) return 0;
        Vec3 step = dir.scale(1.0 / length);
        Set<BlockPos> blocks = new HashSet<>();
        // Samples every 0.4 blocks starting at 0.5. The set counts each block once even when
        // several samples fall in it, and the loop stops as soon as the count passes
        // MAX_WALL_BLOCKS. Any non-air state counts, liquids included.
        for (double d = 0.5; d < length; d += 0.4) {
            Vec3 probe = from.add(step.scale(d));
            BlockPos pos = BlockPos.containing(probe);
            if (!mob.level().getBlockState(pos).isAir()) {
                blocks.add(pos);
                if (blocks.size() > MAX_WALL_BLOCKS) return blocks.size();
            }
        }
        return blocks.size();
    }
}
