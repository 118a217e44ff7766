package net.belnenor.learning;

/**
 * Grades a finished encounter from the mob's side. Killing the player is
 * always a perfect score; otherwise the fraction of health taken, the mob's
 * survival and reaching the player add up, capped below a kill.
 */
public final class EncounterScore {

    private EncounterScore() {
    }

    public static double score(double damageDealt, double playerMaxHealth,
                               boolean playerKilled, boolean mobSurvived,
                               boolean reachedPlayer) {
        if (playerKilled) {
            return 1.0;
        }
        // Zero or negative max health earns no damage credit, and the fraction is capped at 1. For
        // example, 10 of 20 health taken, with the mob surviving and reaching the player, scores
        // 0.35 + 0.15 + 0.10 = 0.60.
        double dmg = playerMaxHealth <= 0 ? 0.0
                : Math.min(1.0, damageDealt / playerMaxHealth);
        double score = dmg * 0.7;
        if (mobSurvived) {
            score += 0.15;
        }
        if (reachedPlayer) {
            score += 0.10;
        }
        // The highest non-kill sum is 0.70 + 0.15 + 0.10 = 0.95, so only a kill reaches 1.0.
        return Math.min(0.95, score);
    }
}
