/*
 * Turns Director pressure into multi-step operations against individual players, keeping all
 * per-player state in static maps keyed by player UUID. tryPlan builds candidate chains for each
 * goal, lets a goal bandit pick one goal, parks a fallback in PENDING and asks the chooser; the
 * commit callback re-checks the night and spends pressure before moving the chain into ACTIVE.
 * tick runs one operator per call when its time has come and copies the steps run so far into a
 * ledger, which score consumes at night resolution to reinforce both bandits. Every mutation is
 * mirrored to GeneralData, and ensureLoaded must run first so saved chains are validated and
 * restored before anything is written back.
 */
package net.belnenor.general;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.ToDoubleFunction;

import net.belnenor.Constants;
import net.belnenor.director.DirectorData;
import net.belnenor.director.DirectorState;
import net.belnenor.director.Tension;
import net.belnenor.hive.HiveMap;
import net.belnenor.learning.EncounterContext;
import net.belnenor.learning.LearningData;
import net.belnenor.learning.ProfileData;
import net.belnenor.threat.ThreatManager;
import net.belnenor.util.MindLog;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * The General. It plans with {@link Planner} (goal → operator chain),
 * hands the candidate plans to a {@link Chooser}, commits the chosen one
 * under pressure the Director spends, and executes one step at a time
 * with a gap of several hundred ticks between steps.
 *
 * Scoring closes the loop: at night resolution every executed operator of
 * the plan and the chosen goal are rewarded through the
 * EncounterContext-keyed bandits.
 */
public final class General {
    /** Director TL below which the General won't commit a new plan. */
    private static final double MIN_TL = 40.0;
    /**
     * Order matters: goals are tried in this order and passed to the goal bandit in it; parseGoal
     * also rejects any saved goal outside this list.
     */
    private static final List<Fact> GOALS =
        List.of(Fact.STRIKE_DELIVERED, Fact.BASE_HARMED, Fact.INTEL);
    /** Steps are spaced so an operation unfolds in time (~25–45s apart). */
    private static final int STEP_GAP_MIN = 500, STEP_GAP_VAR = 400;

    /**
     * A committed chain in progress; executed always holds the ids of steps 0..index-1, which
     * restoreActive checks when reloading.
     */
    private static final class ActivePlan {
        final Planner.Plan plan;
        final List<String> executed = new ArrayList<>();
        int index;          // next step to run
        long nextAt;        // game time of next step

        ActivePlan(Planner.Plan plan, long firstAt) {
            this.plan = plan;
            this.nextAt = firstAt;
        }
    }

    /**
     * A chain waiting for the chooser; fallback is the first candidate and is what gets saved, so
     * it can be committed after a restart.
     */
    private static final class PendingPlan {
        final Planner.Plan fallback;
        final EncounterContext context;
        final long firstAt;
        final long plannedNight;
        /**
         * False while the live chooser callback owns the entry; true only for entries rebuilt from
         * disk, which tick resolves instead.
         */
        final boolean recovered;

        PendingPlan(Planner.Plan fallback, EncounterContext context, long firstAt,
                    long plannedNight, boolean recovered) {
            this.fallback = fallback;
            this.context = context;
            this.firstAt = firstAt;
            this.plannedNight = plannedNight;
            this.recovered = recovered;
        }
    }

    /** Picks which of the candidate plans to commit; the default takes
     *  the first one. */
    @FunctionalInterface
    public interface Chooser {
        /**
         * Implementations must call commit at most once for it to matter; later calls are ignored
         * because the callback first removes the PENDING entry.
         */
        void choose(ServerPlayer player, List<Planner.Plan> equalCostPlans,
                    java.util.function.Consumer<Planner.Plan> commit);
    }

