package net.belnenor.warbrain;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.belnenor.EscalationConfig;
import net.belnenor.RuntimeLifecycle;
import net.belnenor.bloodline.Bloodline;
import net.belnenor.bloodline.Genome;
import net.belnenor.simulacrum.CloneData;
import net.belnenor.simulacrum.PlayerClone;
import net.belnenor.simulacrum.Sandbox;
import net.belnenor.threat.ThreatManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Util;

/**
 * Monte Carlo battle-planner. On battle start it takes a snapshot of the player
 * ({@link PlayerClone}), then, off the server thread, runs rollouts of each
 * available playbook against it ({@link Sandbox}) and stores the most lethal one
 * as the fight's suggestion.
 */
public final class Oracle {

    private static final int ROLLOUTS = 25;
    private Oracle() {}

    /** At most one planning pass per player at a time. */
    private static final Map<UUID, Boolean> IN_FLIGHT = new ConcurrentHashMap<>();

    /** Clear transient Oracle caches at a world/runtime boundary. */
    public static void resetTransient() {
        IN_FLIGHT.clear();
    }

    /** Kick off a planning pass for a fresh battle (async; safe to call freely). */
    public static void consider(MinecraftServer server, ServerPlayer player, Warbrain.Fight fight) {
        if (!EscalationConfig.simulacrum.getAsBoolean()) return;
        UUID playerId = player.getUUID();
        long epoch = RuntimeLifecycle.epoch();
        // Claims the player's slot before any work, so every early return below must remove it
        // again.
        if (IN_FLIGHT.putIfAbsent(playerId, Boolean.TRUE) != null) return; // already planning for this player

        PlayerClone clone = CloneData.get(server).snapshot(playerId);
        if (!clone.ready()) { IN_FLIGHT.remove(playerId); return; } // no snapshot yet, predict nothing

        // Snapshot every input on the server thread; the Warbrain.Fight object
        // stays server-thread-only, while the async rollouts only ever see the snapshot.
        ServerLevel level = player.level();
        List<Genome> genomes = new ArrayList<>();
        // Units that are not loaded Mobs or have no genome are skipped, so genomes can be shorter
        // than roster.
        for (UUID id : List.copyOf(fight.units.keySet())) {
            if (level.getEntity(id) instanceof net.minecraft.world.entity.Mob m) {
                Genome g = Bloodline.genomeOf(m);
                if (g != null) genomes.add(g);
            }
        }
        int roster = fight.units.size();
        double tl = ThreatManager.threatLevel(player);
        double playerHealthFrac = player.getHealth() / player.getMaxHealth();
        List<String> candidates = new ArrayList<>(Playbook.availableFor(fight, player));
        candidates.remove("cut_and_starve");
        if (candidates.isEmpty()) { IN_FLIGHT.remove(playerId); return; }
        net.belnenor.hive.HiveMap hive = net.belnenor.hive.HiveMap.get(server);
        long now = level.getGameTime();
        Sandbox.Layout layout = new Sandbox.Layout(
                hive.byType(playerId, net.belnenor.hive.HiveMap.PoiType.WALL, now).size() >= 6,
                hive.byType(playerId, net.belnenor.hive.HiveMap.PoiType.TRAP, now).size(),
                !hive.byType(playerId, net.belnenor.hive.HiveMap.PoiType.WATER, now).isEmpty(),
                net.belnenor.sovereign.Sovereign.calibratedPlayerPower(server, playerId, tl));
        // The same player and game tick give the same seed, so the rollouts repeat exactly.
        long seed = playerId.getMostSignificantBits() ^ now;

        CompletableFuture.supplyAsync(() -> {
            Random rng = new Random(seed);
            String best = null; double bestKill = -1;
            for (String play : candidates) {
                // The second value rises with threat; a tl of 40 gives 0.6 + 0.2 = 0.8.
                Sandbox.Assault assault = new Sandbox.Assault(roster, 0.6 + tl / 200.0, false, false,
                        play.equals("ender_pick") || play.equals("mask_false_gap"),
                        play.equals("cut_and_starve"));
                int kills = 0; double score = 0;
                for (int r = 0; r < ROLLOUTS; r++) {
                    Sandbox.Outcome out = Sandbox.rollout(clone, genomes, layout, assault, rng);
                    // A death scores 1 and a survival below the starting health scores 0.5; at
                    // half health the bar is 0.5 * 20 = 10.
                    if (out.playerDied()) score += 1.0;
                    else if (out.playerHealthLeft() < playerHealthFrac * 20.0) score += 0.5;
                }
                double rate = score / ROLLOUTS;
                // bestKill starts at -1, so the first candidate always wins, and on ties the
                // earlier one is kept.
                if (rate > bestKill) { bestKill = rate; best = play; }
            }
            return Map.entry(best == null ? "all_in" : best, bestKill);
        }, Util.backgroundExecutor()).whenComplete((result, error) -> {
            // A stale pass leaves IN_FLIGHT alone: resetTransient already cleared it, and removing
            // could drop a newer pass's claim.
            if (!RuntimeLifecycle.isCurrent(epoch)) return;
            IN_FLIGHT.remove(playerId);
            if (error != null || result == null) return;
            // The result is written back on the server thread because Fight is touched only there.
            server.execute(() -> {
                if (!RuntimeLifecycle.isCurrent(epoch)) return;
                Warbrain.Fight current = fightOf(playerId);
                // Identity check, so a newer fight for the same player never gets this pass's
                // suggestion.
                if (current != fight) return; // fight over or replaced
                current.oracleSuggestion = result.getKey();
            });
        });
    }

    private static Warbrain.Fight fightOf(UUID playerId) {
        return Warbrain.fightAccess(playerId);
    }
}
