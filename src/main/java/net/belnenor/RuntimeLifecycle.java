/*
 * Clears per-session state across the mod's subsystems and keeps a counter that changes on every
 * reset. Work can capture epoch() when it starts and later pass that value to isCurrent. A false
 * result means a reset has happened since then, and the work belongs to a previous session.
 */
package net.belnenor;

import java.util.concurrent.atomic.AtomicLong;

import net.belnenor.behavior.TitanChargeGoal;
import net.belnenor.behavior.TitanState;
import net.belnenor.bloodline.Bloodline;
import net.belnenor.combat.CombatRing;
import net.belnenor.combat.CombatShields;
import net.belnenor.director.Anomalies;
import net.belnenor.director.BloodMoon;
import net.belnenor.director.DirectorRuntime;
import net.belnenor.director.Dread;
import net.belnenor.director.Intrusion;
import net.belnenor.director.QuietNights;
import net.belnenor.director.SilentNight;
import net.belnenor.director.Tension;
import net.belnenor.general.General;
import net.belnenor.learning.EncounterTracker;
import net.belnenor.learning.Rumors;
import net.belnenor.learning.SequenceLearner;
import net.belnenor.learning.Timings;
import net.belnenor.packs.NemesisTaunts;
import net.belnenor.simulacrum.CloneTracer;
import net.belnenor.squad.SquadManager;
import net.belnenor.strategic.gameplay.AssaultBarManager;
import net.belnenor.util.FxWaves;
import net.belnenor.util.MindLog;
import net.belnenor.util.PlayerMotion;
import net.belnenor.war.IntelWar;
import net.belnenor.war.WarCouncil;
import net.belnenor.warbrain.Oracle;
import net.belnenor.warbrain.Warbrain;

/** Clears session-scoped state; the epoch lets work started before a reset detect that it is stale. */
public final class RuntimeLifecycle {
    /**
     * Starts at zero and only increases, through resetTransient. AtomicLong lets any thread read
     * it without locking.
     */
    private static final AtomicLong EPOCH = new AtomicLong();

    private RuntimeLifecycle() {
    }

    public static long epoch() {
        return EPOCH.get();
    }

    /**
     * For example, a job captures epoch 3. After one reset EPOCH is 4, so isCurrent(3) returns
     * false.
     */
    public static boolean isCurrent(long epoch) {
        return EPOCH.get() == epoch;
    }

    public static void resetTransient() {
        // The epoch is bumped before any subsystem is cleared, so work that checks isCurrent
        // during or after the clearing already sees itself as stale.
        EPOCH.incrementAndGet();
        DirectorRuntime.resetTransient();
        BloodMoon.resetTransient();
        General.resetTransient();
        Warbrain.resetTransient();
        Oracle.resetTransient();
        SquadManager.resetTransient();
        EncounterTracker.resetTransient();
        Bloodline.resetTransient();
        WarCouncil.resetTransient();
        IntelWar.resetTransient();
        Rumors.resetTransient();
        Timings.resetTransient();
        SequenceLearner.resetTransient();
        CloneTracer.resetTransient();
        Anomalies.resetTransient();
        Dread.resetTransient();
        Tension.resetTransient();
        QuietNights.resetTransient();
        Intrusion.resetTransient();
        SilentNight.resetTransient();
        NemesisTaunts.resetTransient();
        CombatRing.resetTransient();
        CombatShields.resetTransient();
        FxWaves.resetTransient();
        PlayerMotion.resetTransient();
        TitanState.resetTransient();
        TitanChargeGoal.resetTransient();
        AssaultBarManager.resetTransient();
        MindLog.close();
    }
}
