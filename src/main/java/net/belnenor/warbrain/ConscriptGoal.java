/*
 * Steers one conscript mob through the order in its Unit record while its target is a player. Each
 * tick re-reads the order from Warbrain.orderFor, turns the mob toward the target, runs a stuck
 * watchdog and manages an offhand shield, then branches on the order type. Several branches
 * rewrite u.order to ENGAGE and stamp engageAt, so the Unit is state shared with Warbrain.
 * strikeCooldown is a single countdown across all branches, so a shot, teleport, block break or
 * leap also delays whatever the next order does. moveTo picks pathfinding for far points and
 * direct velocity nudges for near ones.
 */
package net.belnenor.warbrain;

import java.util.EnumSet;

import net.belnenor.behavior.Archery;
import net.belnenor.combat.CombatShields;
import net.belnenor.combat.Strikes;
import net.belnenor.squad.SquadManager;
import net.belnenor.util.MindLog;
import net.belnenor.util.PlayerMotion;
import net.belnenor.util.WorldRules;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.skeleton.AbstractSkeleton;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Drives a conscript through its order using pathfinding or short, bounded direct-control segments. */
public final class ConscriptGoal extends Goal {
    private final PathfinderMob mob;
    /**
     * Decremented once per tick in tick; each branch sets it in ticks, for example 20 ticks is
     * about one second.
     */
    private int strikeCooldown;
    /**
     * lastPos and stuckTicks form the watchdog state, compared and updated once per tick.
     */
    private Vec3 lastPos = Vec3.ZERO;
    private int stuckTicks;

    public ConscriptGoal(PathfinderMob mob) {
        this.mob = mob;
        // Claiming MOVE, LOOK and JUMP keeps other goals that need these controls from running at
        // the same time.
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
    }

    @Override
    public boolean canUse() { return (!mob.isInWater() || mob.onGround()) && order() != null
            && mob.getTarget() instanceof Player; }

    @Override
    public boolean canContinueToUse() { return canUse(); }

    @Override
    public void stop() {
        mob.setSprinting(false);
        CombatShields.lower(mob);
    }

    @Override
    public boolean requiresUpdateEveryTick() { return true; }

    private Unit order() {
        return mob.getTarget() instanceof Player p ? Warbrain.orderFor(mob, p.getUUID()) : null;
    }

