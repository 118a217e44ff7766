package net.belnenor.behavior;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Line-of-sight test: a mob is "seen" when it lies within 70° of the watcher's view axis and the
 * watcher has an unobstructed line of sight to it. Behind a wall is never "seen", however close.
 */
public final class Stealth {

    private Stealth() {}

    /** Cosine of a 70° half-angle off the watcher's view axis. */
    private static final double COS_FOV = Math.cos(Math.toRadians(70.0));

    public static boolean isSeenBy(Mob mob, LivingEntity watcher) {
        Vec3 look = watcher.getViewVector(1.0F);
        Vec3 toMob = mob.getEyePosition().subtract(watcher.getEyePosition());
        double dist = toMob.length();
        // Eyes effectively coincide: treated as seen, and this avoids dividing by zero below.
        if (dist < 1.0E-3) return true;
        // Uses <=, so a mob at exactly 70° is not seen.
        if (look.dot(toMob.scale(1.0 / dist)) <= COS_FOV) return false; // outside the view cone
        return watcher.hasLineOfSight(mob); // inside it: a wall in between still hides the mob
    }
}
