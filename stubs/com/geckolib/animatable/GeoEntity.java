// Stand-in for GeckoLib's GeoEntity: an animated entity that can trigger its named animations.
package com.geckolib.animatable;

public interface GeoEntity extends GeoAnimatable {
    /** Plays the controller's triggerable animation of that name; a null controller name searches them all. */
    default void triggerAnim(String controllerName, String animName) {
        // This stub always triggers directly, on either side, unlike GeckoLib, which sends a
        // trigger made on the server to tracking clients as a packet.
        getAnimatableInstanceCache().triggerAnim(controllerName, animName);
    }
}
