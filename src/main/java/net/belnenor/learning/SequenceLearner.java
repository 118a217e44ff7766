package net.belnenor.learning;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.belnenor.squad.SquadManager;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;

/**
 * Learns what a player does right after being hurt (water or running), stores the tallies in
 * {@link HuntData}, and dispatches a squad counter once the prediction is confident enough.
 */
public final class SequenceLearner {

    /** How long after a window opens an observed transition still counts as the follow-up. */
    private static final int WINDOW = 300;
    /** Recency: each new post-hurt observation decays the older ones. */
    private static final double RECENCY = 0.92;
    /** Below this much post-hurt evidence, stay silent — never counter on noise. */
    private static final double MIN_SAMPLES = 6;
    /** Confidence required to return a prediction. */
    private static final double MIN_CONFIDENCE = 0.45;
    /** Minimum ticks between counters for one player. */
    private static final int COUNTER_COOLDOWN = 900;

    /**
     * Outcome keys in HuntData.seq are "HURT>" plus the outcome name, for example "HURT>WATER".
     */
    public static final String TRIGGER_HURT = "HURT";

    /** An open follow-up window. recorded → its follow-up is already tallied. */
    private record Window(long openedAt, boolean recorded) {}
    /**
     * At most one window per player. Only pollTick removes expired ones.
     */
    private static final Map<UUID, Window> WINDOWS = new HashMap<>();
    private static final Map<UUID, Long> LAST_COUNTER = new HashMap<>();

    private SequenceLearner() {}

    /** Clears open windows and counter cooldowns; the tallies in HuntData persist. */
    public static void resetTransient() {
        WINDOWS.clear();
        LAST_COUNTER.clear();
    }

    /** Opens the follow-up window and dispatches a counter if one is predicted. */
    public static void openWindow(ServerPlayer player) {
        // putIfAbsent: getting hurt again while a window is stored does not restart it. The
        // counter check still runs on every call.
        WINDOWS.putIfAbsent(player.getUUID(), new Window(player.level().getGameTime(), false));
        dispatchCounter(player);
    }

    /** A transition may have fired: if a window is open, tally the follow-up. */
    public static void recordOutcome(ServerPlayer player, String outcome) {
        Window w = WINDOWS.get(player.getUUID());
        long now = player.level().getGameTime();
        // Only the first outcome inside a window counts. WINDOW is 300 ticks, 15 seconds at 20
        // ticks per second.
        if (w == null || w.recorded() || now - w.openedAt() > WINDOW) return;
        // Marked as recorded but kept, so pollTick can still expire it later.
        WINDOWS.put(player.getUUID(), new Window(w.openedAt(), true));
        var server = player.level().getServer();
        HuntData data = HuntData.get(server);
        Map<String, Double> seq = data.hunt(player.getUUID()).seq;
        String prefix = TRIGGER_HURT + ">";
        // Old evidence decays before the new point is added. Example: WATER 5, RUN 2, then RUN
        // gives WATER 4.6 and RUN 1.84 + 1 = 2.84.
        seq.replaceAll((k, v) -> k.startsWith(prefix) ? v * RECENCY : v); // age old evidence
        seq.merge(prefix + outcome, 1.0, Double::sum);
        data.markDirty();
    }

    /** Close expired windows; polled outcomes (water, sprinting) surface only while the window lives. */
    public static void pollTick(ServerPlayer player) {
        Window w = WINDOWS.get(player.getUUID());
        if (w == null) return;
        long now = player.level().getGameTime();
        // Expiry is checked before the recorded flag, so recorded windows are removed too.
        if (now - w.openedAt() > WINDOW) {
            WINDOWS.remove(player.getUUID());
            return;
        }
        if (w.recorded()) return;
        // Water wins over sprinting when both hold on the same tick.
        if (player.isInWater()) recordOutcome(player, "WATER");
        else if (player.isSprinting()) recordOutcome(player, "RUN");
    }

    /** The player's most likely post-hurt outcome, or null without enough evidence. */
    public static String predict(MinecraftServer server, UUID playerId) {
        Map<String, Double> seq = HuntData.get(server).hunt(playerId).seq;
        String prefix = TRIGGER_HURT + ">";
        double total = 0;
        int options = 0;
        String best = null;
        double bestMass = 0;
        for (var e : seq.entrySet()) {
            if (!e.getKey().startsWith(prefix)) continue;
            total += e.getValue();
            options++;
            // Strictly greater, so on equal mass the first entry in HashMap order wins.
            if (e.getValue() > bestMass) {
                bestMass = e.getValue();
                best = e.getKey().substring(prefix.length());
            }
        }
        // Needs at least 6 units of total (decayed) evidence.
        if (best == null || total < MIN_SAMPLES) return null;
        // Smoothed share. Example: WATER 5, RUN 2 gives (5+1)/(7+2+1) = 0.6, at or above 0.45, so
        // "WATER".
        double confidence = (bestMass + 1) / (total + options + 1);
        return confidence >= MIN_CONFIDENCE ? best : null;
    }

    /** Sends the squad counter for the predicted move, limited by the per-player cooldown. */
    private static void dispatchCounter(ServerPlayer player) {
        long now = player.level().getGameTime();
        // With no earlier counter the default of 0 applies, so the first counter needs game time
        // of at least 900.
        if (now < LAST_COUNTER.getOrDefault(player.getUUID(), 0L) + COUNTER_COOLDOWN) return;
        String predicted = predict(player.level().getServer(), player.getUUID());
        if (predicted == null) return;
        // Cooldown starts only when a prediction exists and a counter is sent.
        LAST_COUNTER.put(player.getUUID(), now);
        SquadManager.counterPredictedMove(player, predicted);
    }

    /** A water block with a free surface block above it, within {@code range} of {@code from}. */
    public static BlockPos nearestWater(ServerLevel level, BlockPos from, int range) {
        // Search radius is range horizontally and 6 vertically. The block above must have an empty
        // fluid state.
        return BlockPos.findClosestMatch(from, range, 6, p ->
                level.getFluidState(p).is(FluidTags.WATER) && level.getFluidState(p.above()).isEmpty())
                .orElse(null);
    }
}
