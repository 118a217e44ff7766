package net.belnenor.warbrain;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.belnenor.combat.CombatRing;
import net.belnenor.hive.HiveMap;
import net.belnenor.sovereign.Sovereign;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * The strategy library: a play is selected for the situation, then THIS executes it with
 * coordination. Every play is expressed through Unit orders ({@link Unit.OrderType}).
 *
 * Each play owns per-unit role assignment, positions on a ring around the player, and staggered
 * commits via engageAt — so even ENGAGE is a choreographed moment, not everyone piling in the
 * same tick.
 */
public final class Playbook {
    private Playbook() {}

    /** Strategy library. Each key maps to a behavior in assign() and a tunable parameter set.
     *
     * Params: [0] standoff/ring radius, [1] commit stagger ticks, [2] trap-arm delay,
     *         [3] play-specific hold radius or tick threshold.
     *
     * Add a new arm here AND a case in assign() together; unknown ids fall through to all_in. */
    public static final Map<String, double[]> DEFAULTS = Map.ofEntries(
            Map.entry("pincer_slam",        new double[] {4.5, 6, 0.5, 0}),    // bruisers flank, then slam together
            Map.entry("suppression_weave",  new double[] {4.5, 8, 0.4, 12}),   // archers pin, bruisers rush between
            Map.entry("creeper_screen",     new double[] {5.0, 4, 0.6, 8}),    // bombers hold out, the pack screens from the far side
            Map.entry("ender_pick",         new double[] {4.5, 5, 0.4, 18}),   // blinker strikes from behind
            Map.entry("spider_drop",        new double[] {5.0, 6, 0.4, 0}),    // climbers pounce from behind
            // --- the surround family: decided by geometry, not pressure ---
            Map.entry("cut_and_starve",     new double[] {13, 0, 0, 0}),       // hold the door and the water
            Map.entry("all_in",             new double[] {3.5, 4, 1.0, 0}),    // everyone, staggered, tight ring
            Map.entry("mask_false_gap",     new double[] {4.5, 5, 0.4, 0}),    // DECEPTION: open a seam, with the trap in it
            Map.entry("mask_false_retreat", new double[] {9.0, 4, 1.0, 40}),   // DECEPTION: fake withdrawal, punish the chase
            Map.entry("treed",              new double[] {9.0, 0, 0, 0}),      // player climbed — siege the tower, archers pick him off
            // --- siege doctrine: formations and special corps ---
            Map.entry("shield_wall",        new double[] {4.0, 6, 0.4, 0}),    // shielded units anchor a wall, archers behind, strikers ring
            Map.entry("breach_blast",       new double[] {8.0, 0, 0, 0}),      // bombers DETONATE, the rest hold off
            Map.entry("dig_down",           new double[] {7.0, 0, 0, 0}),      // sappers mine under the player
            // --- coordinated fire control ---
            Map.entry("sky_denial",         new double[] {10.0, 6, 0.5, 0}),   // archers hold a ring around the landing, climbers/blinkers hold the landing
            Map.entry("landing_trap",       new double[] {6.0, 4, 0.7, 0})     // volley, then hold the landing ring
    );