    /**
     * ACTIVE and PENDING are exclusive per player in normal flow; snapshotRuntime prefers ACTIVE
     * if both exist.
     */
    private static final Map<UUID, ActivePlan> ACTIVE = new HashMap<>();
    private static final Map<UUID, PendingPlan> PENDING = new HashMap<>();
    private static MinecraftServer activeServer;
    private static boolean durableLoaded;
    /**
     * The default commits synchronously, so the callback runs before tryPlan returns; candidates
     * is never empty because only goals with plans reach the chooser.
     */
    private static Chooser chooser = (player, candidates, commit) -> commit.accept(candidates.getFirst());
    public static void installChooser(Chooser wargamer) { chooser = wargamer; }
    private General() {}

    /** Plans for one player if none is running or pending; the commit
     *  happens when the chooser answers. Returns the reason string for
     *  the bandit-picked goal, or null. */
    public static String tryPlan(MinecraftServer server, ServerPlayer player, DirectorState state, double tl, double day) {
        // Loads or reloads saved state first so the ACTIVE and PENDING checks below see restored
        // chains.
        ensureLoaded(server);
        if (tl < MIN_TL || ACTIVE.containsKey(player.getUUID())
            || PENDING.containsKey(player.getUUID())) return null;
        if (!(player.level() instanceof ServerLevel level)) return null;

        // Day index used to tie the plan to one night; the callback and recovery both reject a
        // commit on any other day.
        long plannedNight = server.overworld().getOverworldClockTime() / 24000L;
        HiveMap hive = HiveMap.get(server);
        Operator.PlanContext ctx = new Operator.PlanContext(player, tl, hive,
            ProfileData.get(server).profile(player.getUUID()), level.getGameTime());
        LearningData learning = LearningData.get(server);
        // Same context is kept in CONTEXT_RAN so score records outcomes under the key the choice
        // was made with.
        EncounterContext bctx = banditContext(level, tl);
        // Per-player bandit; the same key is used in score to record outcomes for each executed
        // operator.
        var costBandit = learning.bandit("general:" + player.getUUID());
        // The bandit's per-operator learned estimate shapes effective
        // cost: operators with a higher estimate come out cheaper.
        ToDoubleFunction<Operator> costOf = op ->
            op.baseCost() * (1.6 - costBandit.estimateOf(op.id(), bctx));

        // Which goals are plannable right now; the goal itself is
        // bandit-chosen among the viable ones.
        Map<Fact, List<Planner.Plan>> byGoal = new HashMap<>();
        List<String> goalIds = new ArrayList<>();
        for (Fact goal : GOALS) {
            // Each goal is planned independently against the current pressure; a goal with no
            // affordable chain simply drops out.
            List<Planner.Plan> plans = Planner.plansFor(
                goal, Operators.LIBRARY, ctx, costOf, state.pressure());
            if (!plans.isEmpty()) {
                byGoal.put(goal, plans);
                goalIds.add(goal.name());
            }
        }
        if (goalIds.isEmpty()) return null;  // hive forbids / no budget
        // Stress above 0.7 removes only the strike goal; if it was the only viable one, nothing is
        // planned.
        if (Tension.stressOf(player) > 0.7) {
            goalIds.remove(Fact.STRIKE_DELIVERED.name()); // shaken: no headline hits
            if (goalIds.isEmpty()) return null;
        }

        String goalId = learning.bandit("general_goal:" + player.getUUID())
            .select(goalIds, bctx, new net.belnenor.util.McRandom(player.getRandom()));
        // goalId comes back from goalIds, so valueOf and the map lookup always find an entry.
        java.util.List<Planner.Plan> candidates = byGoal.get(Fact.valueOf(goalId));
        // Fallback start is 100 to 299 ticks ahead; floorMod keeps the XOR of UUID bits and night
        // non-negative even when it is negative, and the value varies per player and per night.
        long fallbackAt = level.getGameTime() + 100L
            + Math.floorMod(player.getUUID().getLeastSignificantBits() ^ plannedNight, 200);
        // Saved before the chooser is asked so a restart while waiting can still recover the first
        // candidate as a fallback.
        PENDING.put(player.getUUID(), new PendingPlan(
            candidates.getFirst(), bctx, fallbackAt, plannedNight, false));
        persistLoaded();

        chooser.choose(player, candidates, chosen -> {
            // A null removal means score, retainPlayers or a reset already cleared the request, so
            // a late answer commits nothing.
            if (PENDING.remove(player.getUUID()) == null) return;
            long clock = server.overworld().getOverworldClockTime();
            // The remainder below 13000 marks the daytime part of the day; the plan must commit on
            // its planned day, at night, in the same level, for the same live, eligible, online
            // player object.
            if (clock / 24000L != plannedNight
                    || clock % 24000L < 13000L
                    || player.level() != level || !player.isAlive()
                    || server.getPlayerList().getPlayer(player.getUUID()) != player
                    || !ThreatManager.isEligiblePlayer(player)) {
                MindLog.log(server, "GENERAL", "plan ABORTED (wargame verdict arrived after its night ended)");
                persistLoaded();
                return;
            }
            // Pressure is spent only now, not at planning; the second argument grows 0.2 per step,
            // e.g. 0.8 for a three-step chain. A refused spend drops the plan.
            if (!state.spend(chosen.pressure(), 0.2 + 0.2 * chosen.steps().size())) {
                MindLog.log(server, "GENERAL", "plan ABORTED (pressure ran out before commit)");
                persistLoaded();
                return;
            }
            DirectorData.get(server).markDirty();
            // First step runs 100 to 299 ticks after commit; later steps use the wider gap in
            // tick.
            ACTIVE.put(player.getUUID(), new ActivePlan(chosen,
                level.getGameTime() + 100L + player.getRandom().nextInt(200)));
            // Starts a fresh ledger and clears any leftover progress so score only judges this
            // chain.
            EXECUTED.put(player.getUUID(), new ArrayList<>());
            GOAL_RAN.put(player.getUUID(), chosen.goal().name());
            CONTEXT_RAN.put(player.getUUID(), bctx);
            GOAL_PROGRESS.remove(player.getUUID());
            persistLoaded();

            MindLog.log(server, "GENERAL", "COMMITTED goal=" + goalId
                + " plan=" + chosen.steps().stream().map(Operator::id)
                    .reduce((a, b) -> a + ">" + b).orElse("-")
                + String.format(" cost=%.1f pressure=%.0f", chosen.cost(), chosen.pressure()));
        });
        // Returned whenever a goal was picked, even though the commit may later be aborted.
        return "general:" + goalId;
    }

