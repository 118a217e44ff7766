/*
 * Sends one edition number from server to client to open the field manual; it is encoded as a
 * variable-length int and registered as a clientbound payload in StrategicNetwork.
 */
package net.belnenor.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Server-owned answer to the field-manual use interaction. */
public record FieldManualOpenPayload(int edition) implements CustomPacketPayload {
    public static final Type<FieldManualOpenPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("escalation", "open_field_manual"));
    public static final StreamCodec<ByteBuf, FieldManualOpenPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, FieldManualOpenPayload::edition, FieldManualOpenPayload::new);
    public FieldManualOpenPayload {
        // The constructor runs for both the sent record and the decoded copy, clamping edition to
        // 0..1000, so 5000 becomes 1000 and -3 becomes 0.
        edition = Math.max(0, Math.min(1000, edition));
    }
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
