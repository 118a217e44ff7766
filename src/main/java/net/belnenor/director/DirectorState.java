/*
 * Tracks a pressure budget and a grace countdown that together decide when dusk events fire. tick
 * adds pressure in proportion to the Threat Level and counts grace down. rollDusk then spends
 * pressure on one weighted, affordable event and resets grace to that event's quiet period. spend,
 * grantQuiet, addPressure and onSiegeSkipped adjust the same two values from outside. A separate
 * pending-siege day, -1 when none, is set by scheduleSiege or restorePendingSiege and cleared once
 * by consumeDueSiege.
 */
package net.belnenor.director;

import java.util.EnumSet;
import java.util.Set;
import java.util.random.RandomGenerator;

public final class DirectorState {

    private static final double GAIN_PER_DAY_AT_MAX = 35.0;
    private static final double PRESSURE_CAP = 100.0;
    /** Below this Threat Level the dusk roll is peaceful — no events at all. */
    private static final double MIN_TL_FOR_EVENTS = 12.0;
    private static final double MIN_TL_FOR_SIEGE = 35.0;
    private static final double DUSK_FIRE_CHANCE = 0.45;

    private double pressure;
    private double graceDaysLeft;

    private double pendingSiegeDay = -1;

    public DirectorState() {}

    public double pendingSiegeDay() { return pendingSiegeDay; }

    public void scheduleSiege(double day) { this.pendingSiegeDay = day; }

    /** @return true (and clears) when a scheduled siege should start now */
    public boolean consumeDueSiege(double day) {
        // Fires on or after the scheduled day, and only once, because the slot is reset to -1.
        if (pendingSiegeDay < 0 || day < pendingSiegeDay) return false;
        pendingSiegeDay = -1;
        return true;
    }

    /** Re-arms a pending siege for the given day. */
    public void restorePendingSiege(double day) { this.pendingSiegeDay = day; }

    public DirectorState(double pressure, double graceDaysLeft) {
        this.pressure = pressure;
        this.graceDaysLeft = graceDaysLeft;
    }

    public double pressure() { return pressure; }

    public double graceDaysLeft() { return graceDaysLeft; }

    public void tick(double threatLevel, double daysElapsed) {
        // Example: TL 50 over one day adds 35 × 0.5 × 1 = 17.5 pressure; grace floors at zero and
        // pressure stops at 100.
        graceDaysLeft = Math.max(0.0, graceDaysLeft - daysElapsed);
        pressure = Math.min(PRESSURE_CAP,
                pressure + GAIN_PER_DAY_AT_MAX * (threatLevel / 100.0) * daysElapsed);
    }

    public EventType rollDusk(double threatLevel, RandomGenerator random) {
        return rollDusk(threatLevel, random, EnumSet.allOf(EventType.class));
    }

    public EventType rollDusk(double threatLevel, RandomGenerator random, Set<EventType> enabled) {
        if (threatLevel < MIN_TL_FOR_EVENTS) return null;
        if (graceDaysLeft > 0) return null;
        // Only 45% of the rolls that pass the threat and grace gates go on to pick an event.
        if (random.nextDouble() > DUSK_FIRE_CHANCE) return null;

        double totalWeight = 0.0;
        for (EventType e : EventType.values()) {
            if (enabled.contains(e) && affordable(e, threatLevel)) totalWeight += e.weight;
        }
        if (totalWeight <= 0.0) return null;

        // Example: pressure 40 at TL 30 leaves AMBUSH, PACK_HUNT and DARKENING affordable, since
        // SIEGE needs TL 35 and 70 pressure, for a total weight of 15. A roll of 9 passes AMBUSH
        // (9−8=1) and lands on PACK_HUNT, leaving pressure 10 and 0.75 grace days.
        double roll = random.nextDouble() * totalWeight;
        for (EventType e : EventType.values()) {
            if (!enabled.contains(e) || !affordable(e, threatLevel)) continue;
            roll -= e.weight;
            if (roll <= 0.0) {
                pressure -= e.cost;
                graceDaysLeft = e.graceDays;
                return e;
            }
        }
        return null;
    }

    public boolean spend(double cost, double graceDays) {
        if (pressure < cost) return false;
        pressure -= cost;
        graceDaysLeft = Math.max(graceDaysLeft, graceDays);
        return true;
    }

    public void onSiegeSkipped() {
        // Banks the siege cost plus a quarter: pressure 20 becomes (20+70)×1.25=112.5, capped at
        // 100, and grace is cleared.
        pressure = Math.min(PRESSURE_CAP, (pressure + EventType.SIEGE.cost) * 1.25);
        graceDaysLeft = 0.0;
    }

    public void grantQuiet(double days) {
        graceDaysLeft = Math.max(graceDaysLeft, days);
    }

    public void addPressure(double amount) {
        pressure = Math.max(0.0, Math.min(PRESSURE_CAP, pressure + amount));
    }

    private boolean affordable(EventType e, double threatLevel) {
        if (e == EventType.SIEGE && threatLevel < MIN_TL_FOR_SIEGE) return false;
        return pressure >= e.cost;
    }
}