    /** Executing: run the next step when its time comes. Failure aborts
     *  the plan. */
    public static void tick(MinecraftServer server, ServerPlayer player, double tl) {
        ensureLoaded(server);
        PendingPlan pending = PENDING.get(player.getUUID());
        // Recovered entries are resolved here rather than by a chooser, since no callback survived
        // the restart.
        if (pending != null && pending.recovered) resolveRecoveredPending(server, player, pending);

        ActivePlan active = ACTIVE.get(player.getUUID());
        if (active == null || !(player.level() instanceof ServerLevel level)) return;
        long now = level.getGameTime();
        if (now < active.nextAt) return;
        // A plan with no steps left is dropped without touching the ledger.
        if (active.index >= active.plan.steps().size()) {
            ACTIVE.remove(player.getUUID());
            persistLoaded();
            return;
        }

        Operator op = active.plan.steps().get(active.index);
        Operator.PlanContext ctx = new Operator.PlanContext(player, tl,
            HiveMap.get(server),
            ProfileData.get(server).profile(player.getUUID()), now);
        boolean ok;
        // An executor exception counts as an ordinary step failure so one broken operator cannot
        // stop the tick loop.
        try {
            ok = op.executor().run(player, ctx);
        } catch (Exception e) {
            Constants.LOG.warn("General: operator {} failed", op.id(), e);
            ok = false;
        }
        if (ok) {
            active.index++;
            active.executed.add(op.id());
            // Next step waits 500 to 899 ticks from now.
            active.nextAt = now + STEP_GAP_MIN + player.getRandom().nextInt(STEP_GAP_VAR);
            MindLog.log(server, "GENERAL", "step OK: " + op.id()
                + " (" + active.index + "/" + active.plan.steps().size() + ")");
        } else {
            // Mid-plan abort: the plan is dropped; steps already run stay
            // in the ledger below.
            ACTIVE.remove(player.getUUID());
            MindLog.log(server, "GENERAL", "step FAILED: " + op.id()
                + " -> plan aborted (stale intel or no valid spot)");
        }
        // The last successful step ends the plan immediately instead of waiting out one more gap.
        if (active.index >= active.plan.steps().size()) ACTIVE.remove(player.getUUID());
        // The ledger is rebuilt from active.executed on both success and failure; after a failure
        // the local reference still holds the steps that ran, so partial chains are still scored.
        EXECUTED.computeIfAbsent(player.getUUID(), k -> new ArrayList<>()).clear();
        EXECUTED.get(player.getUUID()).addAll(active.executed);
        GOAL_RAN.put(player.getUUID(), active.plan.goal().name());
        persistLoaded();
    }

