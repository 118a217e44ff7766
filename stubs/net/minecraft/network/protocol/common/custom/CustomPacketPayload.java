// Stand-in for Minecraft's CustomPacketPayload: a mod payload naming its type.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.Identifier;

public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    /** The channel id a payload is registered and sent under. */
    record Type<T extends CustomPacketPayload>(Identifier id) {
    }
}
