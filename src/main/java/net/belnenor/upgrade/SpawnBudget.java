package net.belnenor.upgrade;

import java.util.random.RandomGenerator;

/**
 * The spawn budget: the points a spawn may spend on upgrades, scaled by threat
 * and jittered so identical conditions rarely produce identical mobs. Also
 * rolls whether a spawn is elite.
 */
public final class SpawnBudget {

	/** Points available at threat 100 (before context bonuses and jitter). */
	public static final double MAX_POINTS = 100.0;
	/** Elite chance at threat 0 and at threat 100. */
	public static final double ELITE_CHANCE_MIN = 0.01;
	public static final double ELITE_CHANCE_MAX = 0.35;
	/** Budget multiplier for elites. */
	public static final double ELITE_BUDGET_MULT = 1.8;

	private SpawnBudget() {
	}

	/** (points(threat) + context bonus) times a jitter in [0.75, 1.25], never negative. */
	public static double roll(final double threatLevel, final double contextBonus, final RandomGenerator random) {
		// Threat 50 with bonus 10 gives a base of 60 and a budget of 45 to 75. A negative bonus
		// can push the result to the clamp at 0.
		final double base = threatLevel / 100.0 * MAX_POINTS + contextBonus;
		final double jitter = 0.75 + random.nextDouble() * 0.5;
		return Math.max(0, base * jitter);
	}

	public static boolean rollElite(final double threatLevel, final RandomGenerator random) {
		// Linear in threat: 0.01 at 0, 0.18 at 50, 0.35 at 100. Threat above 100 is not clamped.
		final double chance = ELITE_CHANCE_MIN + (ELITE_CHANCE_MAX - ELITE_CHANCE_MIN) * (threatLevel / 100.0);
		return random.nextDouble() < chance;
	}
}