    /**
     * Ledger maps outlive ACTIVE: they are filled at commit and on each step, and score removes
     * them. GOAL_PROGRESS is capped at 1.0.
     */
    private static final Map<UUID, List<String>> EXECUTED = new HashMap<>();
    private static final Map<UUID, String> GOAL_RAN = new HashMap<>();
    private static final Map<UUID, EncounterContext> CONTEXT_RAN = new HashMap<>();
    private static final Map<UUID, Double> GOAL_PROGRESS = new HashMap<>();

    /** Adds progress (capped at 1) toward the goal of the player's
     *  current plan, if the goal matches. */
    public static void noteGoalProgress(UUID playerId, Fact goal, double amount) {
        // Progress counts only for the goal recorded in GOAL_RAN, so it can still arrive after the
        // chain finished or failed, until score runs. Non-positive amounts are ignored.
        if (playerId == null || amount <= 0.0 || !goal.name().equals(GOAL_RAN.get(playerId))) return;
        // Example: 0.4 recorded then 0.8 added gives min(1.0, 1.2) = 1.0.
        GOAL_PROGRESS.compute(playerId,
            (id, current) -> Math.min(1.0, (current == null ? 0.0 : current) + amount));
        persistLoaded();
    }

    public static void noteGoalProgress(Entity participant, Fact goal, double amount) {
        // Loads state first because this path can run without tryPlan or tick having touched this
        // server yet.
        MinecraftServer server = participant.level().getServer();
        if (server != null) ensureLoaded(server);
        // Credit goes to the player whose operation the participant belongs to; a null owner makes
        // the overload return without recording.
        noteGoalProgress(
            net.belnenor.director.DirectorRuntime.currentOperationOwner(participant), goal, amount);
    }

    /** True while this exact plan is the player's active plan. */
    public static boolean isCommittedPlan(UUID playerId, Planner.Plan plan) {
        ActivePlan active = ACTIVE.get(playerId);
        // Reference equality: a chain rebuilt from disk or an equal-looking plan does not count.
        return active != null && active.plan == plan;
    }

    /**
     * Clearing activeServer and durableLoaded forces the next call to reload from GeneralData
     * instead of writing empty state over it.
     */
    public static void resetTransient() {
        clearRuntimeState();
        activeServer = null;
        durableLoaded = false;
    }

    private static void clearRuntimeState() {
        ACTIVE.clear(); PENDING.clear(); EXECUTED.clear(); GOAL_RAN.clear();
        CONTEXT_RAN.clear(); GOAL_PROGRESS.clear();
    }

    public static void retainPlayers(MinecraftServer server, java.util.Set<UUID> online) {
        ensureLoaded(server);
        // Totals are compared so the store is rewritten only if some entry was actually dropped.
        int before = ACTIVE.size() + PENDING.size() + EXECUTED.size()
            + GOAL_RAN.size() + CONTEXT_RAN.size() + GOAL_PROGRESS.size();
        ACTIVE.keySet().removeIf(id -> !online.contains(id));
        PENDING.keySet().removeIf(id -> !online.contains(id));
        EXECUTED.keySet().removeIf(id -> !online.contains(id));
        GOAL_RAN.keySet().removeIf(id -> !online.contains(id));
        CONTEXT_RAN.keySet().removeIf(id -> !online.contains(id));
        GOAL_PROGRESS.keySet().removeIf(id -> !online.contains(id));
        int after = ACTIVE.size() + PENDING.size() + EXECUTED.size()
            + GOAL_RAN.size() + CONTEXT_RAN.size() + GOAL_PROGRESS.size();
        if (after != before) persistLoaded();
    }

