// Stand-in for Minecraft's DeltaTracker: the frame timing handed to HUD layers.
package net.minecraft.client;

public interface DeltaTracker {
    /** A frame that falls exactly on a tick. */
    DeltaTracker ONE = runsNormally -> 1.0F;

    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