    /** The escalation ladder for one player: which plays are legal given intel tier, unlocked
     * tactics (Sovereign), AND the roster of this fight. An army may only field plays its roster
     * can execute — a horde without bruisers has no pincer. */
    public static List<String> availableFor(Warbrain.Fight f, ServerPlayer player) {
        // SUPPORT units are not counted because no play requires them.
        int bruisers = 0, archers = 0, climbers = 0, bombers = 0, blinkers = 0;
        for (Unit u : f.units.values()) {
            switch (u.kind) {
                case BRUISER -> bruisers++;
                case ARCHER -> archers++;
                case CLIMBER -> climbers++;
                case BOMBER -> bombers++;
                case BLINKER -> blinkers++;
                default -> {}
            }
        }
        // Shield bearers are counted separately from kind, so a shielded unit of any kind counts
        // toward shield_wall.
        long shieldBearers = f.units.values().stream().filter(u -> u.shielded).count();
        List<String> plays = new ArrayList<>();
        // Added first, so the list is never empty and a tier-0 fight still has a play.
        plays.add("all_in"); // always legal — the worst case
        // Each intelligence tier returns early, so higher-tier plays stay closed until the tier
        // allows them.
        if (f.intelligenceTier <= 0) return plays;
        if (bruisers >= 2) plays.add("pincer_slam");
        if (shieldBearers >= 2) plays.add("shield_wall"); // a wall needs a wall
        if (f.intelligenceTier <= 1) return plays;
        if (bruisers >= 1 && archers >= 1) plays.add("suppression_weave");
        if (bombers >= 1 && bruisers >= 1) plays.add("creeper_screen");
        if (blinkers >= 1) plays.add("ender_pick");
        if (climbers >= 1) plays.add("spider_drop");
        if (f.intelligenceTier >= 3) {
            // The surround family needs a sizeable army facing a player who is blocking, or a
            // player known to have built walls.
            boolean heavy = f.units.size() >= 5 && player.isBlocking();
            // Either branch needs at least five units. The second one asks HiveMap for six or more
            // remembered WALL points for this player.
            if (heavy || (f.units.size() >= 5 && HiveMap.get(player.level().getServer())
                    .byType(player.getUUID(), HiveMap.PoiType.WALL, player.level().getGameTime()).size() >= 6)) {
                plays.add("cut_and_starve");
            }
            // Deception plays need the mask unlocked and enough units to feint with.
            if (Sovereign.maskUnlocked(player)) {
                if (f.units.size() >= 4) plays.add("mask_false_gap");
                if (bruisers >= 2) plays.add("mask_false_retreat");
            }
        }
        return plays;
    }

    /** Assign orders (Unit.order fields) for the active play. Pure role assignment. */
    public static void assign(ServerLevel level, ServerPlayer player, Warbrain.Fight f, long now) {
        // Per-fight playParams take precedence over the defaults. An unknown playId gets the
        // all_in parameters and also falls to allIn below.
        double[] p = f.playParams != null ? f.playParams : DEFAULTS.getOrDefault(f.playId, DEFAULTS.get("all_in"));
        switch (f.playId) {
            case "pincer_slam" -> pincer(level, player, f, now, p);
            case "suppression_weave" -> suppression(level, player, f, now, p);
            case "creeper_screen" -> creeperScreen(level, player, f, now, p);
            case "ender_pick" -> enderPick(level, player, f, now, p);
            case "spider_drop" -> spiderDrop(level, player, f, now, p);
            case "cut_and_starve" -> cutAndStarve(level, player, f, now, p);
            case "mask_false_gap" -> falseGap(level, player, f, now, p);
            case "mask_false_retreat" -> falseRetreat(level, player, f, now, p);
            case "treed" -> treed(level, player, f, now, p);
            case "shield_wall" -> shieldWall(level, player, f, now, p);
            case "breach_blast" -> breachBlast(level, player, f, now, p);
            case "dig_down" -> digDown(level, player, f, now, p);
            case "sky_denial" -> skyDenial(level, player, f, now, p);
            case "landing_trap" -> landingTrap(level, player, f, now, p);
            default -> allIn(level, player, f, now, p);
        }
    }

    // --- plays ---------------------------------------------------------------

    /** Split the bruisers onto the player's left/right flanks, hold there until a coordinated
     * window, then commit them with staggered engageAt so the two arms land a beat apart. */
    private static void pincer(ServerLevel lvl, ServerPlayer player, Warbrain.Fight f, long now, double[] p) {
        // Bearing of the player's look direction in the x/z plane; atan2(z, x) matches ringPos,
        // which puts cos on x and sin on z.
        double bearing = Math.atan2(player.getViewVector(1).z, player.getViewVector(1).x);
        int slot = 0;
        boolean allInPosition = true;
        List<Unit> bruisers = new ArrayList<>();
        for (var e : f.units.entrySet()) {
            Unit u = e.getValue();
            if (u.kind == Unit.Kind.BRUISER && bruisers.size() < 4) {
                // At most four bruisers are used. Even indices go to +π/2 and odd indices to −π/2,
                // and each pair is shifted by 0.4 rad. Example: 0, 1, 2, 3 → +π/2, −π/2, +π/2+0.4,
                // −π/2+0.4.
                u.bearing = bearing + (bruisers.size() % 2 == 0 ? Math.PI / 2 : -Math.PI / 2) + (bruisers.size() / 2) * 0.4;
                bruisers.add(u);
                Mob m = mob(lvl, e.getKey());
                // A squared distance above 6.0 means the bruiser is more than about 2.45 blocks
                // from its flank point. A missing or dead mob does not hold up the commit.
                if (m != null && m.position().distanceToSqr(ringPos(player, u.bearing, p[0])) > 6.0) allInPosition = false;
            } else {
                holdRing(u, player, p[0] + 2.0, slot);
            }
            // The slot advances for every unit, bruisers included, so ring slots are not
            // contiguous.
            slot++;
        }
        // Commit: once both arms are in position (or the play has aged out), release them —
        // staggered by p[1] ticks.
        boolean forceCommit = f.playTicks > 60;
        for (int i = 0; i < bruisers.size(); i++) {
            Unit u = bruisers.get(i);
            // Otherwise they commit only when both arms are placed and more than 20 ticks have
            // passed.
            if ((allInPosition && f.playTicks > 20) || forceCommit) {
                // engageAt is set only on the switch to ENGAGE, so later assign calls keep the
                // original stagger. With p[1]=6 the offsets are 0, 6, 12 and 18 ticks.
                if (u.order != Unit.OrderType.ENGAGE) { u.order = Unit.OrderType.ENGAGE; u.engageAt = now + (long) (i * p[1]); }
            } else {
                u.order = Unit.OrderType.HOLD;
                u.holdPos = ringPos(player, u.bearing, p[0]);
            }
        }
    }

