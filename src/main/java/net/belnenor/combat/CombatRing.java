package net.belnenor.combat;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.phys.Vec3;

/**
 * Group organization for mobs attacking the same player.
 *
 * Each mob gets a golden-angle slot bearing around the player; {@link #requestDash} hands out a
 * limited number of dash tokens so only some mobs press in at once.  The token limit grows with
 * the number of attackers and with the player's state: strength, resistance, strong regeneration,
 * absorption, and using an item other than a shield.
 */
public final class CombatRing {
    private CombatRing() {}

    /**
     * The golden angle in radians (about 137.5°) keeps successive slots spread out. Slots 0–3 give
     * 0, 2.40, 4.80 and 0.92 rad (7.20 mod 2π).
     */
    private static final double GOLDEN_ANGLE = 2.399963D;
    private static final long STALE_TICKS = 200L;    // 10 s without a bearing lookup → slot freed

    private static final class Ring {
        final Map<UUID, Double> bearings = new HashMap<>();
        final Map<UUID, Long> dashTokens = new HashMap<>();
        final Map<UUID, Long> lastSeen = new HashMap<>();
        int nextSlot;
    }

    /**
     * Rings are keyed by the target player's UUID, and each ring by mob UUID.
     */
    private static final Map<UUID, Ring> RINGS = new HashMap<>();

    public static void resetTransient() {
        RINGS.clear();
    }

    /** This mob's preferred angle around the target (radians). */
    public static synchronized double bearingOf(Mob mob, Player target) {
        // The first lookup assigns a slot; every lookup refreshes lastSeen for the stale sweep.
        Ring ring = RINGS.computeIfAbsent(target.getUUID(), k -> new Ring());
        long now = mob.level().getGameTime();
        ring.lastSeen.put(mob.getUUID(), now);
        return ring.bearings.computeIfAbsent(mob.getUUID(),
                k -> (ring.nextSlot++ * GOLDEN_ANGLE) % (Math.PI * 2));
    }

    /** Gives the mob the next free golden-angle slot and returns its bearing (radians). */
    public static synchronized double reassign(Mob mob, Player target) {
        Ring ring = RINGS.computeIfAbsent(target.getUUID(), k -> new Ring());
        // nextSlot only grows, so freed slots are never handed out again.
        double angle = (ring.nextSlot++ * GOLDEN_ANGLE) % (Math.PI * 2);
        ring.bearings.put(mob.getUUID(), angle);
        return angle;
    }

    /** True once granted (and for as long as it is held); false = stay back another beat. */
    public static synchronized boolean requestDash(Mob mob, Player target) {
        Ring ring = RINGS.computeIfAbsent(target.getUUID(), k -> new Ring());
        long now = mob.level().getGameTime();
        // Tokens expire 60 ticks after being granted.
        ring.dashTokens.values().removeIf(grantedAt -> now - grantedAt > 60L);
        if (ring.dashTokens.containsKey(mob.getUUID())) {
            return true;
        }
        // The size of the bearings map is the attacker count.
        if (ring.dashTokens.size() < maxDashers(target, ring.bearings.size())) {
            ring.dashTokens.put(mob.getUUID(), now);
            return true;
        }
        return false;
    }

    public static synchronized void releaseDash(Mob mob, Player target) {
        Ring ring = RINGS.get(target.getUUID());
        if (ring != null) {
            ring.dashTokens.remove(mob.getUUID());
        }
    }

    /** Gives the mob's slot and token back. */
    public static synchronized void leave(Mob mob, Player target) {
        Ring ring = RINGS.get(target.getUUID());
        if (ring == null) {
            return;
        }
        ring.bearings.remove(mob.getUUID());
        ring.dashTokens.remove(mob.getUUID());
        ring.lastSeen.remove(mob.getUUID());
    }

    private static int maxDashers(Player target, int attackers) {
        // For example, 6 attackers give 2 + 2 = 4; Strength II (amplifier 1) adds 2 for 6, which
        // the attacker cap keeps at 6.
        int max = 2 + attackers / 3;
        if (target.hasEffect(MobEffects.STRENGTH)) {
            max += 1 + target.getEffect(MobEffects.STRENGTH).getAmplifier();
        }
        if (target.hasEffect(MobEffects.RESISTANCE)) {
            max += 1;
        }
        if (target.hasEffect(MobEffects.REGENERATION) && target.getEffect(MobEffects.REGENERATION).getAmplifier() >= 1) {
            max += 2;   // Regeneration II or higher
        }
        if (target.getAbsorptionAmount() > 4.0F) {
            max += 1;
        }
        if (target.isUsingItem() && !target.isBlocking()) {
            max += 2;   // drawing/eating
        }
        // The result is at least 1 and, with any attackers, never more than their number.
        return Math.min(Math.max(1, max), Math.max(1, attackers));
    }

    /** Drop slots of mobs that stopped looking up their bearing. */
    public static synchronized void sweep(MinecraftServer server) {
        // Staleness uses overworld time, while lastSeen stores the mob's own level time.
        long now = server.overworld().getGameTime();
        RINGS.values().forEach(ring -> ring.lastSeen.entrySet().removeIf(entry -> {
            if (now - entry.getValue() > STALE_TICKS) {
                ring.bearings.remove(entry.getKey());
                ring.dashTokens.remove(entry.getKey());
                return true;
            }
            return false;
        }));
        // Rings with no bearings left are dropped entirely.
        RINGS.values().removeIf(ring -> ring.bearings.isEmpty());
    }

    /** Is the player looking toward the mob (view/direction dot product above the threshold)? */
    public static boolean isFacing(Player player, Mob mob, double threshold) {
        // The threshold is a cosine: 0.9 is about 26° off the view line, 0.6 about 53°.
        Vec3 toMob = mob.getEyePosition().subtract(player.getEyePosition()).normalize();
        return player.getViewVector(1.0F).dot(toMob) > threshold;
    }

    /** Is the player using a bow, crossbow or trident while looking straight at the mob? */
    public static boolean isDrawingAt(Player player, Mob mob) {
        if (!player.isUsingItem()) {
            return false;
        }
        Item used = player.getUseItem().getItem();
        boolean ranged = used instanceof BowItem || used instanceof CrossbowItem || used instanceof TridentItem;
        return ranged && isFacing(player, mob, 0.9);
    }

    /** Every mob in the target's ring currently holds a dash token. */
    public static boolean everyoneCommitted(ServerPlayer target) {
        Ring ring = RINGS.get(target.getUUID());
        // False for an unknown or empty ring.
        return ring != null && !ring.bearings.isEmpty() && ring.dashTokens.size() >= ring.bearings.size();
    }
}
