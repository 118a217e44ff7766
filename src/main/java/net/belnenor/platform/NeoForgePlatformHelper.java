/*
 * Answers the platform questions by delegating to NeoForge. Mod presence comes from the mod list
 * and development mode from the loading environment. The griefing checks come from NeoForge's
 * event hooks, whose listeners can overrule the vanilla answer.
 */
package net.belnenor.platform;

import net.belnenor.platform.services.IPlatformHelper;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.event.EventHooks;

/** The NeoForge side of the loader seam; the answers come from NeoForge's own checks. */
public class NeoForgePlatformHelper implements IPlatformHelper {

    @Override
    public String getPlatformName() {
        return "NeoForge";
    }

    @Override
    public boolean isModLoaded(String modId) {
        return ModList.get().isLoaded(modId);
    }

    @Override
    public boolean isDevelopmentEnvironment() {
        // Any run that is not a production build counts as development.
        return !FMLEnvironment.isProduction();
    }

    @Override
    public boolean canEntityGrief(ServerLevel level, Entity entity) {
        return EventHooks.canEntityGrief(level, entity);
    }

    @Override
    public boolean canEntityDestroy(ServerLevel level, BlockPos pos, LivingEntity entity) {
        return EventHooks.canEntityDestroy(level, pos, entity);
    }
}
