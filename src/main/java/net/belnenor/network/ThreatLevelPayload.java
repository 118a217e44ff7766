/*
 * Sends a player's threat level as one float from server to client; the codec maps that float
 * directly to and from the record.
 */
package net.belnenor.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Server -> client: the player's current threat level target. */
public record ThreatLevelPayload(float tl) implements CustomPacketPayload {
    public static final Type<ThreatLevelPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("escalation", "threat_level"));
    /**
     * FLOAT.map wraps the plain float codec, so the body is one four-byte float with no range
     * check.
     */
    public static final StreamCodec<ByteBuf, ThreatLevelPayload> STREAM_CODEC =
            ByteBufCodecs.FLOAT.map(ThreatLevelPayload::new, ThreatLevelPayload::tl);
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