    /** Night resolution: bandit reinforcement for the whole chain. */
    public static void score(MinecraftServer server, ServerPlayer player, double score) {
        ensureLoaded(server);
        // Removes all of the player's state up front, so each chain is scored at most once and a
        // late chooser answer finds no PENDING entry.
        List<String> ops = EXECUTED.remove(player.getUUID());
        String goal = GOAL_RAN.remove(player.getUUID());
        EncounterContext bctx = CONTEXT_RAN.remove(player.getUUID());
        Double recordedProgress = GOAL_PROGRESS.remove(player.getUUID());
        double objectiveProgress = recordedProgress == null ? 0.0 : recordedProgress;
        ACTIVE.remove(player.getUUID());
        PENDING.remove(player.getUUID());
        // No ledger or context means no committed chain this night; nothing is learned.
        if (ops == null || bctx == null) {
            persistLoaded();
            return;
        }
        // Every executed step shares the same outcome.
        double outcome = score;
        // For INTEL and BASE_HARMED the outcome is the progress in 0..1, and 0 if none was
        // reported, whatever score was passed.
        if (Fact.INTEL.name().equals(goal) || Fact.BASE_HARMED.name().equals(goal)) {
            // These goals are judged by their recorded objective progress
            // instead of the score.
            outcome = objectiveProgress;
        }
        LearningData learning = LearningData.get(server);
        // Each executed id is recorded once per occurrence under the context saved at commit, not
        // the current one.
        for (String op : ops) {
            learning.bandit("general:" + player.getUUID()).record(op, bctx, outcome);
        }
        if (goal != null) {
            // The goal bandit learns from the same outcome.
            learning.bandit("general_goal:" + player.getUUID()).record(goal, bctx, outcome);
        }
        learning.markDirty();
        persistLoaded();
    }

    public static void persistAll(MinecraftServer server) {
        ensureLoaded(server);
        GeneralData.get(server).replace(snapshotRuntime());
    }

    private static void persistLoaded() {
        // Skipped until ensureLoaded has run for the current server, so unloaded empty maps never
        // overwrite the saved chains.
        if (activeServer != null && durableLoaded) GeneralData.get(activeServer).replace(snapshotRuntime());
    }

    private static void ensureLoaded(MinecraftServer server) {
        // A different server instance means a new world: state from the old one is dropped and a
        // reload is forced.
        if (activeServer != server) {
            clearRuntimeState();
            activeServer = server;
            durableLoaded = false;
        }
        if (durableLoaded) return;
        GeneralData data = GeneralData.get(server);
        // Saved schedules are checked against the overworld game time, the clock nextAt was set
        // from.
        restoreSnapshot(data.snapshot(), server.overworld().getGameTime());
        durableLoaded = true;
        // Writes back the filtered state so rejected or stale entries are removed from storage.
        data.replace(snapshotRuntime());
    }

