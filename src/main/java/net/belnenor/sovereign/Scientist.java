/*
 * Runs behavioural experiments on a player from threat 40 on and updates the mind's confidence in
 * two rules. dawn runs at most one experiment per cooldown, and only for a rule whose confidence
 * is below 0.5. Each experiment costs 4 pressure. A tell test plays a distant roar and reports its
 * bearing to Sovereign. A wall test plants evidence and stores a deadline, the evidence position
 * and its dimension. onEvidenceFound records success if a wall test is open. tick keeps restoring
 * the evidence while the player is in that dimension and records failure once the deadline passes.
 */
package net.belnenor.sovereign;

import net.belnenor.director.DirectorState;
import net.belnenor.director.Intrusion;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;

/**
 * The scientist: from threat level 40 on, the night tests whether the
 * player reacts to evidence. A false sound in the distance tests whether
 * they read tells; planted evidence at the base tests whether they check
 * their walls. Confidence in each rule is updated from the results.
 */
public final class Scientist {

    private Scientist() {
    }

    private static final double EXPERIMENT_COST = 4;
    private static final double MIN_TL = 40;

    static void dawn(MinecraftServer server, ServerPlayer player, DirectorState state, double tl) {
        if (tl < MIN_TL || !(player.level() instanceof ServerLevel level)) {
            return;
        }
        SovereignData data = SovereignData.get(server);
        SovereignData.Mind mind = data.mind(player.getUUID());
        long now = level.getGameTime();
        // The cooldown is 24,000 ticks from the last experiment. A missing mark counts as 0.
        if (now < mind.mark("last_experiment", 0) + 20L * 60 * 20) {
            return;
        }
        boolean tellsThin = mind.confidence("reads_tells") < 0.5;
        // A wall test is not started while another one is still open.
        boolean wallsThin = mind.confidence("checks_walls") < 0.5
                && !mind.marks.containsKey("wall_test_deadline");
        if (!tellsThin && !wallsThin) {
            return;
        }
        // When both rules are thin, a coin flip picks the test. Otherwise the thin one is tested.
        boolean testTell = tellsThin && (!wallsThin || player.getRandom().nextBoolean());
        // Pressure is checked before any evidence is planted, so an unaffordable wall test touches
        // nothing.
        if (state.pressure() < EXPERIMENT_COST) {
            return;
        }
        BlockPos planted = testTell ? null : Intrusion.plantForExperiment(player);
        if (!testTell && planted == null) {
            return;
        }
        if (!state.spend(EXPERIMENT_COST, 0)) {
            return;
        }
        // The cooldown starts only once the cost has actually been spent.
        mind.marks.put("last_experiment", now);
        data.markDirty();
        if (testTell) {
            // False evidence: a sound at a random compass point.
            long bearing = player.getRandom().nextInt(360);
            double angle = Math.toRadians(bearing);
            level.playSound(null,
                    player.getX() + Math.cos(angle) * 60, player.getY() + 6,
                    player.getZ() + Math.sin(angle) * 60,
                    SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE, 2.2f, 0.4f);
            Sovereign.noteTellPlayed(server, player, bearing);
        } else {
            // The player has 48,000 ticks to find the evidence.
            long deadline = now + 48_000;
            mind.marks.put("wall_test_deadline", deadline);
            mind.marks.put("wall_test_evidence", planted.asLong());
            mind.labels.put("wall_test_dimension", level.dimension().identifier().toString());
            data.markDirty();
        }
    }

    /** The player found the planted evidence: records that they check their walls. */
    public static void onEvidenceFound(MinecraftServer server, ServerPlayer player) {
        SovereignData data = SovereignData.get(server);
        SovereignData.Mind mind = data.mind(player.getUUID());
        // remove returns non-null only while a test is open, so repeated finds, or a find with no
        // test, record nothing.
        if (mind.marks.remove("wall_test_deadline") != null) {
            mind.marks.remove("wall_test_evidence");
            mind.labels.remove("wall_test_dimension");
            mind.observe("checks_walls", 1.0);
            data.markDirty();
        }
    }

    /** Keeps the planted evidence in place and fails the wall test once its deadline passes. */
    public static void tick(MinecraftServer server, ServerPlayer player) {
        SovereignData data = SovereignData.get(server);
        SovereignData.Mind mind = data.mind(player.getUUID());
        // The sentinel values stand for missing marks, which makes both checks below fail when no
        // test is open.
        long deadline = mind.mark("wall_test_deadline", Long.MAX_VALUE);
        long evidence = mind.mark("wall_test_evidence", Long.MIN_VALUE);
        String dimensionId = mind.labels.get("wall_test_dimension");
        Identifier parsedDimension = dimensionId == null ? null : Identifier.tryParse(dimensionId);
        // Evidence is restored only when all three values are present and the player is in the
        // stored dimension.
        if (deadline != Long.MAX_VALUE && evidence != Long.MIN_VALUE && parsedDimension != null) {
            ResourceKey<Level> dimension =
                    ResourceKey.create(Registries.DIMENSION, parsedDimension);
            if (player.level().dimension().equals(dimension)) {
                Intrusion.restoreEvidence(player, dimension, BlockPos.of(evidence));
            }
        }
        // With no open test the deadline is Long.MAX_VALUE, which game time never exceeds.
        if (player.level().getGameTime() > deadline) {
            mind.marks.remove("wall_test_deadline");
            mind.marks.remove("wall_test_evidence");
            mind.labels.remove("wall_test_dimension");
            mind.observe("checks_walls", 0.0);
            data.markDirty();
        }
    }
}
