/*
 * Labels what each player under attack just did and feeds it to CloneData and ProfileData. Each
 * tick compares the player with a LastSample kept per player in a static map. The action comes
 * from changes in movement, health and distance since the previous tick, plus the game times
 * stamped by noteTower and noteAttack. It is credited to the state key stored on that previous
 * tick, and the tick then stores the current key, health and nearest distance, so an observation
 * needs two consecutive combat ticks.
 */
package net.belnenor.simulacrum;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.belnenor.learning.HuntData;
import net.belnenor.learning.ProfileData;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ShieldItem;

/**
 * <h2>The Simulacrum's eyes.</h2>
 *
 * <p>For every player with hostile mobs targeting them, infer the
 * action they just took from observable server-side facts and teach
 * it. The inference is heuristic; the learning only needs a consistent
 * mapping from states to what this player does.</p>
 */
public final class CloneTracer {
    private CloneTracer() {}

    private static final double COMBAT_RANGE = 24.0;

    private static final class LastSample {
        String stateKey;
        float health;
        double nearestDist;
        long towerAt;
        long meleeAt;
        long rangedAt;
    }
    /**
     * An entry is created on first use for a player and is removed only by resetTransient.
     */
    private static final Map<UUID, LastSample> LAST = new HashMap<>();

    /** Clears the per-player samples kept in memory. */
    public static void resetTransient() { LAST.clear(); }

    /**
     * Times stamped here count as recent for 110 ticks in tick's inference.
     */
    public static void noteTower(ServerPlayer player) {
        last(player).towerAt = player.level().getGameTime();
    }
    public static void noteAttack(ServerPlayer player, boolean ranged) {
        if (ranged) last(player).rangedAt = player.level().getGameTime();
        else last(player).meleeAt = player.level().getGameTime();
    }
    private static LastSample last(ServerPlayer player) {
        return LAST.computeIfAbsent(player.getUUID(), id -> new LastSample());
    }

    public static void tick(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) { return; }
        // The search area is the player's box grown by 24 blocks on each axis, and only living
        // monsters whose target is this player count.
        List<Monster> threats = level.getEntitiesOfClass(
            Monster.class, player.getBoundingBox().inflate(COMBAT_RANGE),
            m -> m.isAlive() && m.getTarget() == player);
        LastSample last = last(player);
        // Clearing the key makes the first tick of a new fight record a state without observing
        // anything.
        if (threats.isEmpty()) { last.stateKey = null; return; }
        double nearest = Double.MAX_VALUE;
        for (Monster m : threats) {
            nearest = Math.min(nearest, Math.sqrt(m.distanceToSqr(player)));
        }
        long now = level.getGameTime();
        PlayerClone.Action action = null;
        // The tests form a priority order, so a sprinting player who just struck in melee counts
        // as MELEE, not KITE. HEAL needs health up more than 1.5 points, RETREAT needs the nearest
        // threat over 4 blocks farther, and KITE needs a distance change above 1.5 either way
        // while sprinting.
        if (last.stateKey != null) {
            // Highest-fidelity signals first, fuzzy ones last.
            if (player.getAbilities().flying) {
                action = PlayerClone.Action.FLY;
            } else if (player.isFallFlying()) {
                action = PlayerClone.Action.GLIDE;
            } else if (!player.onGround()
                && player.getDeltaMovement().y > 0.05) {
                action = PlayerClone.Action.JUMP;
            } else if (player.isInWater()) {
                action = PlayerClone.Action.WATER;
            } else if (now - last.towerAt < 110) {
                action = PlayerClone.Action.PILLAR;
            } else if (player.isBlocking()) {
                action = PlayerClone.Action.SHIELD;
            } else if (player.getHealth() > last.health + 1.5f) {
                action = PlayerClone.Action.HEAL;
            } else if (now - last.rangedAt < 110) {
                action = PlayerClone.Action.RANGED;
            } else if (now - last.meleeAt < 110) {
                action = PlayerClone.Action.MELEE;
            } else if (nearest > last.nearestDist + 4.0) {
                action = PlayerClone.Action.RETREAT;
            } else if (Math.abs(nearest - last.nearestDist) > 1.5
                && player.isSprinting()) {
                action = PlayerClone.Action.KITE;
            } else {
                action = PlayerClone.Action.HOLD;
            }
        }
        if (action != null) {
            CloneData.get(level.getServer()).observe(
                player.getUUID(), last.stateKey, action);
            // The same observation also feeds the profile counters.
            ProfileData profiles = ProfileData.get(level.getServer());
            ProfileData.Profile profile = profiles.profile(player.getUUID());
            // Any observed tick off the ground counts here, whichever action was inferred.
            if (!player.onGround()) profile.airborneSamples += 1;
            if (action == PlayerClone.Action.JUMP) profile.ballisticJumps += 1;
            if (action == PlayerClone.Action.GLIDE
                || action == PlayerClone.Action.FLY) {
                profile.elytraSamples += 1;
            }
            profiles.markDirty();
        }
        // A basePos of Long.MIN_VALUE is treated as no base; otherwise it is unpacked as a
        // BlockPos.
        long basePacked = net.belnenor.learning.HuntData.get(
            level.getServer()).hunt(player.getUUID()).basePos;
        // distSqr below 1024 means within 32 blocks.
        boolean atBase = basePacked != Long.MIN_VALUE
            && player.blockPosition().distSqr(
                net.minecraft.core.BlockPos.of(basePacked)) < 1024;
        boolean hasShield = player.getOffhandItem().getItem() instanceof ShieldItem
            || player.getMainHandItem().getItem() instanceof ShieldItem;
        float healthFrac = player.getHealth() / player.getMaxHealth();
        // Example: 10 of 20 health is 0.5, giving bucket 1. With four threats, the nearest 4
        // blocks away and no base or shield, the key is h1t3d0on.
        int healthBucket = healthFrac > 0.66f ? 2 : healthFrac > 0.33f ? 1 : 0;
        int rangeBucket = nearest < 6.0 ? 0 : nearest < 14.0 ? 1 : 2;
        last.stateKey = PlayerClone.stateKey(
            healthBucket, threats.size(), rangeBucket, atBase, hasShield);
        last.health = player.getHealth();
        last.nearestDist = nearest;
    }
}
