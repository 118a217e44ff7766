/*
 * Simulates one assault in one-second steps using plain numbers. Each attacker is a SimMob that
 * closes in according to its genome, and each second the player's move is drawn from
 * PlayerClone.predict using a state key built the way CloneTracer builds it. Layout and Assault
 * scale damage and switch the wall and escape rules on or off. The run ends at the first of a mob
 * wipe, player death, water escape or the 120-second limit.
 */
package net.belnenor.simulacrum;

import java.util.ArrayList;
import java.util.List;
import java.util.random.RandomGenerator;

import net.belnenor.bloodline.Genome;

/**
 * <h2>The sandbox wargame.</h2>
 *
 * <p>Abstract battle rollouts of an assault option against the
 * Simulacrum's predicted player. Each rollout reports whether the
 * player died or escaped, their health left, the mobs lost and how
 * many simulated seconds it took.</p>
 */
public final class Sandbox {
    private Sandbox() {}

    public record Outcome(boolean playerDied, boolean playerEscaped,
        double playerHealthLeft, int mobsLost, int seconds) {}

    /** Everything a rollout needs, captured once from the world. */
    public record Layout(boolean hasWalls, int traps, boolean waterKnown,
        double playerPower) {}

    /** One assault option being war-gamed. */
    public record Assault(int mobCount, double mobPower, boolean blind,
        boolean entryOpen, boolean distracted, boolean escapeCut) {}

    /**
     * dist is the mob's distance to the player; once a mob is marked dead, every later loop skips
     * it.
     */
    private static final class SimMob {
        final Genome g;
        double dist, hp;
        boolean dead;
        SimMob(Genome g, double dist, double hp) {
            this.g = g; this.dist = dist; this.hp = hp;
        }
    }

    /** Longest simulated battle, in one-second steps. */
    private static final int MAX_SECONDS = 120;

