/*
 * Keeps a per-player stress value between 0 and 1 that rises with damage and death, decays on each
 * tick, and shapes which plans are offered.
 */
package net.belnenor.director;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class Tension {

    private static final Map<UUID, Double> STRESS = new HashMap<>();

    public static final double HIGH = 0.70;
    public static final double LOW = 0.25;

    private Tension() {}

    public static void resetTransient() { STRESS.clear(); }

    public static void noteDamage(ServerPlayer player, float amount) {
        // Adds 1.2 times the damage as a share of max health: 5 damage at 20 max health adds 0.3.
        double frac = amount / Math.max(1f, player.getMaxHealth());
        STRESS.merge(player.getUUID(), frac * 1.2, (a, b) -> Math.min(1.0, a + b));
    }

    public static void noteDeath(ServerPlayer player) {
        STRESS.merge(player.getUUID(), 0.6, (a, b) -> Math.min(1.0, a + b));
    }

    public static void tick(ServerPlayer player) {
        UUID id = player.getUUID();
        // Decays 1.5% per call; below half health it also gains 0.01 per call, settling near 0.67,
        // just under HIGH.
        double s = STRESS.getOrDefault(id, 0.0) * 0.985;
        if (player.getHealth() < player.getMaxHealth() * 0.5f) {
            s = Math.min(1.0, s + 0.01);
        }
        STRESS.put(id, s);
    }

    public static double stressOf(ServerPlayer player) {
        return STRESS.getOrDefault(player.getUUID(), 0.0);
    }

    /**
     * Edits the given list in place, so it must be mutable; at low stress "rest" is dropped only
     * when the list holds more than one entry, so it never ends up empty.
     */
    public static List<String> shapePlans(ServerPlayer player, List<String> affordable) {
        double s = stressOf(player);
        if (s > HIGH) {
            affordable.remove("double");
            affordable.remove("siege_buildup");
        } else if (s < LOW && affordable.size() > 1) {

            affordable.remove("rest");
        }
        return affordable;
    }
}
