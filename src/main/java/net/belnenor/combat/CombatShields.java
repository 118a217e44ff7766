package net.belnenor.combat;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.phys.Vec3;

/**
 * Shield blocking for mobs: a raised shield stops hits from the front, vanguards counter-attack
 * after a block, and axe hits can disable the shield for a while.
 */
public final class CombatShields {
    private CombatShields() {}

    private static final long DISABLE_TICKS = 200L;    // 10 s
    private static final float AXE_DISABLE_CHANCE = 0.35F;
    /**
     * Keyed by mob UUID; the value is the game time at which the guard returns.
     */
    private static final Map<UUID, Long> DISABLED = new HashMap<>();   // shield-disabled until (gametime)

    public static void resetTransient() {
        DISABLED.clear();
    }

    public static void sweep(long gameTime) {
        DISABLED.values().removeIf(until -> gameTime >= until);
    }

    /** False while an axe has this mob's guard disabled. */
    public static boolean canGuard(Mob mob) {
        // A mob with no entry defaults to 0, so it can guard.
        return mob.level().getGameTime() >= DISABLED.getOrDefault(mob.getUUID(), 0L);
    }

    /** Lowers the off-hand shield if the mob holds it up, as a goal that raised it ends. */
    public static void lower(Mob mob) {
        if (mob.isUsingItem() && mob.getUsedItemHand() == InteractionHand.OFF_HAND
                && mob.getUseItem().getItem() instanceof ShieldItem) mob.stopUsingItem();
    }

    /**
     * If the mob is blocking with a usable guard and the attacker is in front of it, plays the
     * block sound and returns true; vanguards then counter-strike, and an axe may disable the
     * shield.  False = not guarding / not facing / guard disabled: the hit lands.
     */
    public static boolean tryBlock(Mob mob, LivingEntity attacker) {
        if (!mob.isBlocking() || !canGuard(mob)) {
            return false;
        }
        Vec3 toAttacker = attacker.position().subtract(mob.position()).normalize();
        // Adding 90 to the yaw gives a facing vector (cos, sin) in x/z. Yaw 0 gives (0, 1), which
        // is +Z.
        double facing = Math.toRadians(mob.getYRot() + 90.0F);
        // Attackers more than about 75.5° (acos 0.25) off the front are not blocked.
        if (toAttacker.x * Math.cos(facing) + toAttacker.z * Math.sin(facing) < 0.25) {
            return false;
        }
        // The cast assumes the server side.
        ServerLevel level = (ServerLevel) mob.level();
        level.playSound(null, mob.getX(), mob.getY(), mob.getZ(),
                SoundEvents.SHIELD_BLOCK.value(), SoundSource.HOSTILE, 1.0F, 0.9F);
        // Vanguard riposte: shove the attacker back, lower the shield and counter-strike at once.
        if (mob.entityTags().contains("escalation.vanguard")) {
            Vec3 away = attacker.position().subtract(mob.position()).normalize();
            attacker.push(away.x * 0.6, 0.25, away.z * 0.6);
            // hurtMarked makes the push reach the client as a velocity update.
            attacker.hurtMarked = true;
            mob.stopUsingItem();
            Strikes.strike(level, mob, attacker);
        }
        // The axe roll is independent of the vanguard riposte, and the hit counts as blocked
        // either way.
        if (attacker.getMainHandItem().getItem() instanceof AxeItem && mob.getRandom().nextFloat() < AXE_DISABLE_CHANCE) {
            DISABLED.put(mob.getUUID(), level.getGameTime() + DISABLE_TICKS);
            mob.stopUsingItem();                         // the shield drops for the disable period
            level.playSound(null, mob.getX(), mob.getY(), mob.getZ(),
                    SoundEvents.SHIELD_BREAK.value(), SoundSource.HOSTILE, 0.9F, 1.1F);
        }
        return true;
    }
}
