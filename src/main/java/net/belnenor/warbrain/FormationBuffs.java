package net.belnenor.warbrain;

import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

/**
 * Strength in numbers: units with at least two comrades within seven blocks get small aura buffs.
 * Almost free — one neighbor scan every second per fight, and the buffs are short-lived refreshes.
 */
public final class FormationBuffs {
    private FormationBuffs() { }

    public static void tick(ServerLevel sl, Warbrain.Fight fight) {
        long gt = sl.getGameTime();
        // Runs on game ticks divisible by 20, and only for fights with at least three units.
        if (gt % 20L != 0L || fight.units.size() < 3) return; // aura scan: once a second per fight

        // Counted across the whole fight, not per group. One live rallying mob anywhere gives
        // speed to every unit in formation.
        int chanters = 0, shieldWall = 0, volley = 0;
        for (Map.Entry<UUID, Unit> e : fight.units.entrySet()) {
            if (!(sl.getEntity(e.getKey()) instanceof Mob m) || !m.isAlive()) continue;
            if (m.entityTags().contains("escalation.enhancement:rallying")) chanters++;
            if (e.getValue().shielded) shieldWall++;
            if (e.getValue().kind == Unit.Kind.ARCHER) volley++;
        }

        for (Map.Entry<UUID, Unit> e : fight.units.entrySet()) {
            if (!(sl.getEntity(e.getKey()) instanceof Mob m) || !m.isAlive()) continue;
            // Counts any other loaded mob of the fight within 7 blocks, without checking whether
            // it is alive.
            long neighbors = fight.units.keySet().stream().filter(other -> {
                Entity o = sl.getEntity(other);
                return o instanceof Mob om && om != m
                        && om.distanceToSqr(m) <= 49.0; // within 7 blocks
            }).count();
            if (neighbors < 2) continue; // lonely units get nothing — the aura rewards formation

            // Effects last 30 ticks and are refreshed every 20, so they stay on while the
            // formation holds and lapse within 1.5 s after.
            if (chanters > 0) m.addEffect(new MobEffectInstance(MobEffects.SPEED, 30, 0, false, false));
            // Needs two shielded units in the fight. Resistance goes only to units currently
            // holding.
            if (shieldWall >= 2 && e.getValue().order == Unit.OrderType.HOLD) {
                m.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 30, 0, false, false));
            }
            if (volley >= 2 && e.getValue().kind == Unit.Kind.ARCHER) {
                m.addEffect(new MobEffectInstance(MobEffects.STRENGTH, 30, 0, false, false));
            }
        }
    }
}