    private static java.util.Map<UUID, GeneralData.State> snapshotRuntime() {
        java.util.Set<UUID> ids = new java.util.HashSet<>();
        ids.addAll(ACTIVE.keySet());
        ids.addAll(PENDING.keySet());
        ids.addAll(EXECUTED.keySet());
        ids.addAll(GOAL_RAN.keySet());
        ids.addAll(CONTEXT_RAN.keySet());
        ids.addAll(GOAL_PROGRESS.keySet());
        java.util.Map<UUID, GeneralData.State> snapshot = new java.util.HashMap<>();
        for (UUID id : ids) {
            ActivePlan active = ACTIVE.get(id);
            // Pending is encoded as index -1 with nextAt = firstAt and the planned night;
            // restoreSnapshot uses index -1 with a non-empty chain to tell it apart.
            PendingPlan pending = active == null ? PENDING.get(id) : null;
            if (pending != null) {
                snapshot.put(id, new GeneralData.State(
                    pending.fallback.steps().stream().map(Operator::id).toList(),
                    java.util.Optional.of(pending.fallback.goal().name()),
                    java.util.Optional.of(pending.context.key()), -1, pending.firstAt,
                    pending.plannedNight, List.of(), 0.0));
                continue;
            }
            // An active chain supplies the goal itself; otherwise only the ledger's goal is
            // available.
            String goal = active == null ? GOAL_RAN.get(id) : active.plan.goal().name();
            EncounterContext context = CONTEXT_RAN.get(id);
            boolean hasLedger = EXECUTED.containsKey(id) && goal != null && context != null;
            // Without an active plan only a complete ledger (executed,
            // goal and context) is saved.
            if (active == null && !hasLedger) continue;
            if (goal == null || context == null) continue;
            // A ledger-only entry is saved with no operators, index 0, nextAt -1 and night -1, so
            // it restores as ledger without an active chain.
            List<String> operators = active == null ? List.of()
                : active.plan.steps().stream().map(Operator::id).toList();
            List<String> executed = active == null ? List.copyOf(EXECUTED.getOrDefault(id, List.of()))
                : List.copyOf(active.executed);
            snapshot.put(id, new GeneralData.State(operators, java.util.Optional.of(goal),
                java.util.Optional.of(context.key()), active == null ? 0 : active.index,
                active == null ? -1L : active.nextAt, -1L, executed,
                GOAL_PROGRESS.getOrDefault(id, 0.0)));
        }
        // Immutable copy, so the stored snapshot cannot change with later edits to these maps.
        return java.util.Map.copyOf(snapshot);
    }

    private static void restoreSnapshot(java.util.Map<UUID, GeneralData.State> snapshot, long now) {
        // If the library has blank or duplicate ids this map is empty, which makes every saved
        // chain fail to rebuild and every executed list sanitize to empty.
        java.util.Map<String, Operator> current = currentOperatorIndex();
        int restoredPlans = 0;
        int recoveredPending = 0;
        int rejectedPlans = 0;
        for (java.util.Map.Entry<UUID, GeneralData.State> entry : snapshot.entrySet()) {
            UUID playerId = entry.getKey();
            GeneralData.State saved = entry.getValue();
            Fact goal = parseGoal(saved.goal());
            EncounterContext context = parseContext(saved.context());
            List<String> executed = sanitizeExecuted(saved.executed(), current);
            // A non-empty chain with index -1 is a pending request; it never restores a ledger,
            // since pending requests have none.
            if (!saved.operators().isEmpty() && saved.index() == -1) {
                PendingPlan recovered = restorePending(
                    saved, goal, context, executed, current, now);
                if (recovered == null) {
                    rejectedPlans++;
                    continue;
                }
                PENDING.put(playerId, recovered);
                recoveredPending++;
                continue;
            }
            if (goal != null && context != null) {
                EXECUTED.put(playerId, new ArrayList<>(executed));
                GOAL_RAN.put(playerId, goal.name());
                CONTEXT_RAN.put(playerId, context);
                // Non-finite or non-positive progress is dropped; larger values are capped at 1.
                if (Double.isFinite(saved.progress()) && saved.progress() > 0.0) {
                    GOAL_PROGRESS.put(playerId, Math.min(1.0, saved.progress()));
                }
            }
            // Ledger-only entries end here; a non-empty chain must also pass restoreActive.
            if (saved.operators().isEmpty()) continue;
            ActivePlan restored = restoreActive(
                saved, goal, context, executed, current, now);
            if (restored == null) {
                rejectedPlans++;
                continue;
            }
            ACTIVE.put(playerId, restored);
            restoredPlans++;
        }
        if (restoredPlans > 0 || recoveredPending > 0 || rejectedPlans > 0) {
            Constants.LOG.info("General restore: {} active, {} pending, {} "
                    + "invalid/stale chain(s) discarded",
                restoredPlans, recoveredPending, rejectedPlans);
        }
    }

