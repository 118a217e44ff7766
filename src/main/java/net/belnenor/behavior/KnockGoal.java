package net.belnenor.behavior;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;

/**
 * A mob whose target is within 10 blocks but out of sight may stop next to a
 * door and knock on it three times, then waits two minutes before it can knock
 * again.
 */
public final class KnockGoal extends Goal {
    /** Range within which a hidden target can prompt a knock. */
    private static final double SENSE_RANGE = 10.0;

    private final Mob mob;
    private BlockPos door;
    private int knocksLeft;
    private int spacing;
    private long cooldownUntil;

    public KnockGoal(Mob mob) {
        this.mob = mob;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // Checks at most once every 20 ticks. The cooldown is measured in game time, so it still
        // runs out while the goal is not being checked.
        if (mob.level().getGameTime() < cooldownUntil || mob.tickCount % 20 != 0) return false;
        LivingEntity target = mob.getTarget();
        // Only knocks for a target it cannot see.
        if (target == null || mob.hasLineOfSight(target)) return false;

        // Compares squared distances, so the limit is 100 (10 squared).
        if (mob.distanceToSqr(target) > SENSE_RANGE * SENSE_RANGE) return false;

        // Stored here because tick() plays the knock sound at this position.
        door = findAdjacentDoor();
        if (door == null) return false;
        // Even with a door nearby, only 40% of checks lead to knocking.
        return mob.getRandom().nextFloat() < 0.4f;
    }

    @Override
    public boolean canContinueToUse() {
        // Ends after the third knock. It also ends if stop() has cleared the door.
        return knocksLeft > 0 && door != null;
    }

    @Override
    public void start() {
        knocksLeft = 3;
        // The first knock comes 10 ticks after starting. Later knocks come 22 to 31 ticks apart.
        spacing = 10;
        mob.getNavigation().stop();
    }

    @Override
    public void stop() {
        // Runs however the goal ended, including when it was interrupted before all three knocks.
        cooldownUntil = mob.level().getGameTime() + 2400; // two minutes before trying again
        door = null;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        if (--spacing > 0) return;
        spacing = 22 + mob.getRandom().nextInt(10);
        // Once this reaches 0, canContinueToUse ends the goal after the third sound.
        knocksLeft--;
        // Low-pitched wooden door hit as the knock.
        mob.level().playSound(null, door, SoundEvents.ZOMBIE_ATTACK_WOODEN_DOOR,
                mob.getSoundSource(), 0.55F, 0.6F);
        mob.swing(InteractionHand.MAIN_HAND);
    }

    private BlockPos findAdjacentDoor() {
        BlockPos center = mob.blockPosition();
        // Searches a 5x4x5 box from one below to two above the mob and returns the first door in
        // iteration order. The positions from betweenClosed are a reused mutable cursor, hence
        // immutable().
        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-2, -1, -2), center.offset(2, 2, 2))) {
            Block block = mob.level().getBlockState(pos).getBlock();
            if (block instanceof DoorBlock) return pos.immutable();
        }
        return null;
    }
}