    /** Archers hold a stand-off ring and fire during the dash window; bruisers dash-and-engage
     * in the same window, holding the ring otherwise. */
    private static void suppression(ServerLevel lvl, ServerPlayer player, Warbrain.Fight f, long now, double[] p) {
        // playTicks % 60 values 36 to 59 are the window, which is 24 of every 60 ticks.
        boolean dashWindow = (f.playTicks % 60) > 35; // ~25 ticks of every 60 = bruisers go
        int slot = 0;
        for (Unit u : f.units.values()) {
            if (u.kind == Unit.Kind.ARCHER) {
                u.holdPos = ringPos(player, u.bearing, 12.0); // archers own the far ring
                u.order = dashWindow ? Unit.OrderType.SHOOT : Unit.OrderType.HOLD;
            } else if (u.kind == Unit.Kind.BRUISER && dashWindow) {
                // Read as (slot % 3) * p[1]. With p[1]=8 the commits land 0, 8 or 16 ticks out.
                engage(u, now + (long) (slot % 3 * p[1]));
            } else {
                holdRing(u, player, p[0], slot);
            }
            slot++;
        }
    }

    /** Bombers hold out at their bearing and engage once close; the rest of the pack forms a
     * screen on the opposite side that closes on the player over time. */
    private static void creeperScreen(ServerLevel lvl, ServerPlayer player, Warbrain.Fight f, long now, double[] p) {
        // The first bomber's bearing sets the herd direction.
        double herdBearing = f.units.values().stream().filter(u -> u.kind == Unit.Kind.BOMBER)
                .findFirst().map(u -> u.bearing).orElse(0.0);
        double awayFromPlayer = herdBearing + Math.PI; // the screen sits opposite the bombers
        int slot = 0;
        // Starting from p[0]=5.0, the radius shrinks one block per 30 ticks and reaches its 2.5
        // floor at 75 ticks.
        double herd = Math.max(2.5, p[0] - f.playTicks / 30.0); // the screen closes on the player over time
        for (var e : f.units.entrySet()) {
            Unit u = e.getValue();
            Mob m = mob(lvl, e.getKey());
            if (u.kind == Unit.Kind.BOMBER) {
                u.order = Unit.OrderType.HOLD;
                u.holdPos = ringPos(player, herdBearing, p[3]); // hold out at p[3], engage within 4.5 blocks
                // 20.25 is 4.5 squared. The bomber switches to ENGAGE once its mob is within 4.5
                // blocks.
                if (m != null && m.distanceToSqr(player) < 20.25) u.order = Unit.OrderType.ENGAGE;
            } else {
                // Spread the rest across a ~1.3 rad arc on the far side.
                double spread = -0.65 + (1.3 * (slot % 5) / 4.0);
                u.order = Unit.OrderType.HOLD;
                u.holdPos = ringPos(player, awayFromPlayer + spread, herd);
            }
            slot++;
        }
    }

