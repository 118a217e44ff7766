/*
 * Carries one war-table snapshot from server to client: whether to open the screen, the table
 * position, a detailed-HUD flag, a title, a badge, up to 12 status lines and the action bitmask
 * built by StrategicNetwork.
 */
package net.belnenor.network;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.Objects;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Authoritative strategic-state projection for the war-table interface. */
public record StrategicSnapshotPayload(
        boolean openScreen,
        long tablePosition,
        boolean detailedHud,
        String title,
        String badge,
        List<String> lines,
        int actions)
        implements CustomPacketPayload {
    public static final Type<StrategicSnapshotPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("escalation", "strategic_snapshot"));

    private static final StreamCodec<ByteBuf, String> SHORT_TEXT =
            ByteBufCodecs.stringUtf8(192);
    /**
     * The codecs cap lists at 12 entries and each string at 192 characters.
     */
    private static final StreamCodec<ByteBuf, List<String>> LINES =
            SHORT_TEXT.apply(ByteBufCodecs.list(12));
    public static final StreamCodec<ByteBuf, StrategicSnapshotPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.BOOL, StrategicSnapshotPayload::openScreen,
                    ByteBufCodecs.LONG, StrategicSnapshotPayload::tablePosition,
                    ByteBufCodecs.BOOL, StrategicSnapshotPayload::detailedHud,
                    SHORT_TEXT, StrategicSnapshotPayload::title,
                    SHORT_TEXT, StrategicSnapshotPayload::badge,
                    LINES, StrategicSnapshotPayload::lines,
                    ByteBufCodecs.VAR_INT, StrategicSnapshotPayload::actions,
                    StrategicSnapshotPayload::new);

    /**
     * The constructor runs both when a snapshot is built and when one is decoded. Nulls become
     * empty, title and badge are cut to 96 characters, and lines are cut to 192 characters each
     * and 12 in total, keeping every field within the codec caps.
     */
    public StrategicSnapshotPayload {
        title = clean(title, 96);
        badge = clean(badge, 96);
        lines = lines == null ? List.of() : lines.stream().filter(Objects::nonNull)
                .map(line -> clean(line, 192)).limit(12).toList();
    }

    private static String clean(String value, int maximum) {
        if (value == null) {
            return "";
        }
        // Line breaks become spaces so each value stays on one line. Trimming happens before the
        // cut, so "  abc  " with a maximum of 2 yields "ab".
        String normalized = value.replace('\n', ' ').replace('\r', ' ').trim();
        return normalized.length() <= maximum ? normalized : normalized.substring(0, maximum);
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
