// Stand-in for GeckoLib's AnimatableInstanceCache: an animatable's controllers and what they play.
package com.geckolib.animatable.instance;

import java.util.LinkedHashMap;
import java.util.Map;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;

public class AnimatableInstanceCache {
    private final GeoAnimatable animatable;
    private AnimatableManager manager;

    public AnimatableInstanceCache(GeoAnimatable animatable) {
        this.animatable = animatable;
    }

    /** The controllers are registered on first use, after the animatable is fully built. */
    public AnimatableManager getManager() {
        if (manager == null) manager = new AnimatableManager(animatable);
        return manager;
    }

    /**
     * Triggers the animation if the controller has a triggerable animation of that name; with no
     * controller name, the first controller that has one plays it.
     */
    public void triggerAnim(String controllerName, String animName) {
        if (controllerName == null) {
            for (AnimationController<?> controller : getManager().getAnimationControllers().values()) {
                if (controller.tryTriggerAnimation(animName)) return;
            }
            return;
        }
        AnimationController<?> controller = getManager().getAnimationControllers().get(controllerName);
        if (controller != null) controller.tryTriggerAnimation(animName);
    }

    /**
     * Per controller, what it plays now: the last triggered animation, else the animation its
     * state handler picks ("-" when it stops).
     */
    public Map<String, String> currentAnimations() {
        Map<String, String> current = new LinkedHashMap<>();
        getManager().getAnimationControllers().forEach((name, controller) ->
                current.put(name, controller.currentAnimation(animatable)));
        return current;
    }
}
