package net.belnenor.sovereign;

import java.util.UUID;

import net.belnenor.director.DirectorState;
import net.belnenor.learning.LearningData;
import net.belnenor.threat.ThreatManager;
import net.belnenor.util.MindLog;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * The Court: models the player, scores its own night predictions and
 * corrects its calibration, and shapes ambush routing.
 */
public final class Sovereign {
    private Sovereign() {}

    // ----- observations -----

    public static void observe(MinecraftServer server, UUID playerId, String belief, double value01) {
        SovereignData d = SovereignData.get(server);
        d.mind(playerId).observe(belief, value01);
        d.markDirty();
    }

    /** WarGamer records its night prediction here; scored by onNightScored. */
    public static void noteNightPrediction(MinecraftServer server, UUID playerId, double predictedKillProb) {
        SovereignData d = SovereignData.get(server);
        SovereignData.Mind m = d.mind(playerId);
        m.scalars.put("pred_kill", predictedKillProb);
        m.marks.put("pred_time", server.overworld().getGameTime());
        // attribution stamp: a calibration update is only valid when the
        // pending prediction came from the WarGamer
        m.labels.put("pred_source", "wargamer_night");
        d.markDirty();
    }

    /** Call once per night, when the dawn score lands. Diagnoses + corrects +
     *  widens the forge sigma on gross error, narrows it otherwise. */
    public static void onNightScored(MinecraftServer server, ServerPlayer player, double dawnScore01, boolean died) {
        SovereignData d = SovereignData.get(server);
        SovereignData.Mind m = d.mind(player.getUUID());
        // All three entries are removed before the checks, so the first scoring attempt consumes
        // the prediction whether or not it passes. A rejected prediction can never be scored on a
        // later night.
        Double pred = m.scalars.remove("pred_kill");
        Long when = m.marks.remove("pred_time");
        String source = m.labels.remove("pred_source");
        long now = server.overworld().getGameTime();
        // A missing time stamp becomes Long.MAX_VALUE, so the age test below rejects it. A
        // negative age, with the clock behind the stamp, is rejected too.
        long ageBand = when == null ? Long.MAX_VALUE : now - when;
        // only the WarGamer's predictions score here. a stamp older than
        // 13000 ticks is stale -> drop, never reattribute to a new night
        if (pred == null || !"wargamer_night".equals(source)
                || ageBand < 0 || ageBand > 13000) {
            // Still marked dirty because the removals above changed the mind.
            d.markDirty();
            return;
        }
        // A survived night is capped at 0.9, so it never counts as a kill. E.g. pred 0.7, survived
        // with dawn score 0.95: actual 0.9, error -0.2.
        double actual = died ? 1.0 : Math.min(0.9, dawnScore01);
        double error = pred - actual; // + = overconfident
        // The logged kill_bias repeats the update formula below before it is written, so keep the
        // two in step.
        MindLog.log(server, "COURT", String.format(
                "predicted kill=%.2f actual=%.2f error=%+.2f -> kill_bias=%.2f cal_power=%.2f",
                pred, actual, error, m.get("cal_kill_bias", 0) * 0.8 + error * 0.2, m.get("cal_power", 0)));
        // exponential moving average of the prediction error
        double b = m.get("cal_kill_bias", 0);
        // Weight 0.2 goes on the newest error: bias 0.1 and error 0.5 give 0.08 + 0.1 = 0.18.
        m.scalars.put("cal_kill_bias", b * 0.8 + error * 0.2);
        double cal = m.get("cal_power", 0);
        // Overconfidence raises cal_power by up to 0.04 and underconfidence lowers it by up to
        // 0.03. The step is scaled by min(1, 2|error|) and the result clamped to [-0.4, 0.8]. E.g.
        // error +0.25 adds 0.02.
        m.scalars.put("cal_power", Math.max(-0.4, Math.min(0.8,
                cal + (error > 0 ? 0.04 : -0.03) * Math.min(1.0, Math.abs(error) * 2))));
        // Sigma grows x1.3 on a gross error, capped at 0.35 (0.15 -> 0.195). Otherwise it shrinks
        // x0.97, floored at 0.08. An unset sigma starts at 0.15.
        if (Math.abs(error) > 0.5) {
            // gross error -> re-educate the plan layer too
            LearningData ld = LearningData.get(server);
            ld.bandit("general:" + player.getUUID()).decayAll(0.9);
            ld.markDirty();
            double s = m.get("meta_sigma", 0.15);
            m.scalars.put("meta_sigma", Math.min(0.35, s * 1.3));
            MindLog.log(server, "SURGERY", "GROSS error: plan bandit decayed, forge sigma widened to "
                    + String.format("%.2f", m.get("meta_sigma", 0.15)));
        } else {
            m.scalars.put("meta_sigma", Math.max(0.08, m.get("meta_sigma", 0.15) * 0.97));
        }
        d.markDirty();
    }

