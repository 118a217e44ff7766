package net.belnenor.behavior;

import net.belnenor.EscalationConfig;
import net.belnenor.director.QuietNights;
import net.belnenor.threat.ThreatManager;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

/** Decides whether a mob spawn near the nearest player should be rejected. */
public final class SpawnPlacement {
    private SpawnPlacement() {}

    public static boolean shouldCancel(Mob mob) {
        if (!(mob.level() instanceof ServerLevel level)) return false;
        double tl = ThreatManager.threatLevelFor(mob);
        // Below threat 5, no spawn is ever rejected.
        if (tl < 5) return false;
        Player nearest = null; double best = Double.MAX_VALUE;
        for (Player p : level.players()) {
            // Spectators never count as the nearest player.
            if (p.isSpectator()) continue;
            double d = p.distanceToSqr(mob);
            if (d < best) { best = d; nearest = p; }
        }
        // Distances are squared, so this only considers players within 64 blocks (4096); farther
        // or absent players leave the spawn alone.
        if (nearest == null || best > 64 * 64) return false;
        // During a quiet night for the nearest player, most spawns near them are rejected.
        if (nearest instanceof ServerPlayer sp
                && net.belnenor.director.QuietNights.isQuiet(sp)
                && mob.getRandom().nextFloat() < 0.6f) return true;
        // At high threat, spawns inside the configured bubble around the nearest player are rejected.
        double bubble = net.belnenor.EscalationConfig.spawnBubble.getAsDouble();
        // The bubble is squared to match the squared distance; a bubble of 16 rejects within 256.
        if (tl >= 15 && best < bubble * bubble) return true;
        // Spawns the nearest player can already see are rejected.
        if (Stealth.isSeenBy(mob, nearest)) return true;
        // Player on the surface well above the mob: usually rejected.
        boolean overhead = level.canSeeSky(nearest.blockPosition()) && nearest.getY() - mob.getY() > 24;
        return overhead && mob.getRandom().nextFloat() < 0.75f;
    }
}