    private static ActivePlan restoreActive(
        GeneralData.State saved,
        Fact goal,
        EncounterContext context,
        List<String> executed,
        java.util.Map<String, Operator> current,
        long now
    ) {
        java.util.List<String> ids = saved.operators();
        // Comparing saved.executed with the sanitized list rejects the chain if any executed id
        // was unknown or duplicated.
        if (goal == null || context == null || saved.index() < 0
                || saved.index() >= ids.size()
                || !validSchedule(saved.nextAt(), now)
                || !saved.executed().equals(executed)) {
            return null;
        }
        // Cost and pressure are recomputed from base values, so they can differ from the
        // bandit-shaped cost the chain was planned with.
        Planner.Plan plan = rebuildPlan(ids, goal, current);
        // The chain is rebuilt against the current library and the
        // executed steps must be exactly the prefix up to the index.
        if (plan == null || !executed.equals(ids.subList(0, saved.index()))) return null;
        ActivePlan active = new ActivePlan(plan, saved.nextAt());
        active.index = saved.index();
        active.executed.addAll(executed);
        return active;
    }

    private static PendingPlan restorePending(
        GeneralData.State saved,
        Fact goal,
        EncounterContext context,
        List<String> executed,
        java.util.Map<String, Operator> current,
        long now
    ) {
        // Only an untouched pending plan (no steps run, no progress) is
        // recovered.
        if (goal == null || context == null || saved.index() != -1
                || !saved.executed().isEmpty() || !executed.isEmpty()
                || !Double.isFinite(saved.progress()) || saved.progress() != 0.0
                || saved.night() < 0L || !validSchedule(saved.nextAt(), now)) {
            // Any sign that steps ran, or a negative night, rejects the request.
            return null;
        }
        Planner.Plan fallback = rebuildPlan(saved.operators(), goal, current);
        if (fallback == null) return null;
        // Marked recovered so tick resolves it; firstAt becomes the start time if it commits.
        return new PendingPlan(fallback, context, saved.nextAt(), saved.night(), true);
    }

    /** Commits a recovered fallback plan only for the same eligible player,
     *  the same night, and while the Director still runs this goal's plan. */
    private static void resolveRecoveredPending(
        MinecraftServer server, ServerPlayer player, PendingPlan pending
    ) {
        long clock = server.overworld().getOverworldClockTime();
        String expectedPlan = "general:" + pending.fallback.goal().name();
        // The Director's current plan must equal the string tryPlan returned for this goal,
        // besides the same eligible online player, the planned day and the night portion.
        boolean valid = ThreatManager.isEligiblePlayer(player)
            && server.getPlayerList().getPlayer(player.getUUID()) == player
            && clock / 24000L == pending.plannedNight
            && clock % 24000L >= 13000L
            && expectedPlan.equals(
                net.belnenor.director.DirectorRuntime.currentPlan(player));
        // Removed before any check result is acted on, so a recovered request is resolved at most
        // once.
        PENDING.remove(player.getUUID());
        if (!valid) {
            persistLoaded();
            return;
        }
        DirectorData director = DirectorData.get(server);
        // Pressure is spent from the Director state stored for this player, with the same second
        // argument as a live commit.
        if (!director.state(player.getUUID()).spend(pending.fallback.pressure(),
                0.2 + 0.2 * pending.fallback.steps().size())) {
            persistLoaded();
            return;
        }
        director.markDirty();
        // Starts at the saved firstAt; if that time already passed, the first step runs on the
        // next tick.
        ACTIVE.put(player.getUUID(), new ActivePlan(pending.fallback, pending.firstAt));
        EXECUTED.put(player.getUUID(), new ArrayList<>());
        GOAL_RAN.put(player.getUUID(), pending.fallback.goal().name());
        CONTEXT_RAN.put(player.getUUID(), pending.context);
        GOAL_PROGRESS.remove(player.getUUID());
        persistLoaded();
        MindLog.log(server, "GENERAL", "recovered pending chooser fallback="
            + pending.fallback.steps().stream().map(Operator::id).reduce((a, b) -> a + ">" + b).orElse("-"));
    }

