package net.belnenor.behavior;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/**
 * Runtime state for the titan, shared across its goals. Keyed by mob UUID; cleared wholesale by
 * {@link #resetTransient()}.
 */
public final class TitanState {
    public static final String TAG = "escalation.colossus";
    public static final String TAG_ENRAGE_1 = "escalation.enrage1";
    public static final String TAG_ENRAGE_2 = "escalation.enrage2";
    public static final String TAG_PLATED = "escalation.plated";
    public static final String TAG_SLEEPING = "escalation.sleeping";
    public static final String TAG_FRUSTRATED = "escalation.frustrated";

    /**
     * Private static maps, so entries are shared by every titan in the JVM, last until removed or
     * resetTransient(), and nothing here writes them with the entity.
     */
    private static final Map<UUID, Integer> STAGGER = new HashMap<>();
    private static final Map<UUID, Integer> RECOVER = new HashMap<>();
    private static final Map<UUID, Float> STAGGER_ACCUM = new HashMap<>();
    private static final Map<UUID, Float> RANGED_HATE = new HashMap<>();
    private static final Map<UUID, Long> LAST_DAMAGE_DEALT = new HashMap<>();

    private TitanState() {
    }

    public static boolean isTitan(Mob mob) {
        return mob.entityTags().contains(TAG);
    }

    /** 1 = above 75% health .. 4 = at or below 25%. */
    public static int stage(Mob titan) {
        // Boundaries fall to the lower stage: 75/100 gives 0.75, which is stage 2. A NaN ratio
        // fails every test and yields stage 4.
        float f = titan.getHealth() / titan.getMaxHealth();
        if (f > 0.75F) {
            return 1;
        }
        if (f > 0.5F) {
            return 2;
        }
        if (f > 0.25F) {
            return 3;
        }
        return 4;
    }

    /** Multiplier applied to ability cooldowns: higher stage = faster abilities. */
    public static double cooldownScale(Mob titan) {
        // Thunder is checked first, so the daylight slowdown never applies in a storm. Stage 3 in
        // thunder gives 0.75 * 0.8 = 0.6; stage 1 in daylight gives 1.35 * 1.2 = 1.62.
        double scale = switch (stage(titan)) {
            case 1 -> 1.35;
            case 2 -> 1.0;
            case 3 -> 0.75;
            default -> 0.5;
        };
        if (titan.level().isThundering()) {
            scale *= 0.8;
        } else if (titan.level().isBrightOutside()) {
            scale *= 1.2;
        }
        return scale;
    }

    /** Looks at the target and turns the body toward it at a capped rate. */
    public static void face(Mob titan, LivingEntity target) {
        titan.getLookControl().setLookAt(target, 30.0F, 30.0F);
        double dx = target.getX() - titan.getX();
        double dz = target.getZ() - titan.getZ();
        // Within 2.5 blocks only the head tracks; the body is left as is.
        if (dx * dx + dz * dz < 6.25) {
            return;
        }
        // atan2 measures from +X, and the 90-degree shift gives yaw with 0 facing +Z. A target due
        // +Z gives atan2(1, 0) = 90, minus 90, so 0.
        float target_yaw = Mth.wrapDegrees((float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0));
        // A 4-degree dead zone keeps the body from twitching around a target that is nearly
        // straight ahead.
        if (Math.abs(Mth.degreesDifference(titan.getYRot(), target_yaw)) < 4.0F) {
            return;
        }
        // Turns at most 8 degrees per call, so a full about-face takes 23 calls.
        float yaw = Mth.approachDegrees(titan.getYRot(), target_yaw, 8.0F);
        titan.setYRot(yaw);
        titan.setYBodyRot(yaw);
    }

    /** Ticks left in each titan's core-exposed window. */
    private static final Map<UUID, Integer> CORE_EXPOSED = new HashMap<>();

    public static void resetTransient() {
        STAGGER.clear();
        RECOVER.clear();
        STAGGER_ACCUM.clear();
        RANGED_HATE.clear();
        LAST_DAMAGE_DEALT.clear();
        CORE_EXPOSED.clear();
    }

    public static void exposeCore(Mob titan, int ticks) {
        // Overwrites any open window. A value of 0 or less reads as closed, but the next tickCore
        // still reports a close.
        CORE_EXPOSED.put(titan.getUUID(), ticks);
    }

