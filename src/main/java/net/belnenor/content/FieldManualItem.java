/*
 * Opens the field manual for a player who right-clicks with it. On the server, this sends the
 * player's client a FieldManualOpenPayload carrying 1 and grants two advancements in order. On the
 * client, the method only reports success.
 */
package net.belnenor.content;

import net.belnenor.network.FieldManualOpenPayload;
import net.belnenor.strategic.gameplay.StrategicHooks;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

public final class FieldManualItem extends StrategicItem {
    public FieldManualItem(Item.Properties properties, String tooltipKey) { super(properties, tooltipKey); }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // The client returns success at once so the hand animation plays, and leaves sending and
        // awarding to the server.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        // The method passes for a player that is not a ServerPlayer, or when the stack in the
        // given hand is not this item.
        if (!(player instanceof ServerPlayer serverPlayer) || !serverPlayer.getItemInHand(hand).is(this)) {
            return InteractionResult.PASS;
        }
        PacketDistributor.sendToPlayer(serverPlayer, new FieldManualOpenPayload(1));
        StrategicHooks.awardAdvancement(serverPlayer, "root");
        StrategicHooks.awardAdvancement(serverPlayer, "read_field_manual");
        return InteractionResult.SUCCESS_SERVER;
    }
}