    private static Planner.Plan rebuildPlan(
        List<String> ids, Fact goal, java.util.Map<String, Operator> current
    ) {
        // Accepts chains of one to four distinct known operators; each must have its preconditions
        // met by facts added earlier (starting from none) and add at least one new fact.
        if (ids.isEmpty() || ids.size() > 4) return null;
        List<Operator> steps = new ArrayList<>(ids.size());
        java.util.Set<String> seen = new java.util.HashSet<>();
        java.util.EnumSet<Fact> facts = java.util.EnumSet.noneOf(Fact.class);
        for (String id : ids) {
            // The goal must first appear after the last step; a chain reaching it early is
            // rejected, not truncated.
            if (facts.contains(goal)) return null;
            Operator op = current.get(id);
            if (op == null || !seen.add(id) || !facts.containsAll(op.pre())) return null;
            int before = facts.size();
            facts.addAll(op.adds());
            if (facts.size() == before) return null;
            steps.add(op);
        }
        if (!facts.contains(goal)) return null;
        List<Operator> immutableSteps = List.copyOf(steps);
        return new Planner.Plan(immutableSteps,
            immutableSteps.stream().mapToDouble(Operator::baseCost).sum(),
            immutableSteps.stream().mapToDouble(Operator::pressure).sum(), goal);
    }

    /** Accepts wake times within one day before or after now. */
    private static boolean validSchedule(long nextAt, long now) {
        // Example: now = 10000 accepts 0..34000; the lower bound never goes below 0.
        return nextAt >= Math.max(0L, now - 24000L)
            && nextAt <= now + 24000L;
    }

    private static java.util.Map<String, Operator> currentOperatorIndex() {
        java.util.Map<String, Operator> current = new java.util.HashMap<>();
        for (Operator op : Operators.LIBRARY) {
            // One blank or duplicate id rejects the whole library rather than guessing which
            // operator an id means.
            if (op.id() == null || op.id().isBlank()
                    || current.putIfAbsent(op.id(), op) != null) {
                Constants.LOG.error("General operator library contains a blank or duplicate id; refusing restore");
                return java.util.Map.of();
            }
        }
        return java.util.Map.copyOf(current);
    }

    private static List<String> sanitizeExecuted(
        List<String> saved, java.util.Map<String, Operator> current
    ) {
        // Keeps known ids in first-seen order and drops repeats, e.g. [a, x, a] with x unknown
        // becomes [a].
        java.util.LinkedHashSet<String> valid = new java.util.LinkedHashSet<>();
        for (String id : saved) if (current.containsKey(id)) valid.add(id);
        return List.copyOf(valid);
    }

    private static Fact parseGoal(java.util.Optional<String> saved) {
        if (saved.isEmpty()) return null;
        try {
            Fact goal = Fact.valueOf(saved.get());
            return GOALS.contains(goal) ? goal : null;
        } catch (IllegalArgumentException ignored) { return null; }
    }

    private static EncounterContext parseContext(java.util.Optional<String> saved) {
        if (saved.isEmpty()) return null;
        try {
            EncounterContext context = EncounterContext.parse(saved.get());
            // The parsed context must produce exactly the saved key again, otherwise it is treated
            // as unreadable.
            return context.key().equals(saved.get()) ? context : null;
        } catch (RuntimeException ignored) { return null; }
    }

    /**
     * The TL flag is true only above 50, so a TL exactly 50 falls in the low bucket.
     */
    private static EncounterContext banditContext(ServerLevel level, double tl) {
        // The General's EncounterContext: daylight plus a TL bucket;
        // terrain is always OPEN.
        return new EncounterContext(EncounterContext.Terrain.OPEN,
            level.isBrightOutside(), tl > 50.0);
    }
}
