// Stand-in for GeckoLib's AnimationTest: what a controller's state handler sees and sets.
package com.geckolib.animation;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animation.object.PlayState;

import net.minecraft.world.entity.Entity;

public final class AnimationTest<T extends GeoAnimatable> {
    private final T animatable;
    private RawAnimation animation;

    AnimationTest(T animatable) {
        this.animatable = animatable;
    }

    /** True while an animated entity moves sideways. */
    public boolean isMoving() {
        return animatable instanceof Entity entity && entity.getDeltaMovement().horizontalDistanceSqr() > 1.0E-6;
    }

    public PlayState setAndContinue(RawAnimation animation) {
        this.animation = animation;
        return PlayState.CONTINUE;
    }

    RawAnimation animation() {
        return animation;
    }
}