    @Override
    public void tick() {
        Unit u = order();
        // Bails out on the client side or when the order or player target disappeared since canUse
        // was checked.
        if (u == null || !(mob.getTarget() instanceof Player target) || !(mob.level() instanceof ServerLevel sl)) return;
        long now = sl.getGameTime();
        if (strikeCooldown > 0) strikeCooldown--;

        mob.getLookControl().setLookAt(target, 30.0f, 30.0f);
        // Within 12 blocks (144 squared) the body yaw is also turned directly, at most 25 degrees
        // per tick. Subtracting 90 converts the atan2 angle into Minecraft's yaw convention.
        if (mob.distanceToSqr(target) < 144) {
            float yaw = Mth.wrapDegrees((float) (Math
                    .toDegrees(Math.atan2(target.getZ() - mob.getZ(), target.getX() - mob.getX())) - 90.0));
            mob.setYRot(Mth.approachDegrees(mob.getYRot(), yaw, 25.0f));
            mob.setYBodyRot(mob.getYRot());
        }

        // Progress watchdog: a mob stuck away from its hold slot reports the failure and switches to engaging.
        boolean atComposedSlot = u.order != Unit.OrderType.HOLD || mob.position().distanceToSqr(u.holdPos) < 4.0;
        if (mob.position().distanceToSqr(lastPos) < 0.01 && !atComposedSlot) {
            if (++stuckTicks > 30) {
                Warbrain.reportOrderFailure(target.getUUID());
                u.order = Unit.OrderType.ENGAGE;
                u.engageAt = now;
                stuckTicks = 0;
            }
        } else {
            stuckTicks = 0;
        }
        lastPos = mob.position();

        // An unguarded holder that the player walks within 2.8 blocks of attacks at once instead
        // of keeping its slot.
        if (u.order == Unit.OrderType.HOLD && !u.guardUp && mob.distanceToSqr(target) < 2.8 * 2.8) {
            u.order = Unit.OrderType.ENGAGE;
            u.engageAt = now;
        }

        // Raise the shield only while holding with guard up; otherwise lower it.
        if (mob.getOffhandItem().getItem() instanceof ShieldItem && CombatShields.canGuard(mob)) {
            // The shield is only raised and lowered when an actual ShieldItem is in the offhand
            // and CombatShields.canGuard allows it.
            if (u.guardUp && u.order == Unit.OrderType.HOLD) {
                if (!mob.isUsingItem()) mob.startUsingItem(InteractionHand.OFF_HAND);
            } else if (mob.isUsingItem() && mob.getUsedItemHand() == InteractionHand.OFF_HAND) {
                mob.stopUsingItem();
            }
        }

        switch (u.order) {
            case HOLD -> {
                // A slot close to the player while the mob is far away is pushed out along the same bearing,
                // so the mob stops at a proportional distance instead of running all the way in.
                Vec3 slot = u.holdPos;
                // Example: slot 5 blocks east of the player and mob 20 blocks away gives a slot 14
                // blocks east on the same bearing. A holdPos within one block of the world origin
                // is treated as unset, as in ENGAGE.
                double toTarget = target.position().distanceTo(slot);
                double fromTarget = Math.sqrt(mob.distanceToSqr(target));
                if (toTarget < 8.0 && fromTarget > 9.0 && slot.lengthSqr() > 1.0) {
                    Vec3 away = slot.subtract(target.position()).normalize();
                    slot = target.position().add(away.scale(fromTarget * 0.7));
                }
                moveTo(slot, 1.1);
            }
            case SHOOT -> {
                // Archers stand still to shoot; only skeletons fire, once per 35 ticks, and only
                // with both sight and a clear line of fire.
                mob.getNavigation().stop();
                if (strikeCooldown <= 0 && mob instanceof AbstractSkeleton sk
                        && sk.hasLineOfSight(target) && SquadManager.lineOfFireClear(sk, target)) {
                    Archery.fireAimedShot(sk, target);
                    strikeCooldown = 35;
                }
            }
            case INTERCEPT -> {
                moveTo(u.holdPos, 1.35);
                // Hands over to ENGAGE once the player has landed or dropped to within 2.5 blocks
                // above the intercept point, and never before engageAt.
                if ((target.onGround() || target.getY() <= u.holdPos.y + 2.5) && now >= u.engageAt) {
                    u.order = Unit.OrderType.ENGAGE;
                    u.engageAt = now;
                }
            }
            case BLINK_BEHIND -> {
                if (mob instanceof EnderMan enderman && strikeCooldown <= 0) {
                    // Lands 2.5 blocks behind the player's facing direction, at the player's own
                    // height.
                    Vec3 behind = target.position().subtract(target.getViewVector(1.0f).scale(2.5));
                    enderman.teleportTo(behind.x, target.getY(), behind.z);
                    sl.playSound(null, behind.x, target.getY(), behind.z,
                            net.minecraft.sounds.SoundEvents.ENDERMAN_TELEPORT,
                            net.minecraft.sounds.SoundSource.HOSTILE, 1.0f, 0.8f);
                    strikeCooldown = 100;
                    u.order = Unit.OrderType.ENGAGE;
                    u.engageAt = now;
                }
            }
            case GNAW -> {
                // Paths every 4 ticks to the spot under the player at the mob's own height, so it
                // closes in beneath a raised player.
                if (mob.tickCount % 4 == 0) mob.getNavigation().moveTo(target.getX(), mob.getY(),
                        target.getZ(), 1.15);
                // Within 5 blocks horizontally, scans up to 8 blocks up the player's column from
                // the mob's height, stopping below the player's block. It breaks the first log,
                // leaves or planks block, then waits 22 ticks; a scan that finds nothing waits 30
                // ticks.
                if (strikeCooldown <= 0 && mob.distanceToSqr(target.getX(), mob.getY(), target.getZ()) < 25) {
                    BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(target.getBlockX(),
                            (int) mob.getY(), target.getBlockZ());
                    for (int i = 0; i < 8 && p.getY() < target.getBlockY(); i++) {
                        BlockState s = sl.getBlockState(p);
                        if ((s.is(BlockTags.LOGS) || s.is(BlockTags.LEAVES) || s.is(BlockTags.PLANKS))
                                && WorldRules.canDestroy(sl, p, mob)) {
                            sl.destroyBlock(p.immutable(), false, mob, 512);
                            mob.swing(InteractionHand.MAIN_HAND);
                            sl.playSound(null, p, SoundEvents.WITHER_BREAK_BLOCK, SoundSource.HOSTILE,
                                    1.2f, 0.8f);
                            strikeCooldown = 22;
                            break;
                        }
                        p.move(0, 1, 0);
                    }
                    if (strikeCooldown <= 0) strikeCooldown = 30;
                }
            }
            case DETONATE -> {
                // Ignites only within 7 blocks, without a sight line to the player, and when
                // blocked or out of path, so it blows against the cover in between.
                if (mob.tickCount % 6 == 0) mob.getNavigation().moveTo(target, 1.2);
                if (mob instanceof Creeper creeper
                        && !creeper.isIgnited() && mob.distanceToSqr(target) < 49 && !mob.hasLineOfSight(target)
                        && (mob.horizontalCollision || mob.getNavigation().isDone())) {
                    creeper.ignite();
                    MindLog.log(sl.getServer(), "WARBRAIN",
                            "BREACH: creeper detonating against cover at " + mob.blockPosition().toShortString());
                }
            }
            case MINE -> {
                // After 32 broken blocks mining stops and the unit attacks directly.
                if (u.mined >= 32) { u.order = Unit.OrderType.ENGAGE; u.engageAt = now; return; }
                // Within 2.5 blocks horizontally (6.25 squared) the mob counts as below the target
                // and stops pathing.
                boolean belowTarget = mob.distanceToSqr(target.getX(), mob.getY(), target.getZ()) < 6.25;
                if (!belowTarget && mob.tickCount % 6 == 0) {
                    mob.getNavigation().moveTo(target.getX(), mob.getY(), target.getZ(), 1.1);
                }
                if (strikeCooldown > 0) return;
                BlockPos mine = null;
                // Digs straight down under itself when the player is more than one block lower;
                // otherwise tunnels toward the player.
                if (belowTarget && target.getY() < mob.getY() - 1.0) {
                    mine = mob.blockPosition().below(); // pillar shaft
                } else {
                    Direction d = Direction.getApproximateNearest(
                            target.getX() - mob.getX(), 0, target.getZ() - mob.getZ());
                    BlockPos feet = mob.blockPosition().relative(d);
                    BlockPos head = feet.above();
                    if (minable(sl, head)) mine = head; // head-height first
                    else if (minable(sl, feet)) mine = feet;
                }
                // minable is checked again because the shaft block below the mob did not pass it
                // yet.
                if (mine != null && minable(sl, mine) && WorldRules.canDestroy(sl, mine, mob)) {
                    sl.destroyBlock(mine, false, mob, 512); // no drops
                    mob.swing(InteractionHand.MAIN_HAND);
                    sl.playSound(null, mine, SoundEvents.STONE_BREAK, SoundSource.HOSTILE, 1.0f, 0.7f);
                    u.mined++;
                    strikeCooldown = 22; // about a second per block
                } else {
                    strikeCooldown = 20; // unbreakable or protected face: re-plan
                }
            }
            case POUNCE -> {
                if (mob.onGround() && strikeCooldown <= 0 && mob.distanceToSqr(target) < 81) {
                    Vec3 leap = target.position().subtract(mob.position());
                    // The horizontal distance is floored at 1 so the division stays bounded.
                    // Example: 5 blocks away gives 0.9 horizontal speed toward the player and 0.45
                    // + 0.15 = 0.6 upward.
                    double horizontal = Math.max(1.0, leap.horizontalDistance());
                    // Leap toward the target; the upward push grows with horizontal distance.
                    mob.setDeltaMovement(leap.x / horizontal * 0.9, 0.45 + horizontal * 0.03,
                            leap.z / horizontal * 0.9);
                    strikeCooldown = 60;
                    u.order = Unit.OrderType.ENGAGE;
                    u.engageAt = now;
                } else {
                    moveTo(u.holdPos, 1.15);
                }
            }
            case ENGAGE -> {
                if (now < u.engageAt) { // not released yet: wait at the hold position
                    if (u.holdPos.lengthSqr() > 1.0) moveTo(u.holdPos, 1.05);
                    else mob.getNavigation().stop();
                    return;
                }
                mob.setSprinting(true);
                // Speed is only added when absent, so the 60-tick effect keeps running out and
                // being renewed rather than stacking.
                if (!mob.hasEffect(MobEffects.SPEED)) {
                    mob.addEffect(new MobEffectInstance(MobEffects.SPEED, 60, 0, false, false));
                }
                // Lead the target by its current velocity.
                Vec3 move = PlayerMotion.of(target);
                double distance = mob.distanceToSqr(target);
                if (Strikes.inReach(mob, target)) {
                    if (strikeCooldown <= 0) {
                        // 35% of strikes from the ground add an upward hop on top of the current
                        // velocity.
                        if (mob.onGround() && mob.getRandom().nextFloat() < 0.35f) {
                            mob.setDeltaMovement(mob.getDeltaMovement().add(0.0, 0.42, 0.0)); // hop strike
                        }
                        Strikes.strike(sl, mob, target);
                        strikeCooldown = 15;
                        u.spent = true;
                        // After the strike, stop pathing and damp velocity, keeping a small push away from the target.
                        mob.getNavigation().stop();
                        Vec3 settle = mob.getDeltaMovement();
                        Vec3 apart = mob.position().subtract(target.position()).normalize();
                        // Example: horizontal velocity 0.3 becomes 0.12 plus 0.05 along the
                        // direction away from the player, leaving vertical speed untouched.
                        mob.setDeltaMovement(settle.x * 0.4 + apart.x * 0.05, settle.y,
                                settle.z * 0.4 + apart.z * 0.05);
                    }
                } else if (move.horizontalDistanceSqr() > 0.02 && distance > 36) {
                    // Spread approaching units sideways of the target's motion, offset chosen by UUID.
                    double seat = ((mob.getUUID().getLeastSignificantBits() & 3L) - 1.5) * 2.5;
                    // Aims 8 ticks of the player's current velocity ahead of the player.
                    moveTo(target.position().add(move.scale(8.0))
                            .add(-move.z * seat, 0.0, move.x * seat), 1.4);
                } else {
                    moveTo(target.position().add(move.scale(8.0)), 1.4);
                }
            }
        }
    }

