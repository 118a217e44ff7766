/*
 * Picks which candidate plan the general commits, by simulating each strike plan against a clone
 * of the player. When there is no server or no candidate, nothing is committed. A non-strike first
 * candidate, an unready clone or a disabled config commits the first candidate at once. Otherwise
 * choose gathers the base layout, the fittest attacker genomes, a kill-rate target and a seed on
 * the server thread. It runs wargame on a background executor, then hops back to the server thread
 * to log, commit, record the predicted kill rate, train the bandit and store bred genomes. The
 * runtime epoch is checked on both threads, and a failure falls back to the first candidate.
 */
package net.belnenor.simulacrum;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.belnenor.Constants;
import net.belnenor.EscalationConfig;
import net.belnenor.RuntimeLifecycle;
import net.belnenor.bloodline.BloodlineData;
import net.belnenor.bloodline.Genome;
import net.belnenor.director.Tension;
import net.belnenor.general.Fact;
import net.belnenor.general.General;
import net.belnenor.general.Operator;
import net.belnenor.general.Planner;
import net.belnenor.hive.HiveMap;
import net.belnenor.learning.EncounterContext;
import net.belnenor.learning.LearningData;
import net.belnenor.learning.TacticBandit;
import net.belnenor.sovereign.Sovereign;
import net.belnenor.threat.ThreatManager;
import net.belnenor.util.MindLog;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Util;

/**
 * Before the general commits to a strike plan, each candidate plan is
 * played out in 60 rollouts of the {@link Sandbox} against a clone of the
 * player. The plan whose simulated kill rate lies closest to the target is
 * committed. The simulation runs on a background thread.
 */
public final class Wargamer {

    private Wargamer() {
    }

    /**
     * The win rate moves in steps of 1/60, about 0.017, so plans closer together than that are
     * hard to separate.
     */
    private static final int ROLLOUTS_PER_PLAN = 60;
    /**
     * Each wargame also breeds 16 mutants, scored over 3 skirmishes each, which adds 48 rollouts.
     */
    private static final int EVOLUTION_CANDIDATES = 16;
    private static final int EVOLUTION_ROLLOUTS = 3;

    /** Registers the wargame as the general's plan chooser. */
    public static void install() {
        General.installChooser(Wargamer::choose);
    }

