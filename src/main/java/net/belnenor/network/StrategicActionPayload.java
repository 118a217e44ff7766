/*
 * Carries a war-table command name and the table's packed block position from client to server,
 * where StrategicNetwork.handleAction dispatches on the name.
 */
package net.belnenor.network;

import io.netty.buffer.ByteBuf;

import java.util.Locale;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Player command emitted by the war-table GUI. */
public record StrategicActionPayload(String action, long tablePosition) implements CustomPacketPayload {
    public static final Type<StrategicActionPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("escalation", "strategic_action"));
    public static final StreamCodec<ByteBuf, StrategicActionPayload> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.stringUtf8(32), StrategicActionPayload::action,
                    ByteBufCodecs.LONG, StrategicActionPayload::tablePosition,
                    StrategicActionPayload::new);

    public StrategicActionPayload {
        // Normalises before dispatch: null becomes refresh, and " Claim_Counterwar " becomes
        // claim_counterwar. ROOT locale keeps lowercasing independent of the system language.
        action = action == null ? "refresh" : action.trim().toLowerCase(Locale.ROOT);
        // Over-long names become invalid, which the handler's switch answers with INVALID_ACTION.
        if (action.length() > 32) action = "invalid";
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