    /** Blinkers hold out and blink behind the player once he commits to an attack; the other
     * units alternate short rushes with holding the ring. */
    private static void enderPick(ServerLevel lvl, ServerPlayer player, Warbrain.Fight f, long now, double[] p) {
        // Any item use other than blocking counts as attacking, as does a swing.
        boolean attacking = player.swinging || (player.isUsingItem() && !player.isBlocking());
        int slot = 0;
        for (Unit u : f.units.values()) {
            if (u.kind == Unit.Kind.BLINKER) {
                u.holdPos = ringPos(player, u.bearing, p[3]);
                u.order = (attacking && f.playTicks > 15) ? Unit.OrderType.BLINK_BEHIND : Unit.OrderType.HOLD;
            } else if (slot % 2 == 0 && (f.playTicks % 50) > 30) {
                engage(u, now);
            } else {
                holdRing(u, player, p[0], slot);
            }
            slot++;
        }
    }

    /** Climbers take position behind the player and pounce once they are out of his view; the
     * rest rush in periodic bursts. */
    private static void spiderDrop(ServerLevel lvl, ServerPlayer player, Warbrain.Fight f, long now, double[] p) {
        double bearing = Math.atan2(player.getViewVector(1).z, player.getViewVector(1).x);
        int slot = 0;
        for (var e : f.units.entrySet()) {
            Unit u = e.getValue();
            if (u.kind == Unit.Kind.CLIMBER) {
                // The stored bearing is overwritten on every call, so climbers track the back of
                // the player as he turns.
                u.bearing = bearing + Math.PI; // attack from behind
                u.holdPos = ringPos(player, u.bearing, 7.0);
                Mob m = mob(lvl, e.getKey());
                // A missing mob counts as not behind, so it holds.
                boolean behind = m != null && !CombatRing.isFacing(player, m, 0.1);
                u.order = (behind && f.playTicks > 25) ? Unit.OrderType.POUNCE : Unit.OrderType.HOLD;
            } else if (f.playTicks % 55 > 35) {
                // Offsets are 0, 5 or 10 ticks, and they keep a constant spacing regardless of
                // params.
                engage(u, now + (slot % 3) * 5L);
            } else {
                holdRing(u, player, p[0], slot);
            }
            slot++;
        }
    }

    /** The siege: the base is in the map. Put a bruiser on the nearest known door, a unit on the
     * nearest known water, and hold everyone else on the ring — the geometry does the fighting. */
    private static void cutAndStarve(ServerLevel lvl, ServerPlayer player, Warbrain.Fight f, long now, double[] p) {
        HiveMap map = HiveMap.get(lvl.getServer());
        // Either lookup may return null. The loop then skips that post, and the unit falls through
        // to the next branch or to the ring.
        HiveMap.Obs door = map.nearest(player.getUUID(), HiveMap.PoiType.DOOR, player.blockPosition(), 32, now);
        HiveMap.Obs waterHostage = map.nearest(player.getUUID(), HiveMap.PoiType.WATER, player.blockPosition(), 32, now);
        // One bruiser stands on the remembered door, the next unit on the water; everything else
        // holds the ring, watching his approach, not hunting him.
        int line = 0;
        boolean doorMan = false, waterWatch = false;
        for (Unit u : f.units.values()) {
            u.order = Unit.OrderType.HOLD;
            // The door goes to the first bruiser in iteration order. A non-bruiser that comes
            // earlier can take the water post first.
            if (!doorMan && door != null && u.kind == Unit.Kind.BRUISER) {
                u.holdPos = Vec3.atCenterOf(door.blockPos());
                doorMan = true;
            } else if (!waterWatch && waterHostage != null) {
                u.holdPos = Vec3.atCenterOf(waterHostage.blockPos());
                waterWatch = true;
            } else {
                u.holdPos = ringPos(player, u.bearing, p[0]);
            }
            line++;
        }
    }

    /** All-in assault: every regular staggered onto the player, archers shooting from an 11-block
     * ring. The baseline. */
    private static void allIn(ServerLevel lvl, ServerPlayer player, Warbrain.Fight f, long now, double[] p) {
        int slot = 0;
        for (Unit u : f.units.values()) {
            if (u.kind == Unit.Kind.ARCHER) {
                u.holdPos = ringPos(player, u.bearing, 11.0);
                u.order = Unit.OrderType.SHOOT;
            } else {
                // Read as (slot % 4) * p[1]. Archers also advance the slot, so the stagger skips
                // their indices.
                engage(u, now + (long) (slot % 4 * p[1]));
            }
            slot++;
        }
    }

