/*
 * Scores each player's threat and answers threat queries for the rest of the game. Every 600
 * server ticks `serverTick` collects a snapshot for each living survival-mode player and advances
 * that player's stored `ThreatState` by half a minute. Deaths raise the mercy debuff and are
 * passed to `DirectorRuntime`. The read methods scale the stored level by difficulty and the admin
 * multiplier, then cap it at 100. `threatLevelFor` uses the nearest player's level blended with
 * their rating for the mob's dimension, plus region heat. All state lives in `ThreatData`, fetched
 * per call from the server, and every mutation is followed by `markDirty` so the change is saved.
 */
package net.belnenor.threat;

import java.util.UUID;

import net.belnenor.EscalationConfig;
import net.belnenor.director.DirectorRuntime;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** The threat architecture's single entry point: scoring, ticking and queries. */
public final class ThreatManager {
    /** Recompute once per 600 ticks rather than every tick. */
    public static final int TICK_INTERVAL = 600;
    /** Squared range within which a player counts for a mob's threat. */
    private static final double MAX_RELEVANT_PLAYER_DISTANCE_SQR = 65536.0;
    /** One snapshot interval (600 ticks) is half a minute. */
    private static final double MINUTES_PER_INTERVAL = 0.5;

    private ThreatManager() {
    }

    /**
     * Only spectator and creative players are excluded, so survival and adventure players count.
     */
    public static boolean isEligiblePlayer(Player player) {
        return !player.isSpectator() && !player.isCreative();
    }

    public static ServerPlayer nearestEligiblePlayer(Entity origin, double maxDistance) {
        if (!(origin.level() instanceof ServerLevel level)) {
            return null;
        }
        ServerPlayer nearest = null;
        // The search works in squared distances, so no square root is taken per player; `<=` means
        // a player exactly at `maxDistance` still counts, and on a tie the later player in the
        // list wins.
        double best = maxDistance * maxDistance;
        for (ServerPlayer player : level.players()) {
            if (isEligiblePlayer(player) && player.isAlive()) {
                double distance = player.distanceToSqr(origin);
                if (distance <= best) {
                    best = distance;
                    nearest = player;
                }
            }
        }
        return nearest;
    }