    /**
     * Roll one battle out to its end (mob wipe, player death, escape or
     * time limit) at a coarse 1-second timestep.
     */
    public static Outcome rollout(PlayerClone clone, List<Genome> attackers,
            Layout layout, Assault assault, RandomGenerator rng) {
        List<SimMob> mobs = new ArrayList<>();
        // Genomes cycle through attackers by index, or are random when the list is empty. Each mob
        // starts 25–40 away with 20 times mobPower health.
        for (int i = 0; i < assault.mobCount(); i++) {
            Genome g = attackers.isEmpty() ? Genome.random(rng)
                : attackers.get(i % attackers.size());
            mobs.add(new SimMob(g, 25 + rng.nextDouble() * 15,
                20 * assault.mobPower()));
        }
        double playerHp = 20;
        double playerDps = 3 + layout.playerPower() * 7;
        double mobDps = 2 + assault.mobPower() * 4;
        if (assault.blind()) playerDps *= 0.75;
        // walled also serves as the state key's at-base flag, and the shield flag is always true.
        boolean walled = layout.hasWalls() && !assault.entryOpen();
        // The post-decrement test below makes exactly the first 10 seconds HOLD.
        int distractedFor = assault.distracted() ? 10 : 0;
        boolean pillared = false;
        int healsLeft = 2;
        int mobsLost = 0;
        for (int second = 1; second <= MAX_SECONDS; second++) {
            // Mobs move on their genomes.
            int engaged = 0;
            double nearest = Double.MAX_VALUE;
            int aliveCount = 0;
            for (SimMob mob : mobs) {
                if (mob.dead) continue;
                // Example: genes 0 and 5 at 0.5 give speed 3.5 and comfort 3.5. The mob halts at
                // 3.5, and since damage needs distance 3 or less, it never hits.
                double speed = 2.5 + mob.g.at(0) * 2.0;
                double comfort = 2 + (1 - mob.g.at(0)) * 6
                    * (1 - mob.g.at(5));
                if (mob.dist > comfort) {
                    mob.dist = Math.max(comfort, mob.dist - speed);
                }
                // The minefield takes its cut of approachers.
                if (mob.dist < 12 && layout.traps() > 0
                        && rng.nextDouble() < Math.min(0.3, layout.traps() * 0.04)
                        * (1 - mob.g.at(9))) {
                    // Five traps with gene 9 at 0.5 give a 0.1 kill chance per second inside 12
                    // blocks.
                    mob.dead = true; mobsLost++; continue;
                }
                aliveCount++;
                nearest = Math.min(nearest, mob.dist);
                if (mob.dist <= 3) engaged++;
            }
            // A mob killed by the player dies at the end of a second, so a wipe is reported at the
            // start of the next second, with the player neither dead nor escaped.
            if (aliveCount == 0) {
                return new Outcome(false, false, playerHp, mobsLost, second);
            }
            // Player acts on the Simulacrum's prediction.
            int hpBucket = playerHp > 13 ? 2 : playerHp > 7 ? 1 : 0;
            int distBucket = nearest < 6 ? 0 : nearest < 14 ? 1 : 2;
            String key = PlayerClone.stateKey(hpBucket, aliveCount,
                distBucket, walled, true);
            PlayerClone.Action action = distractedFor-- > 0
                ? PlayerClone.Action.HOLD : clone.predict(key, rng);
            // Mobs deal damage to engaged player.
            double incoming = 0;
            for (SimMob mob : mobs) {
                if (!mob.dead && mob.dist <= 3) {
                    // Incoming damage is summed before the action, so RETREAT and KITE push-backs
                    // only take effect from the next second.
                    incoming += mobDps * (0.5 + mob.g.at(6) * 0.8);
                }
            }
            double outgoing = 0;
            switch (action) {
                case MELEE -> {
                    outgoing = nearest <= 4 ? playerDps * 1.2 : playerDps * 0.3;
                }
                case RANGED -> {
                    outgoing = playerDps * (nearest > 6 ? 1.0 : 0.6);
                }
                case SHIELD -> { incoming *= 0.25; }
                // Once set, pillared stays set, so every second with engaged mobs from then on
                // takes 15% of the damage.
                case PILLAR -> { pillared = true; }
                case HEAL -> {
                    // Only two heals restore health, but every HEAL second takes 30% more damage.
                    if (healsLeft-- > 0) playerHp = Math.min(20, playerHp + 6);
                    incoming *= 1.3;
                }
                case RETREAT -> {
                    for (SimMob mob : mobs) {
                        if (!mob.dead) mob.dist += 2.5;
                    }
                    incoming *= 0.5;
                }
                case KITE -> {
                    for (SimMob mob : mobs) {
                        if (!mob.dead) mob.dist += 1.5;
                    }
                    outgoing = playerDps * 0.8;
                    incoming *= 0.6;
                }
                case WATER -> {
                    // A failed or blocked escape deals nothing and takes full damage, which is
                    // also what JUMP, GLIDE and FLY do through default.
                    if (layout.waterKnown() && !assault.escapeCut()
                            && rng.nextDouble() < 0.6) {
                        return new Outcome(false, true, playerHp,
                            mobsLost, second);
                    }
                }
                case HOLD -> {
                    outgoing = playerDps * 0.5;
                    if (walled) incoming *= 0.4;
                }
                default -> { }
            }
            if (pillared) incoming *= engaged > 0 ? 0.15 : 1.0;
            // Outgoing damage hits the nearest living mob.
            mobsLost += dealToNearest(mobs, outgoing);
            playerHp -= incoming * (0.85 + rng.nextDouble() * 0.3);
            if (playerHp <= 0) {
                return new Outcome(true, false, 0, mobsLost, second);
            }
        }
        return new Outcome(false, false, playerHp, mobsLost,
            MAX_SECONDS);
    }

    /**
     * All damage goes to the nearest living mob, the earliest on ties; overkill is lost, and 1 is
     * returned only on a kill.
     */
    private static int dealToNearest(List<SimMob> mobs, double damage) {
        if (damage <= 0) return 0;
        SimMob target = null;
        for (SimMob mob : mobs) {
            if (!mob.dead
                && (target == null || mob.dist < target.dist)) {
                target = mob;
            }
        }
        if (target == null) return 0;
        target.hp -= damage;
        if (target.hp <= 0) { target.dead = true; return 1; }
        return 0;
    }

}
