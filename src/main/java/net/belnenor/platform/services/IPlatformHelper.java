package net.belnenor.platform.services;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Platform-agnostic interface for platform-specific functionality.
 */
public interface IPlatformHelper {
    /**
     * Gets the platform name.
     *
     * @return The name of the current platform
     */
    String getPlatformName();

    /**
     * Checks if a mod with the given ID is loaded.
     *
     * @param modId The mod ID
     * @return True if the mod is loaded, false otherwise
     */
    boolean isModLoaded(String modId);

    /**
     * Check if the game is running in a development environment.
     *
     * @return True if this is a development environment
     */
    boolean isDevelopmentEnvironment();

    /**
     * Checks if a given entity may grief blocks in a given level.
     */
    boolean canEntityGrief(ServerLevel level, Entity entity);

    /**
     * Checks if a given entity may destroy the block at one specific
     * position.
     */
    boolean canEntityDestroy(ServerLevel level, BlockPos pos, LivingEntity entity);

    /**
     * Get the name of the environment.
     *
     * @return "production" or "development"
     */
    default String getEnvironmentName() {
        // Derived only from isDevelopmentEnvironment(), so implementations get it without
        // overriding anything. These two strings are the only values it can return.
        return isDevelopmentEnvironment() ? "development" : "production";
    }
}
