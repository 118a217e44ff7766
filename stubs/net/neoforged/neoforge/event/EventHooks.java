// Stand-in for NeoForge's EventHooks: the griefing checks the mod asks for.
package net.neoforged.neoforge.event;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.gamerules.GameRules;

public class EventHooks {
    private EventHooks() {}

    /** Players may always grief; any other entity only while the mobGriefing rule is on. */
    public static boolean canEntityGrief(ServerLevel level, Entity entity) {
        // Posts no event, unlike NeoForge, where EntityMobGriefingEvent listeners can change the
        // answer.
        return entity instanceof Player || Boolean.TRUE.equals(level.getGameRules().get(GameRules.MOB_GRIEFING));
    }

    /** The entity may grief (see canEntityGrief) at a loaded position; air counts as destroyable too. */
    public static boolean canEntityDestroy(ServerLevel level, BlockPos pos, LivingEntity entity) {
        return canEntityGrief(level, entity) && level.isLoaded(pos);
    }
}
