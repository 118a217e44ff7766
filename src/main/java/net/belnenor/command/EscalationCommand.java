/*
 * Registers the command tree that StrategicCommand.node() builds on the Brigadier dispatcher it is
 * given.
 */
package net.belnenor.command;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;

/** Registers the mod's commands. */
public final class EscalationCommand {

    private EscalationCommand() {}

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(StrategicCommand.node());
    }
}