    /**
     * The commit callback may run later on the server thread, or never: not when there is no
     * server or no candidate, not when the epoch changes and not when the player logs out.
     */
    private static void choose(ServerPlayer player, List<Planner.Plan> candidates,
                               java.util.function.Consumer<Planner.Plan> commit) {
        MinecraftServer server = player.level().getServer();
        if (server == null || candidates.isEmpty()) {
            return;
        }
        // Only the first candidate's goal decides whether the whole list is wargamed.
        if (candidates.getFirst().goal() != Fact.STRIKE_DELIVERED) {
            commit.accept(candidates.getFirst()); // only strikes are wargamed
            return;
        }
        PlayerClone clone = CloneData.get(server).snapshot(player.getUUID());
        if (!clone.ready() || !EscalationConfig.simulacrum.getAsBoolean()) {
            commit.accept(candidates.getFirst());
            return;
        }
        // These values are captured now so the background task only reads its own arguments and
        // never the live world.
        UUID playerId = player.getUUID();
        long epoch = RuntimeLifecycle.epoch();
        ServerLevel level = player.level();
        long now = level.getGameTime();
        HiveMap hive = HiveMap.get(server);
        // Walls count as present from six wall POIs on. Traps are passed as a count and water only
        // as present or absent.
        Sandbox.Layout layout = new Sandbox.Layout(
                hive.byType(playerId, HiveMap.PoiType.WALL, now).size() >= 6,
                hive.byType(playerId, HiveMap.PoiType.TRAP, now).size(),
                !hive.byType(playerId, HiveMap.PoiType.WATER, now).isEmpty(),
                Sovereign.calibratedPlayerPower(server, playerId, ThreatManager.threatLevel(player)));
        // The attacker genomes: the fittest bloodline entries,
        // trimmed to a manageable skirmish party.
        List<Genome> attackers = BloodlineData.get(server).snapshot(playerId).stream()
                .sorted(Comparator.comparingDouble(BloodlineData.Entry::fitness).reversed())
                .limit(8)
                .map(e -> new Genome(toArray(e.loci())))
                .toList();
        double tl = ThreatManager.threatLevel(player);
        // The kill-rate target: lowered by the player's stress, shifted by
        // the sovereign's kill bias, clamped to 0.15..0.65.
        double stress = Tension.stressOf(player);
        // For example, stress 0.5 and kill bias 0.2 give 0.65 - 0.2 + 0.1 = 0.55. Stress 1 and
        // bias -0.5 give 0.65 - 0.4 - 0.25 = 0.0, which clamps to 0.15.
        double targetKill = Math.max(0.15, Math.min(0.65,
                0.65 - stress * 0.4 + Sovereign.killBiasOf(server, playerId) * 0.5));
        // The same player on the same tick gets the same seed, so the random draws replay
        // identically.
        long seed = playerId.getLeastSignificantBits() ^ now;
        // The snapshot is used both by the background task and by the failure fallback, so later
        // changes to the caller's list don't reach either.
        List<Planner.Plan> plans = List.copyOf(candidates);
        CompletableFuture.supplyAsync(
                () -> wargame(plans, clone, attackers, layout, tl, targetKill, seed),
                Util.backgroundExecutor()).thenAccept(result -> {
                    // If the runtime was restarted, the result is dropped before anything is
                    // queued on the server thread.
                    if (!RuntimeLifecycle.isCurrent(epoch)) {
                        return;
                    }
                    server.execute(() -> {
                        // The epoch is checked again because it can change between queuing and
                        // running.
                        if (!RuntimeLifecycle.isCurrent(epoch)) {
                            return;
                        }
                        // The player is looked up again by id, and if they went offline the plan
                        // is never committed.
                        ServerPlayer current = server.getPlayerList().getPlayer(playerId);
                        if (current == null) {
                            return;
                        }
                        // Each entry reads like "a>b=0.42 ", with operator ids joined by ">", or
                        // "-" for an empty plan.
                        StringBuilder verdict = new StringBuilder();
                        for (int i = 0; i < result.plans.size(); i++) {
                            verdict.append(result.plans.get(i).steps().stream().map(Operator::id)
                                            .reduce((a, b) -> a + ">" + b).orElse("-"))
                                    .append(String.format("=%.2f ", result.winRates[i]));
                        }
                        MindLog.log(server, "WARGAME", "target=" + String.format("%.2f", targetKill)
                                + " | " + verdict + "| chose: "
                                + result.chosen.steps().stream().map(Operator::id)
                                .reduce((a, b) -> a + ">" + b).orElse("-"));
                        commit.accept(result.chosen);
                        // If the chosen plan was actually committed, bank its
                        // predicted kill rate for this night.
                        if (General.isCommittedPlan(playerId, result.chosen)) {
                            for (int i = 0; i < result.plans.size(); i++) {
                                // Identity comparison works because chosen is the very object
                                // taken from plans.
                                if (result.plans.get(i) == result.chosen) {
                                    Sovereign.noteNightPrediction(server, playerId, result.winRates[i]);
                                }
                            }
                        }
                        // Feed the simulated win rates to the general's bandit.
                        LearningData learning = LearningData.get(server);
                        // All simulated results go into one fixed context: open terrain, false for
                        // the second field, and a flag set when threat is above 50.
                        EncounterContext bctx = new EncounterContext(EncounterContext.Terrain.OPEN,
                                false, tl > 50);
                        TacticBandit bandit = learning.bandit("general:" + playerId);
                        for (int i = 0; i < result.plans.size(); i++) {
                            double winRate = result.winRates[i];
                            // Each operator is credited with the whole plan's win rate, so an
                            // operator that appears in several plans gets several records.
                            for (Operator op : result.plans.get(i).steps()) {
                                bandit.record(op.id(), bctx, winRate);
                            }
                        }
                        BloodlineData bloodline = BloodlineData.get(server);
                        for (Bred bred : result.evolved) {
                            bloodline.record(playerId, bred.genome, bred.fitness);
                        }
                        learning.markDirty();
                    });
                }).exceptionally(e -> {
                    // This handles exceptions from wargame or from the thenAccept body. An
                    // exception thrown inside the queued server task is not seen here.
                    if (!RuntimeLifecycle.isCurrent(epoch)) {
                        return null;
                    }
                    Constants.LOG.warn("Simulacrum wargame failed", e);
                    server.execute(() -> {
                        if (RuntimeLifecycle.isCurrent(epoch)) {
                            // The fallback commits the unsimulated first candidate, the same
                            // default used by the synchronous paths.
                            commit.accept(plans.getFirst());
                        }
                    });
                    return null;
                });
    }