    /** Player is treed: each archetype answers the height from its own toolkit. Archers siege from
     * range; climbers climb; blinkers blink up; the rest gnaw the tower. */
    private static void treed(ServerLevel lvl, ServerPlayer player, Warbrain.Fight f, long now, double[] p) {
        int slot = 0;
        for (Unit u : f.units.values()) {
            switch (u.kind) {
                case ARCHER -> { u.holdPos = ringPos(player, u.bearing, p[0]); u.order = Unit.OrderType.SHOOT; }
                case CLIMBER -> u.order = Unit.OrderType.ENGAGE; // tree/ramp climbing
                case BLINKER -> u.order = Unit.OrderType.BLINK_BEHIND; // blink to his perch
                // Units without a height answer gnaw at the player's current position.
                default -> { u.order = Unit.OrderType.GNAW; u.holdPos = player.position(); }
            }
            slot++;
        }
    }

    /** Shielded units form a line facing the player, archers shoot from behind the player, the
     * rest stage behind and strike in coordinated bursts. The shield line presses in a little
     * over time (attrition, not a standstill). */
    private static void shieldWall(ServerLevel lvl, ServerPlayer player, Warbrain.Fight f, long now, double[] p) {
        double facing = Math.atan2(player.getViewVector(1).z, player.getViewVector(1).x);
        // Starting from p[0]=4.0, the radius shrinks one block per 60 ticks and reaches the 2.6
        // floor at 84 ticks.
        double wallRadius = Math.max(2.6, p[0] - f.playTicks / 60.0); // the wall edges inward over time
        int shields = 0;
        for (Unit u : f.units.values()) if (u.shielded) shields++;
        int shieldAt = 0, slot = 0;
        // playTicks % 70 values 46 to 69 are the window, which is 24 of every 70 ticks.
        boolean window = (f.playTicks % 70) > 45; // strike window between block cycles
        for (Unit u : f.units.values()) {
            // The flag is cleared on every unit before the shielded ones set it again, so guardUp
            // holds only while this play runs.
            u.guardUp = false;
            if (u.shielded) {
                // Line abreast across an arc centered on the player's facing.
                double arc = Math.min(2.4, 0.7 * Math.max(1, shields - 1)); // line width scales with the corps
                // With three shields the bearings are facing−0.7, facing and facing+0.7. The
                // shields ≤ 1 case places a lone shield on the facing and avoids dividing by zero.
                double b = facing + (shields <= 1 ? 0 : (-arc / 2 + arc * shieldAt / (shields - 1)));
                u.order = Unit.OrderType.HOLD;
                u.holdPos = ringPos(player, b, wallRadius);
                u.guardUp = true;
                shieldAt++;
            } else if (u.kind == Unit.Kind.ARCHER) {
                u.holdPos = ringPos(player, facing + Math.PI, 11.0); // behind the player, opposite the wall
                u.order = Unit.OrderType.SHOOT;
            } else if (window) {
                // p[1] is truncated to a long before the multiply, so fractional stagger values
                // are dropped.
                engage(u, now + (slot % 3) * (long) p[1]); // staggered bursts
            } else {
                u.order = Unit.OrderType.HOLD;
                // Lurkers sit at −0.5, 0 and +0.5 rad around the player's back, two blocks outside
                // the wall.
                u.holdPos = ringPos(player, facing + Math.PI + (slot % 3 - 1) * 0.5, wallRadius + 2.0); // lurk behind the player
            }
            slot++;
        }
    }

    /** Counter-siege: bombers DETONATE on cue, archers cover from a 12-block ring, everyone else
     * holds the aftermath ring. Trade mobs for walls, then walk in. */
    private static void breachBlast(ServerLevel lvl, ServerPlayer player, Warbrain.Fight f, long now, double[] p) {
        int slot = 0;
        for (Unit u : f.units.values()) {
            if (u.kind == Unit.Kind.BOMBER) {
                u.order = Unit.OrderType.DETONATE;
            } else if (u.kind == Unit.Kind.ARCHER) {
                u.holdPos = ringPos(player, u.bearing, 12.0);
                u.order = Unit.OrderType.SHOOT;
            } else {
                u.order = Unit.OrderType.HOLD;
                u.holdPos = ringPos(player, u.bearing, p[0]); // the aftermath ring
            }
            slot++;
        }
    }