    /** Solid blocks without a block entity or fluid, with hardness from 0 to 3.5. */
    private boolean minable(ServerLevel sl, BlockPos p) {
        BlockState s = sl.getBlockState(p);
        if (s.isAir() || !s.blocksMotion()) return false;
        if (sl.getBlockEntity(p) != null) return false; // grief gate: never take chests/furnaces/containers
        // Unbreakable blocks report negative hardness, so h >= 0 excludes them.
        float h = s.getDestroySpeed(sl, p);
        return h >= 0 && h <= 3.5f && sl.getFluidState(p).isEmpty();
    }

    /** Navigate beyond vanilla steering range; use short bounded segments only for local contact maneuvers. */
    private void moveTo(Vec3 pos, double speed) {
        double distanceSq = mob.position().distanceToSqr(pos);
        // Closer than about 1.1 blocks (1.2 squared) counts as arrived.
        if (distanceSq < 1.2) { mob.getNavigation().stop(); return; }
        if (distanceSq > 36.0) { // >6 blocks: hand off to A*, refreshed sparingly
            // Only ticks where tickCount is a multiple of 8 issue a new path, so a far goal is
            // re-pathed at most every 8 ticks.
            if (mob.tickCount % 8 == 0) mob.getNavigation().moveTo(pos.x, pos.y, pos.z, speed);
            return;
        }
        mob.getNavigation().stop();
        Vec3 d = pos.subtract(mob.position());
        double h = Math.max(0.001, d.horizontalDistance());
        // Example: speed 1.4 gives a step of 0.364 blocks per tick toward the goal, plus half the
        // current horizontal velocity.
        double step = 0.26 * speed;
        Vec3 v = mob.getDeltaMovement();
        mob.setDeltaMovement(d.x / h * step + v.x * 0.5, v.y, d.z / h * step + v.z * 0.5);
        if (mob.horizontalCollision && mob.onGround()) {
            // A blocked mob on the ground gets a jump-strength upward push to clear one-block
            // steps.
            mob.setDeltaMovement(mob.getDeltaMovement().x, 0.42, mob.getDeltaMovement().z); // hop steps
        }
    }
}
