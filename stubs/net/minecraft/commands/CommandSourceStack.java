// Stand-in for Minecraft's CommandSourceStack: the player a command runs for, who gets its feedback.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
    private final ServerPlayer player;

    private CommandSourceStack(ServerPlayer player) {
        this.player = player;
    }

    /** The source of a command typed by this player. */
    public static CommandSourceStack forPlayer(ServerPlayer player) {
        return new CommandSourceStack(player);
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        // Never throws here, unlike Minecraft's, which throws when the source is not a player.
        return player;
    }

    public MinecraftServer getServer() {
        return player.level().getServer();
    }

    /** Sends the message to the player as a system chat line. */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        // broadcastToAdmins is ignored here.
        player.sendSystemMessage(message.get());
    }
}