    /** Machinery -> decisions: wargamers ask here for a corrected player power. */
    public static double calibratedPlayerPower(MinecraftServer server, UUID playerId, double threatLevel) {
        double adj = SovereignData.get(server).mind(playerId).get("cal_power", 0);
        // Threat 0..100 maps to power, scaled by 1 + cal_power and clamped to [0.1, 1.5]. E.g.
        // threat 80, cal_power 0.25: 0.8 * 1.25 = 1.0.
        return Math.max(0.1, Math.min(1.5, (threatLevel / 100.0) * (1.0 + adj)));
    }

    /** Exposed for shaping layers that delegate. */
    public static double killBiasOf(MinecraftServer server, UUID playerId) {
        return SovereignData.get(server).mind(playerId).get("cal_kill_bias", 0);
    }

    // ----- commander -> plan: the Court shapes squad routing -----

    /**
     * Returns {headBearing, flankBearing}. A campaign holds one bearing for
     * several calls, then swerves; a tells-reader gets misled occasionally.
     */
    public static long[] shapeAmbushBearings(MinecraftServer server, ServerPlayer player, long wheelBearing) {
        SovereignData d = SovereignData.get(server);
        SovereignData.Mind m = d.mind(player.getUUID());
        double promise = m.get("campaign_phase", 0);
        // campaign_phase 0 means no campaign. Phases 1 to 3 each return converging routes and
        // advance. The call at phase 4 swerves and resets to 0, so a campaign is three converging
        // calls and then one swerve.
        if (promise >= 1) {
            long camp = (long) m.get("campaign_bearing", 0);
            if (promise < 4) {
                m.scalars.put("campaign_phase", promise + 1);
                d.markDirty();
                return new long[]{camp, camp}; // campaign: all routes converge
            }
            m.scalars.put("campaign_phase", 0.0);
            d.markDirty();
            // The flank swings to the opposite bearing.
            return new long[]{camp, (camp + 180) % 360}; // then a swerve
        }
        // read the player: if they read tells, send the flank on a diversion
        boolean readsTells = m.belief("reads_tells") > 0.55 && m.confidence("reads_tells") > 0.4;
        if (readsTells && player.getRandom().nextFloat() < 0.35f) {
            // The head goes opposite the wheel bearing while the flank keeps it. Unlike a
            // campaign, this diversion writes nothing to the mind.
            return new long[]{(wheelBearing + 180) % 360, wheelBearing};
        }
        return new long[]{wheelBearing, wheelBearing};
    }

    /** A tell was just played toward this bearing; schedule a follow-up read. */
    public static void noteTellPlayed(MinecraftServer server, ServerPlayer player, long headBearing) {
        SovereignData d = SovereignData.get(server);
        SovereignData.Mind m = d.mind(player.getUUID());
        m.marks.put("tell_time", player.level().getGameTime());
        m.marks.put("tell_bearing", headBearing);
        // The position is truncated to whole blocks, which is enough for the 8-block reaction
        // test.
        m.marks.put("tell_px", (long) player.getX());
        m.marks.put("tell_pz", (long) player.getZ());
        d.markDirty();
    }