    /** Dig down: sappers MINE toward the player's position, archers shoot from the ring, bombers
     * detonate. */
    private static void digDown(ServerLevel lvl, ServerPlayer player, Warbrain.Fight f, long now, double[] p) {
        for (Unit u : f.units.values()) {
            switch (u.kind) {
                case ARCHER -> { u.holdPos = ringPos(player, u.bearing, p[0]); u.order = Unit.OrderType.SHOOT; }
                case BOMBER -> u.order = Unit.OrderType.DETONATE;
                default -> { u.order = Unit.OrderType.MINE; u.holdPos = player.position(); }
            }
        }
    }

    /** Flight/aerial counter: archers shoot from a ring around the predicted landing zone, the
     * rest INTERCEPT on a tight ring around it, timed to commit just before touchdown. */
    private static void landingTrap(ServerLevel lvl, ServerPlayer player, Warbrain.Fight f, long now, double[] p) {
        // With no situation the landing point is the player's current position.
        net.minecraft.world.phys.Vec3 land = f.situation == null ? player.position() : f.situation.predictedLanding();
        int slot = 0;
        for (Unit u : f.units.values()) {
            if (u.kind == Unit.Kind.ARCHER) {
                u.order = Unit.OrderType.SHOOT;
                u.holdPos = groundRing(lvl, land, u.bearing, 9.0);
            } else {
                u.order = Unit.OrderType.INTERCEPT;
                // Radii cycle through 2.5, 3.5 and 4.5 blocks by slot.
                u.holdPos = groundRing(lvl, land, u.bearing, 2.5 + (slot % 3));
                // The max(0, …) keeps engageAt from falling before now when landing is under three
                // ticks away.
                u.engageAt = now + Math.max(0L, f.situation == null ? 5L : f.situation.landingTicks() - 3L); // commit just before landing
            }
            slot++;
        }
    }

    /** Sky denial: archers and support hold a ring around the predicted landing zone,
     * climbers/blinkers and the rest hold closer rings timed to commit as he touches down. */
    private static void skyDenial(ServerLevel lvl, ServerPlayer player, Warbrain.Fight f, long now, double[] p) {
        net.minecraft.world.phys.Vec3 land = f.situation == null ? player.position() : f.situation.predictedLanding();
        int slot = 0;
        for (Unit u : f.units.values()) {
            switch (u.kind) {
                case ARCHER, SUPPORT -> {
                    // Hold the ground ring, NOT a sky ring — the landing point may be airborne,
                    // so groundRing() drops it to the terrain surface below.
                    u.order = Unit.OrderType.SHOOT;
                    u.holdPos = groundRing(lvl, land, u.bearing, p[0]);
                }
                case CLIMBER, BLINKER -> {
                    u.order = Unit.OrderType.INTERCEPT;
                    // Alternates between radii of 2.5 and 4.5 blocks.
                    u.holdPos = groundRing(lvl, land, u.bearing, 2.5 + (slot % 2) * 2);
                    // Climbers and blinkers commit 8 ticks before touchdown, earlier than the rest
                    // at 4 ticks, so they arrive first.
                    u.engageAt = now + Math.max(0L, f.situation == null ? 10L : f.situation.landingTicks() - 8L);
                }
                default -> {
                    u.order = Unit.OrderType.INTERCEPT;
                    u.holdPos = groundRing(lvl, land, u.bearing, 4.5);
                    u.engageAt = now + Math.max(0L, f.situation == null ? 15L : f.situation.landingTicks() - 4L);
                }
            }
            slot++;
        }
    }