    public static void serverTick(MinecraftServer server) {
        // The pass runs on ticks 0, 600, 1200 and so on; all other ticks return at once.
        if (server.getTickCount() % TICK_INTERVAL != 0) {
            return;
        }
        ThreatData data = ThreatData.get(server);
        ThreatWeights weights = ThreatWeights.DEFAULT;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Skipped players are not advanced this interval, so their debuff decay and smoothing
            // pause until they are eligible and alive again.
            if (!isEligiblePlayer(player) || !player.isAlive()) {
                continue;
            }
            ThreatSnapshot snapshot = SnapshotCollector.collect(player);
            data.state(player.getUUID()).tick(snapshot, weights, MINUTES_PER_INTERVAL);
        }
        // Marked once after the loop, even when no player was scored.
        data.markDirty();
    }

    public static void onPlayerDeath(ServerPlayer player, DamageSource source) {
        ThreatData data = ThreatData.get(player.level().getServer());
        // The debuff is raised before the directors are told, so any threat read they make
        // afterwards already includes the mercy.
        data.state(player.getUUID()).onDeath(ThreatWeights.DEFAULT);
        data.markDirty();
        DirectorRuntime.recordDeath(player);
        DirectorRuntime.noteOperationDeath(player, source);
    }

    /** Direct and owner-mediated player causation. */
    public static ServerPlayer responsiblePlayer(DamageSource source) {
        // A direct eligible player is checked first; otherwise a tamed or owned attacker is
        // credited to its root owner, and a creative or spectator owner yields null.
        if (source.getEntity() instanceof ServerPlayer player && isEligiblePlayer(player)) {
            return player;
        }
        if (source.getEntity() instanceof OwnableEntity ownable
                && ownable.getRootOwner() instanceof ServerPlayer owner && isEligiblePlayer(owner)) {
            return owner;
        }
        return null;
    }

    /** Global player threat, 0-100. */
    public static double threatLevel(ServerPlayer player) {
        // Example: a stored level of 80 on HARD with a config multiplier of 1.0 gives 104, which
        // is capped to 100.
        return Math.min(100.0, ThreatData.get(player.level().getServer()).state(player.getUUID()).level()
                * difficultyMultiplier(player.level().getServer()));
    }

    public static double theaterThreatLevel(ServerPlayer player) {
        ThreatState state = ThreatData.get(player.level().getServer()).state(player.getUUID());
        // The dimension rating is 0–1, so it is shown on the same 0–100 scale; it is not scaled by
        // difficulty, and an unseen dimension gives 0.
        return state.theaterRating(player.level().dimension().identifier().toString()) * 100.0;
    }

    /** Feeds one normalized performance outcome into the player's skill calibration. */
    public static void recordPerformance(MinecraftServer server, UUID playerId, double playerPerformance) {
        ThreatData data = ThreatData.get(server);
        data.state(playerId).recordPerformance(playerPerformance);
        data.markDirty();
    }

    public static double recalibrate(ServerPlayer player) {
        ThreatData data = ThreatData.get(player.level().getServer());
        double level = data.state(player.getUUID()).recalibrate(SnapshotCollector.collect(player),
                ThreatWeights.DEFAULT);
        data.markDirty();
        // The same scaling and cap as `threatLevel` are applied to the freshly jumped level.
        return Math.min(100.0, level * difficultyMultiplier(player.level().getServer()));
    }

    /** Scales global threat with the world difficulty. */
    public static double difficultyMultiplier(MinecraftServer server) {
        // PEACEFUL shares the EASY factor. Example: NORMAL with a config multiplier of 1.5 returns
        // 1.5.
        double base = switch (server.getWorldData().getDifficulty()) {
            case PEACEFUL, EASY -> 0.6;
            case NORMAL -> 1.0;
            case HARD -> 1.3;
        };
        // Admin-tunable multiplier on top of the difficulty base.
        return base * EscalationConfig.threatMultiplier.getAsDouble();
    }

    /** Effective 0-100 threat for mob scaling: nearest eligible player, nudged by heat and theater power. */
    public static double threatLevelFor(Mob mob) {
        ServerLevel level = (ServerLevel) mob.level();
        // The square root of 65536 is 256 blocks; `nearestEligiblePlayer` squares it back for its
        // comparisons.
        ServerPlayer player = nearestEligiblePlayer(mob, Math.sqrt(MAX_RELEVANT_PLAYER_DISTANCE_SQR));
        if (player == null) {
            return 0.0;
        }
        ThreatState state = ThreatData.get(level.getServer()).state(player.getUUID());
        double localTheater = state.theaterRating(level.dimension().identifier().toString()) * 100.0;
        // Example: level 60 and theater 0.4 give 60×0.85 + 40×0.15 = 57; on HARD with multiplier
        // 1.0 that is 74.1. Heat is added after scaling, so difficulty does not amplify it.
        double blended = state.level() * 0.85 + localTheater * 0.15;
        return Math.min(100.0, blended * difficultyMultiplier(level.getServer()) + RegionHeat.heatAt(mob));
    }

    /**
     * Heat contribution of one mob's situation: dangerous dimensions, darkness, plus standing buffs of the
     * nearest eligible player.
     */
    public static double contextBonus(Mob mob) {
        Level level = mob.level();
        double bonus = 0.0;
        // Nether and End bonuses cannot both apply; darkness adds on top of either, and the total
        // here is not capped.
        if (level.dimension() == Level.NETHER) {
            bonus += 10.0;
        }
        if (level.dimension() == Level.END) {
            bonus += 20.0;
        }
        if (level.isDarkOutside()) {
            bonus += 5.0;
        }

        // This uses a 64-block radius, which is narrower than the 256 blocks used by
        // `threatLevelFor`.
        ServerPlayer near = nearestEligiblePlayer(mob, 64.0);
        if (near != null) {
            if (near.hasEffect(MobEffects.STRENGTH)) {
                // Amplifier 0 (Strength I) adds 6, and amplifier 1 adds 12.
                bonus += 6.0 * (1 + near.getEffect(MobEffects.STRENGTH).getAmplifier());
            }
            if (near.hasEffect(MobEffects.RESISTANCE)) {
                bonus += 6.0;
            }
            if (near.hasEffect(MobEffects.REGENERATION)) {
                bonus += 4.0;
            }
            if (near.getAbsorptionAmount() > 0.0F) {
                bonus += 4.0;
            }
            if (near.hasEffect(MobEffects.SPEED)) {
                bonus += 3.0;
            }
        }
        return bonus;
    }
}