    /** When a tell's follow-up is due, measure whether the player reacted.
     *  Feeds belief 'reads_tells'. */
    public static void tickTellReaction(MinecraftServer server, ServerPlayer player) {
        SovereignData d = SovereignData.get(server);
        SovereignData.Mind m = d.mind(player.getUUID());
        long t = m.mark("tell_time", Long.MIN_VALUE);
        if (t == Long.MIN_VALUE) return; // no pending tell
        long now = player.level().getGameTime();
        if (now - t < 400) return; // follow-up window ~20s after the tell
        // Cleared before measuring, so each tell is read exactly once.
        m.marks.remove("tell_time");
        double rad = Math.toRadians(m.mark("tell_bearing", 0));
        double dx = player.getX() - m.mark("tell_px", 0);
        double dz = player.getZ() - m.mark("tell_pz", 0);
        // The displacement is projected onto the bearing as (cos, sin) in x/z, so a positive value
        // means movement toward the bearing. More than 8 blocks counts as a reaction.
        double moved = dx * Math.cos(rad) + dz * Math.sin(rad);
        boolean reacted = moved > 8.0;
        m.observe("reads_tells", reacted ? 1 : 0);
        MindLog.log(server, "SCIENTIST", String.format(
                "tell-read result: moved %+.0f toward bearing -> reads_tells=%.2f (conf %.2f)",
                moved, m.belief("reads_tells"), m.confidence("reads_tells")));
        d.markDirty();
    }

    /** Mask gate. */
    public static boolean maskUnlocked(ServerPlayer player) {
        // gate: enough tell reactions observed AND the threat is real
        MinecraftServer s = player.level().getServer();
        if (s == null) return false;
        SovereignData.Mind m = SovereignData.get(s).mind(player.getUUID());
        // Confidence above 0.3 needs at least 2 tell observations (2/6 is about 0.33).
        return ThreatManager.threatLevel(player) >= 60 && m.confidence("reads_tells") > 0.3;
    }

    /** A withdraw lowers pressure until 'withdraw_until'. 1.0 = full. */
    public static double pressureFactor(MinecraftServer server, UUID playerId) {
        long until = SovereignData.get(server).mind(playerId).mark("withdraw_until", 0);
        // With no withdraw_until mark, the default 0 means full pressure.
        return server.overworld().getGameTime() < until ? 0.3 : 1.0;
    }

    /** Adjusts the player's respect, clamped to [0,1]. */
    public static void noteRespect(MinecraftServer server, UUID playerId, double delta) {
        SovereignData d = SovereignData.get(server);
        SovereignData.Mind m = d.mind(playerId);
        // A player without a respect value starts at 0.3.
        m.scalars.put("respect", Math.max(0.0, Math.min(1.0, m.get("respect", 0.3) + delta)));
        d.markDirty();
    }

    // ----- the day: Scientist observes, Diplomat proposes -----

    public static void dawnTick(MinecraftServer server, ServerPlayer player,
                                DirectorState st, double tl, double day) {
        Scientist.dawn(server, player, st, tl);
        Diplomat.dawn(server, player, st, tl, day);
        // opening move: a campaign commitment (chosen rarely)
        SovereignData d = SovereignData.get(server);
        SovereignData.Mind m = d.mind(player.getUUID());
        // A campaign starts only when none is running, so an active one is never restarted. It has
        // an 8% chance per qualifying dawn.
        if (tl >= 60 && m.get("campaign_phase", 0) == 0
                && m.confidence("reads_tells") > 0.4
                && player.getRandom().nextFloat() < 0.08f) {
            m.scalars.put("campaign_phase", 1.0);
            // Stored as a double scalar; shapeAmbushBearings casts it back to long.
            m.scalars.put("campaign_bearing", (double) player.getRandom().nextInt(360));
            d.markDirty();
        }
    }

    public static void duskTick(MinecraftServer server, ServerPlayer player,
                                DirectorState st, double tl, double day) {
        Diplomat.dusk(server, player, st, tl, day);
    }
}
