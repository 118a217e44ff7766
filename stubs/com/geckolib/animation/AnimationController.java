// Stand-in for GeckoLib's AnimationController: a named animation channel with a state handler and triggerable animations.
package com.geckolib.animation;

import java.util.LinkedHashMap;
import java.util.Map;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animation.object.PlayState;

public class AnimationController<T extends GeoAnimatable> {
    private final String name;
    /**
     * Never read in this stub; GeckoLib blends between animations over this many ticks.
     */
    private final int transitionTicks;
    private final AnimationStateHandler<T> handler;
    private final Map<String, RawAnimation> triggerables = new LinkedHashMap<>();
    private String triggered;

    public AnimationController(String name, int transitionTicks, AnimationStateHandler<T> handler) {
        this.name = name;
        this.transitionTicks = transitionTicks;
        this.handler = handler;
    }

    public String getName() {
        return name;
    }

    public AnimationController<T> triggerableAnim(String name, RawAnimation animation) {
        triggerables.put(name, animation);
        return this;
    }

    /** Only a registered triggerable animation plays; true when it was found. */
    public boolean tryTriggerAnimation(String animName) {
        if (!triggerables.containsKey(animName)) return false;
        // Never cleared in this stub; GeckoLib drops a triggered animation once it finishes
        // playing.
        triggered = animName;
        return true;
    }

    /** The triggered animation, else what the state handler picks now ("-" when it stops). */
    @SuppressWarnings("unchecked")
    public String currentAnimation(GeoAnimatable animatable) {
        if (triggered != null) return triggered + ": " + triggerables.get(triggered);
        AnimationTest<T> test = new AnimationTest<>((T) animatable);
        return handler.handle(test) == PlayState.CONTINUE && test.animation() != null ? test.animation().toString() : "-";
    }

    @FunctionalInterface
    public interface AnimationStateHandler<T extends GeoAnimatable> {
        PlayState handle(AnimationTest<T> test);
    }
}
