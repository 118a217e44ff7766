/*
 * Shared normalisation helpers used by the strategic records' codecs and constructors. They
 * provide enum codecs keyed by stable string ids, plus functions that clamp numbers and trim or
 * bound text and collections, so decoded and hand-built values land in fixed ranges.
 */
package net.belnenor.strategic;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class StrategicCodecs {
    static final String OVERWORLD = "minecraft:overworld";
    static final int MAX_RESOURCE = 10_000;

    private StrategicCodecs() {}

    interface StableId {
        String id();
    }

    /**
     * Builds the id lookup once. Decoding never fails on an unknown string but returns fallback,
     * and encoding writes the constant's id. If two constants share an id, the later one wins.
     */
    static <E extends Enum<E> & StableId> Codec<E> stableEnum(E fallback, E[] values) {
        Map<String, E> byId = new LinkedHashMap<>();
        for (E value : values) byId.put(value.id(), value);
        return Codec.STRING.xmap(id -> byId.getOrDefault(id, fallback), StableId::id);
    }

    /**
     * Accepts only namespace:path ids after trimming and lowercasing. For example, "
     * Minecraft:The_Nether " becomes minecraft:the_nether, while a value without a colon falls
     * back to OVERWORLD.
     */
    static String resourceId(String value) {
        if (value == null) return OVERWORLD;
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        return normalized.matches("[a-z0-9_.-]+:[a-z0-9/._-]+") ? normalized : OVERWORLD;
    }

    static String text(String value, int maximum, String fallback) {
        if (value == null || value.isBlank()) return fallback;
        String clean = value.strip();
        // Length is measured in chars of the stripped string, not of the raw input.
        return clean.length() <= maximum ? clean : clean.substring(0, maximum);
    }

    static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    static long nonNegative(long value) {
        return Math.max(0L, value);
    }

    /**
     * NaN and infinite values, positive infinity included, return minimum.
     */
    static double clamp(double value, double minimum, double maximum) {
        if (!Double.isFinite(value)) return minimum;
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Nulls are skipped and do not count toward maximum; the first maximum items in iteration
     * order are kept.
     */
    static <T> List<T> boundedList(Collection<T> source, int maximum) {
        if (source == null || source.isEmpty()) return List.of();
        ArrayList<T> out = new ArrayList<>(Math.min(maximum, source.size()));
        for (T value : source) {
            if (value == null) continue;
            out.add(value);
            if (out.size() >= maximum) break;
        }
        return List.copyOf(out);
    }

    /**
     * Duplicates collapse before counting, so the limit applies to distinct values. Set.copyOf
     * does not keep insertion order.
     */
    static <T> Set<T> boundedSet(Collection<T> source, int maximum) {
        if (source == null || source.isEmpty()) return Set.of();
        LinkedHashSet<T> out = new LinkedHashSet<>();
        for (T value : source) {
            if (value == null) continue;
            out.add(value);
            if (out.size() >= maximum) break;
        }
        return Set.copyOf(out);
    }

    /**
     * Entries are sorted by key string before truncation, so when over the limit the entries with
     * the lowest key strings survive, whatever the source map's order.
     */
    static <K, V> Map<K, V> boundedMap(Map<K, V> source, int maximum) {
        if (source == null || source.isEmpty()) return Map.of();
        List<Map.Entry<K, V>> entries = new ArrayList<>(source.entrySet());
        entries.removeIf(entry -> entry.getKey() == null || entry.getValue() == null);
        entries.sort(Comparator.comparing(entry -> entry.getKey().toString()));
        LinkedHashMap<K, V> out = new LinkedHashMap<>();
        for (Map.Entry<K, V> entry : entries) {
            out.put(entry.getKey(), entry.getValue());
            if (out.size() >= maximum) break;
        }
        return Map.copyOf(out);
    }
}