    /** Deception: leave a deliberate seam in the ring with a climber or bomber waiting in it. The
     * trap unit holds at a tempting distance and only strikes once the player comes within 5
     * blocks; everyone else fills the rest of the ring. */
    private static void falseGap(ServerLevel lvl, ServerPlayer player, Warbrain.Fight f, long now, double[] p) {
        Unit trap = f.units.values().stream()
                .filter(u -> u.kind == Unit.Kind.CLIMBER || u.kind == Unit.Kind.BOMBER).findFirst().orElse(null);
        double gapBearing = trap != null ? trap.bearing : 0;
        // The floor of 1 avoids dividing by zero when the trap is the only unit.
        int slot = 0, nOthers = Math.max(1, f.units.size() - 1);
        for (Unit u : f.units.values()) {
            if (u == trap) {
                u.order = Unit.OrderType.HOLD;
                u.holdPos = ringPos(player, gapBearing, 9.0); // tempting distance, not threatening
                Mob m = null;
                // The trap is found by identity in the entry set to recover its UUID for the mob
                // lookup.
                for (var me : f.units.entrySet()) if (me.getValue() == u) m = mob(lvl, me.getKey());
                // 25 is 5 squared. The trap strikes within 5 blocks, a climber by POUNCE and a
                // bomber by ENGAGE.
                if (m != null && m.distanceToSqr(player) < 25) {
                    u.order = u.kind == Unit.Kind.CLIMBER ? Unit.OrderType.POUNCE : Unit.OrderType.ENGAGE;
                }
            } else {
                // The rest fill the ring EXCEPT a 1.1 rad seam centered on the trap's bearing.
                double arc = 2 * Math.PI - 1.1;
                // Bearings run from gapBearing+0.55 around to gapBearing+0.55+arc. That leaves the
                // 1.1 rad seam of ±0.55 around the trap empty.
                double b = gapBearing + 0.55 + arc * (slot % nOthers) / nOthers;
                u.order = Unit.OrderType.HOLD;
                u.holdPos = ringPos(player, b, p[0]);
            }
            slot++;
        }
    }

    /** Feign weakness: everyone drifts out on a widening ring. Once p[3] ticks have passed and
     * the player sprints after them, punish with a staggered simultaneous commit. */
    private static void falseRetreat(ServerLevel lvl, ServerPlayer player, Warbrain.Fight f, long now, double[] p) {
        // Both conditions are needed. Sprinting before p[3] ticks (40 by default) does not spring
        // it.
        boolean trapSprung = (f.playTicks > p[3]) && player.isSprinting();
        int slot = 0;
        for (Unit u : f.units.values()) {
            if (trapSprung) {
                engage(u, now + (slot % 3) * (long) p[1]);
            } else {
                u.order = Unit.OrderType.HOLD;
                // The radius grows one block per 20 ticks. With p[0]=9 it is 11 blocks at 40
                // ticks.
                u.holdPos = ringPos(player, u.bearing, p[0] + f.playTicks / 20.0); // drift out
            }
            slot++;
        }
    }

    // --- primitives ----------------------------------------------------------

    /** Mark for commit at the given tick; a unit already engaging keeps its original commit time. */
    private static void engage(Unit u, long at) {
        if (u.order != Unit.OrderType.ENGAGE) { u.order = Unit.OrderType.ENGAGE; u.engageAt = at; }
    }

    private static void holdRing(Unit u, ServerPlayer player, double r, int slot) {
        u.order = Unit.OrderType.HOLD;
        // Sway is ±0.15 rad with a period of about 251 ticks (2π·40). Adding the slot offsets the
        // phase so neighbours do not sway in lockstep.
        u.holdPos = ringPos(player, u.bearing + Math.sin(slot + player.tickCount / 40.0) * 0.15, r);
    }

    /** A point at the given bearing/radius around the player — the formation ring. On a server
     * level it is snapped to the ground via groundRing; otherwise it keeps the player's y. */
    private static Vec3 ringPos(ServerPlayer player, double bearing, double r) {
        Vec3 c = player.position();
        // Snapping to the ground keeps the point off the player's y when he stands above or below
        // the surrounding ground.
        if (player.level() instanceof ServerLevel sl) return groundRing(sl, c, bearing, r);
        return new Vec3(c.x + Math.cos(bearing) * r, c.y, c.z + Math.sin(bearing) * r);
    }

    /** Ground-anchored ring point: x/z around a center, y snapped to the motion-blocking surface
     * (ignoring leaves) — where mobs actually walk. */
    private static Vec3 groundRing(ServerLevel lvl, Vec3 center, double bearing, double r) {
        double x = center.x + Math.cos(bearing) * r, z = center.z + Math.sin(bearing) * r;
        // Only x and z of this position drive the height map lookup. An airborne center still
        // yields a ground-level point just above the top motion-blocking block.
        BlockPos top = lvl.getHeightmapPos(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                BlockPos.containing(x, center.y, z));
        return new Vec3(x, top.getY(), z);
    }

    private static Mob mob(ServerLevel lvl, UUID id) {
        Entity e = lvl.getEntity(id);
        // A non-mob, an absent entity or a dead mob all give null. Callers treat null as unknown.
        return e instanceof Mob m && m.isAlive() ? m : null;
    }
}
