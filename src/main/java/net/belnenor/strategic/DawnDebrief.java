/*
 * Records one coalition's debrief for a given day, optionally tied to an operation. It holds a
 * title key, up to 12 detail keys, up to 24 named integer metrics and the operation outcome. The
 * compact constructor bounds and defaults every field, and the codec decodes through it, so loaded
 * debriefs obey the same limits.
 */
package net.belnenor.strategic;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;

public record DawnDebrief(
        UUID id,
        UUID coalitionId,
        Optional<UUID> operationId,
        long day,
        String titleKey,
        List<String> detailKeys,
        Map<String, Integer> metrics,
        WarOperation.Outcome outcome
) {
    public static final int MAX_DETAILS = 12;
    public static final int MAX_METRICS = 24;

    public DawnDebrief {
        id = id == null ? new UUID(0L, 0L) : id;
        // A missing coalition id falls back to the debrief's own id.
        coalitionId = coalitionId == null ? id : coalitionId;
        operationId = operationId == null ? Optional.empty() : operationId;
        day = StrategicCodecs.nonNegative(day);
        titleKey = StrategicCodecs.text(titleKey, 128, "message.escalation.debrief");
        detailKeys = StrategicCodecs.boundedList(detailKeys, MAX_DETAILS).stream()
                .map(key -> StrategicCodecs.text(key, 128, "message.escalation.debrief.detail"))
                .toList();
        LinkedHashMap<String, Integer> cleanMetrics = new LinkedHashMap<>();
        if (metrics != null) {
            // Null keys are dropped and the rest sorted by key before the first 24 are kept, so
            // the survivors do not depend on input order. Null values count as 0, and values are
            // clamped to ±1,000,000, so 2,500,000 is stored as 1,000,000.
            metrics.entrySet().stream()
                    .filter(entry -> entry.getKey() != null)
                    .sorted(Map.Entry.comparingByKey())
                    .limit(MAX_METRICS)
                    .forEach(entry -> cleanMetrics.put(
                            StrategicCodecs.text(entry.getKey(), 64, "metric"),
                            StrategicCodecs.clamp(entry.getValue() == null ? 0 : entry.getValue(), -1_000_000, 1_000_000)));
        }
        // This is an unmodifiable copy whose iteration order is unspecified, not the sorted order.
        metrics = Map.copyOf(cleanMetrics);
        // PENDING matches the codec's default for a missing outcome.
        if (outcome == null) {
            outcome = WarOperation.Outcome.PENDING;
        }
    }

    public static Codec<DawnDebrief> codec() {
        return CodecHolder.CODEC;
    }

    private static final class CodecHolder {
        /**
         * id and coalition are required; everything else has a default.
         */
        private static final Codec<DawnDebrief> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                UUIDUtil.STRING_CODEC.fieldOf("id").forGetter(DawnDebrief::id),
                UUIDUtil.STRING_CODEC.fieldOf("coalition").forGetter(DawnDebrief::coalitionId),
                UUIDUtil.STRING_CODEC.optionalFieldOf("operation").forGetter(DawnDebrief::operationId),
                Codec.LONG.optionalFieldOf("day", 0L).forGetter(DawnDebrief::day),
                Codec.STRING.optionalFieldOf("title_key", "message.escalation.debrief").forGetter(DawnDebrief::titleKey),
                Codec.STRING.listOf().optionalFieldOf("detail_keys", List.of()).forGetter(DawnDebrief::detailKeys),
                Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("metrics", Map.of()).forGetter(DawnDebrief::metrics),
                WarOperation.Outcome.codec().optionalFieldOf("outcome", WarOperation.Outcome.PENDING).forGetter(DawnDebrief::outcome))
                .apply(instance, DawnDebrief::new));
    }
}
