package net.belnenor.behavior;

import net.minecraft.world.entity.Mob;

/**
 * A mob that can play named one-shot animations.
 */
public interface TitanAnimated {

    /** Play the animation registered under {@code name}. */
    void playTitanAnim(String name);

    /** Plays the named animation on {@code mob} if it supports titan animations; otherwise does nothing. */
    static void trigger(Mob mob, String name) {
        // Mobs without titan animations are skipped, so callers can pass any mob.
        if (mob instanceof TitanAnimated animated) {
            animated.playTitanAnim(name);
        }
    }
}