    private record Bred(Genome genome, double fitness) {
    }

    private record Result(List<Planner.Plan> plans, double[] winRates,
                          Planner.Plan chosen, List<Bred> evolved) {
    }

    /**
     * Runs off the server thread and uses only its arguments plus one Random. The rollouts draw
     * from that Random in a fixed order, so the seed pins the whole sequence.
     */
    private static Result wargame(List<Planner.Plan> plans, PlayerClone clone, List<Genome> attackers,
                                  Sandbox.Layout layout, double tl, double targetKill,
                                  long seed) {
        Random rng = new Random(seed);
        // 1. Win rates.
        double[] winRates = new double[plans.size()];
        for (int i = 0; i < plans.size(); i++) {
            Sandbox.Assault assault = assaultOf(plans.get(i), tl);
            int kills = 0;
            for (int r = 0; r < ROLLOUTS_PER_PLAN; r++) {
                if (Sandbox.rollout(clone, attackers, layout, assault, rng).playerDied()) {
                    kills++;
                }
            }
            // For example, 27 deaths in 60 rollouts gives 0.45.
            winRates[i] = kills / (double) ROLLOUTS_PER_PLAN;
        }
        // Calibration: the plan whose win rate is closest to the target wins.
        int best = 0;
        for (int i = 1; i < plans.size(); i++) {
            // A strict comparison keeps the earlier plan on a tie. With a target of 0.55 and rates
            // 0.30, 0.50 and 0.70, the distances are 0.25, 0.05 and 0.15, so index 1 wins.
            if (Math.abs(winRates[i] - targetKill) < Math.abs(winRates[best] - targetKill)) {
                best = i;
            }
        }
        // 2. Offline evolution: mutate attacker genomes and score them in skirmishes.
        List<Bred> evolved = new ArrayList<>();
        // The skirmish fixes the first value at 3, grows the second more slowly than assaultOf
        // does (tl/250), and leaves every plan flag off.
        Sandbox.Assault skirmish = new Sandbox.Assault(3, 0.6 + tl / 250.0, false, false, false, false);
        for (int i = 0; i < EVOLUTION_CANDIDATES; i++) {
            // With no bloodline entries, parents are random genomes. Otherwise a random one of up
            // to eight top entries is mutated at rate 0.10.
            Genome candidate = (attackers.isEmpty() ? Genome.random(rng)
                    : attackers.get(rng.nextInt(attackers.size())))
                    .mutate(rng, 0.10);
            double fitness = 0;
            for (int r = 0; r < EVOLUTION_ROLLOUTS; r++) {
                Sandbox.Outcome outcome = Sandbox.rollout(clone, List.of(candidate), layout, skirmish, rng);
                // One rollout scores up to 1.0 in total. For example, the player survives with 8
                // health and 1 of 3 mobs is lost: 0 + 12/20*0.3 + (2/3)*0.2 ≈ 0.313.
                fitness += (outcome.playerDied() ? 0.5 : 0)
                        + (20 - outcome.playerHealthLeft()) / 20.0 * 0.3
                        + (1 - outcome.mobsLost() / 3.0) * 0.2;
            }
            evolved.add(new Bred(candidate, fitness / EVOLUTION_ROLLOUTS));
        }
        return new Result(plans, winRates, plans.get(best), evolved);
    }

    /**
     * The flags come from the union of facts that any step adds. Threat 60 gives 3 + 2 = 5 for the
     * first value and 0.6 + 0.3 = 0.9 for the second.
     */
    private static Sandbox.Assault assaultOf(Planner.Plan plan, double tl) {
        EnumSet<Fact> facts = EnumSet.noneOf(Fact.class);
        plan.steps().forEach(op -> facts.addAll(op.adds()));
        return new Sandbox.Assault(3 + (int) (tl / 25),
                0.6 + tl / 200.0,
                facts.contains(Fact.PLAYER_BLIND),
                facts.contains(Fact.ENTRY_OPEN),
                facts.contains(Fact.PLAYER_DISTRACTED),
                facts.contains(Fact.ESCAPE_CUT));
    }

    /**
     * The result is always ten slots: shorter loci lists are zero-padded and longer ones are cut
     * off.
     */
    private static double[] toArray(List<Double> loci) {
        double[] out = new double[10];
        for (int i = 0; i < out.length && i < loci.size(); i++) {
            out[i] = loci.get(i);
        }
        return out;
    }
}
