package net.belnenor.warbrain;

import net.minecraft.world.phys.Vec3;

/** One regular in the Warbrain's army — archetype plus the LAST ORDER issued, because persistence
 * IS the coordination: the order stays in force until the next play assignment replaces it. */
public final class Unit {
    /**
     * SUPPORT is counted by no availability rule. It gets its own role only in sky_denial.
     */
    public enum Kind { BRUISER, ARCHER, CLIMBER, BOMBER, BLINKER, SUPPORT }

    public enum OrderType {
        HOLD,           // stand at holdPos
        ENGAGE,         // commit at engageAt
        SHOOT,          // ranged fire from holdPos
        INTERCEPT,      // hold a ring until engageAt, then strike
        BLINK_BEHIND,   // ender: materialize behind the player
        POUNCE,         // spider drop
        GNAW, DETONATE, // structural verbs: gnawing through blocks, bomber detonation
        MINE            // sapper: dig toward holdPos
    }

    public final Kind kind;
    /**
     * A new unit holds until a play assigns it, and every order persists across ticks until it is
     * replaced.
     */
    public OrderType order = OrderType.HOLD;
    /**
     * ZERO until a play sets a position, and orders that ignore holdPos may leave it stale.
     */
    public Vec3 holdPos = Vec3.ZERO;
    /**
     * Absolute tick on the same clock as the now passed to Playbook.assign.
     */
    public long engageAt;   // staggered commit (tick)
    /**
     * Radians, with cos on x and sin on z. Some plays overwrite it every call.
     */
    public double bearing;  // formation slot direction from the player
    public boolean spent;   // one-shot unit already used
    /** Carries a shield; shielded units form the shield_wall line. */
    public boolean shielded;
    /** Live guard state for shielded units: set by the shield_wall play. */
    public boolean guardUp;
    /** Per-unit mining counter for sapper work. */
    public int mined;

    public Unit(Kind kind, double bearing) { this.kind = kind; this.bearing = bearing; }
}