    public static boolean isCoreExposed(Mob titan) {
        return CORE_EXPOSED.getOrDefault(titan.getUUID(), 0) > 0;
    }

    /** Counts the core window down; true on the tick one was open and just closed. */
    public static boolean tickCore(Mob titan) {
        Integer left = CORE_EXPOSED.get(titan.getUUID());
        if (left == null) {
            return false;
        }
        if (left <= 1) {
            CORE_EXPOSED.remove(titan.getUUID());
            return true;
        }
        CORE_EXPOSED.put(titan.getUUID(), left - 1);
        return false;
    }

    public static void stagger(Mob titan, int ticks) {
        // Keeping the larger value means a short stagger never cuts a longer one short.
        STAGGER.merge(titan.getUUID(), ticks, Math::max);
    }

    public static boolean isStaggered(Mob titan) {
        return STAGGER.getOrDefault(titan.getUUID(), 0) > 0;
    }

    public static void tickStagger(Mob titan) {
        // Returning null removes the entry, so stagger(60) reads as staggered for 60 calls.
        STAGGER.computeIfPresent(titan.getUUID(), (k, v) -> v > 1 ? v - 1 : null);
    }

    /** Starts a recovery window of the given number of ticks. */
    public static void setRecover(Mob titan, int ticks) {
        RECOVER.put(titan.getUUID(), ticks);
    }

    public static boolean isRecovering(Mob titan) {
        return RECOVER.getOrDefault(titan.getUUID(), 0) > 0;
    }

    public static void tickRecover(Mob titan) {
        RECOVER.computeIfPresent(titan.getUUID(), (k, v) -> v > 1 ? v - 1 : null);
    }

    /** Sums damage taken; once the total reaches 25 it resets and the titan staggers. */
    public static boolean accumulateStagger(Mob titan, float damage) {
        // Damage past 25 is dropped, not carried over: 20 then 8 makes 28, the titan staggers, and
        // the count restarts from 0.
        float total = STAGGER_ACCUM.merge(titan.getUUID(), damage, Float::sum);
        if (total >= 25.0F) {
            STAGGER_ACCUM.remove(titan.getUUID());
            stagger(titan, 60); // 3s guard-break
            return true;
        }
        return false;
    }

    /** Adds to the running total of ranged damage and returns the new total. */
    public static float addRangedHate(Mob titan, float damage) {
        return RANGED_HATE.merge(titan.getUUID(), damage, Float::sum);
    }

    public static void clearRangedHate(Mob titan) {
        RANGED_HATE.remove(titan.getUUID());
    }

    /** Records the current game time as the titan's last successful hit. */
    public static void noteDamageDealt(Mob titan) {
        LAST_DAMAGE_DEALT.put(titan.getUUID(), titan.level().getGameTime());
    }

    /** True once the titan has gone more than 1200 ticks without dealing damage. */
    public static boolean isFrustrated(Mob titan) {
        // The first query starts the clock, so a titan that has never hit anyone only becomes
        // frustrated 1200 ticks (60 s at 20 ticks/s) after that query.
        long last = LAST_DAMAGE_DEALT.computeIfAbsent(titan.getUUID(), k -> titan.level().getGameTime());
        return titan.level().getGameTime() - last > 1_200L;
    }

    /** Restarts the frustration clock and drops the frustrated tag. */
    public static void clearFrustration(Mob titan) {
        LAST_DAMAGE_DEALT.put(titan.getUUID(), titan.level().getGameTime());
        titan.removeTag(TAG_FRUSTRATED);
    }

    public static boolean isSleeping(Mob titan) {
        return titan.entityTags().contains(TAG_SLEEPING);
    }

    public static void wake(Mob titan) {
        // The guard makes the growl play only when the titan actually wakes.
        if (titan.entityTags().contains(TAG_SLEEPING)) {
            titan.removeTag(TAG_SLEEPING);
            titan.level().playSound(null, titan.getX(), titan.getY(), titan.getZ(), SoundEvents.ENDER_DRAGON_GROWL, SoundSource.HOSTILE, 4F, 0.3F);
        }
    }

}
