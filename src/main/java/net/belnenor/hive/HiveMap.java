package net.belnenor.hive;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Per-player hive-mind map: the long-form intel of how the base looks.
 *
 * <p>The player's hostiles observe the player's base: walls, doors, torches,
 * chests, farmland, water, and recorded traps. Those observations are raw facts
 * about the terrain. They are probabilistic: the longer ago a spot was
 * observed, the less reliable it has become.
 *
 * <p>This map is persistent world intel stored as SavedData.
 */
public final class HiveMap extends SavedData {
    /** Canonical dimension id used by rows older than the dimension-aware map. */
    public static final String OVERWORLD_DIMENSION = "minecraft:overworld";

    /**
     * Confidence is e^(-age / 120000). A row 120000 ticks old scores e^-1 ≈ 0.37, and it drops
     * below byType's 0.2 cutoff once it is about 193,000 ticks old (120000·ln 5).
     */
    private static final double DECAY_TICKS = 120_000.0;

    /** Prevents an unbounded per-player map from turning small observations into SavedData bloat. */
    public static final int MAX_OBSERVATIONS = 1_536;

    /**
     * When a new player arrives at this cap, record evicts the player whose newest sighting is
     * oldest. Load and save keep the first 1024 players in UUID order.
     */
    private static final int MAX_TRACKED_PLAYERS = 1_024;

    /** Categories deliberately coarse enough to make the base legible without duplicating Minecraft block state. */
    public enum PoiType {
        WALL("wall"),
        DOOR("door"),
        TORCH("torch"),
        CHEST("chest"),
        WATER("water"),
        FARM("farm"),
        TRAP("trap");

        private static final Codec<PoiType> CODEC = Codec.STRING.xmap(PoiType::fromId, PoiType::id);

        private final String id;

        PoiType(String id) {
            this.id = id;
        }

        public String id() {
            return id;
        }

        /**
         * Null and unrecognized ids fall back to WALL, so a bad saved type loads as a wall instead
         * of failing the whole map. Matching ignores case and surrounding whitespace.
         */
        private static PoiType fromId(String value) {
            if (value == null) return WALL;
            String normalized = value.trim().toLowerCase(Locale.ROOT);
            for (PoiType type : values()) {
                if (type.id.equals(normalized)) return type;
            }
            return WALL;
        }
    }

    /**
     * Cross-dimension identity for one map slot.
     *
     * <p>A raw block position is not enough once more than one dimension is
     * involved: two dimensions can both contain the same coordinate. Rows
     * without the field are legacy overworld rows.</p>
     */
    public record SpatialKey(String dimension, long position) {
        /**
         * This must stay equal to OVERWORLD_DIMENSION, or legacy rows and explicit overworld rows
         * would get different keys.
         */
        private static final String LEGACY_DIMENSION = "minecraft:overworld";
        private static final Pattern DIMENSION_ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9/._-]+");

        /**
         * Normalizing here makes keys that differ only in case or whitespace equal. A null or
         * malformed dimension becomes the overworld, so it shares slots with overworld rows.
         */
        public SpatialKey {
            dimension = normalizeDimension(dimension);
        }

        public static SpatialKey legacy(long position) {
            return new SpatialKey(LEGACY_DIMENSION, position);
        }

        static String normalizeDimension(String value) {
            String id = value == null ? LEGACY_DIMENSION : value.trim().toLowerCase(Locale.ROOT);
            return DIMENSION_ID.matcher(id).matches() ? id : LEGACY_DIMENSION;
        }
    }

    /** One observation: where, what it was, and when it was seen. */
    public record Obs(String dimension, long pos, PoiType type, long seenAt) {
        /**
         * A missing "dimension" field reads as the overworld. Renaming "pos", "seen" or "type"
         * would orphan existing saves.
         */
        static final Codec<Obs> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.optionalFieldOf("dimension", OVERWORLD_DIMENSION).forGetter(Obs::dimension),
                Codec.LONG.fieldOf("pos").forGetter(Obs::pos),
                PoiType.CODEC.fieldOf("type").forGetter(Obs::type),
                Codec.LONG.fieldOf("seen").forGetter(Obs::seenAt)
        ).apply(i, Obs::new));

        /**
         * A null type becomes WALL and a negative timestamp becomes 0, so every stored row has a
         * type and a non-negative seenAt.
         */
        public Obs {
            dimension = SpatialKey.normalizeDimension(dimension);
            type = type == null ? PoiType.WALL : type;
            seenAt = Math.max(0L, seenAt);
        }

        /** Overworld observation without an explicit dimension. */
        public Obs(long pos, PoiType type, long seenAt) {
            this(OVERWORLD_DIMENSION, pos, type, seenAt);
        }

        public SpatialKey key() {
            return new SpatialKey(dimension, pos);
        }

        public BlockPos blockPos() {
            return BlockPos.of(pos);
        }

        /** Exponential decay e^(-age / DECAY_TICKS); future timestamps count as age zero. */
        public double confidence(long now) {
            long age = Math.max(0L, now - seenAt);
            return Math.exp(-age / DECAY_TICKS);
        }
    }

    /** Newest first: the freshest sighting of a given block wins later intake. */
    private static final Comparator<Obs> FRESHEST_FIRST = Comparator
            .comparingLong(Obs::seenAt)
            .reversed()
            .thenComparing(Obs::dimension)
            .thenComparingLong(Obs::pos);

    /**
     * Saved as a map from UUID string to a list of observations. The decode and encode steps below
     * re-apply the size caps.
     */
    private static final Codec<HiveMap> CODEC = Codec.unboundedMap(UUIDUtil.STRING_CODEC, Obs.CODEC.listOf())
            .xmap(HiveMap::decode, HiveMap::encode);

    public static final SavedDataType<HiveMap> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("escalation", "hive_map"),
            HiveMap::new,
            CODEC,
            null
    );

    /**
     * Each inner map's keys equal their value's key(). Paths that would leave an inner map empty
     * drop the player entry instead.
     */
    private final Map<UUID, Map<SpatialKey, Obs>> maps = new HashMap<>();

    /**
     * Players are taken in UUID order before the limit, so the players that survive an oversized
     * save are always the same ones.
     */
    private static HiveMap decode(Map<UUID, List<Obs>> serialized) {
        HiveMap data = new HiveMap();
        serialized.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .limit(MAX_TRACKED_PLAYERS)
                .forEach(entry -> {
                    // The list is copied so that sorting never touches the decoded input.
                    List<Obs> ordered = new ArrayList<>(entry.getValue());
                    ordered.sort(FRESHEST_FIRST);
                    Map<SpatialKey, Obs> perPosition = new HashMap<>();
                    for (Obs observation : ordered) {
                        // Null rows are skipped. Freshest-first ordering plus putIfAbsent keeps
                        // the newest row per key, and stopping at the cap keeps the newest
                        // MAX_OBSERVATIONS keys.
                        if (observation == null) continue;
                        // The first row after freshest-first ordering is the one to retain.
                        perPosition.putIfAbsent(observation.key(), observation);
                        if (perPosition.size() >= MAX_OBSERVATIONS) break;
                    }
                    // A player whose rows were all null is not added, which preserves the
                    // no-empty-map rule.
                    if (!perPosition.isEmpty()) {
                        data.maps.put(entry.getKey(), perPosition);
                    }
                });
        return data;
    }

    /**
     * Rows are written in dimension-then-position order so the serialized list is stable between
     * saves. The limits only guard sizes that record already enforces.
     */
    private static Map<UUID, List<Obs>> encode(HiveMap data) {
        Map<UUID, List<Obs>> out = new HashMap<>();
        data.maps.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .limit(MAX_TRACKED_PLAYERS)
                .forEach(entry -> out.put(entry.getKey(), entry.getValue().values().stream()
                        .sorted(Comparator.comparing(Obs::dimension).thenComparingLong(Obs::pos))
                        .limit(MAX_OBSERVATIONS)
                        .toList()));
        return out;
    }

    /** The server's intel store; repeated calls return the already-loaded SavedData. */
    public static HiveMap get(MinecraftServer server) {
        // The map always lives in the overworld's data storage, whatever dimension the caller is
        // in.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /** Legacy API: equivalent to recording in {@link #OVERWORLD_DIMENSION}. */
    public void record(UUID playerId, BlockPos pos, PoiType type, long now) {
        record(playerId, OVERWORLD_DIMENSION, pos, type, now);
    }

    /**
     * Records one observation in a specific dimension. The newest sighting of the
     * same block replaces the older one for that player. A player's map keeps the
     * newest {@value #MAX_OBSERVATIONS} distinct positions by recency (not
     * confidence), so returning to old ground freshens it instead of evicting
     * newly discovered structures.
     */
    public void record(UUID playerId, String dimension, BlockPos pos, PoiType type, long now) {
        // Null arguments are ignored silently. A null or invalid dimension is filed under the
        // overworld.
        if (playerId == null || pos == null || type == null) return;
        // This runs before computeIfAbsent so that the player being added can never be the one
        // evicted.
        makeRoomForPlayer(playerId);
        Map<SpatialKey, Obs> map = maps.computeIfAbsent(playerId, ignored -> new HashMap<>());
        Obs observation = new Obs(dimension, pos.asLong(), type, now);
        // An existing row at the same key is replaced by call order; seenAt is not compared.
        map.put(observation.key(), observation);
        // Each call adds at most one key, so removing one row restores the cap. If now is older
        // than every stored row, the new row itself is the one removed.
        if (map.size() > MAX_OBSERVATIONS) {
            map.values().stream()
                    .min(Comparator.comparingLong(Obs::seenAt)
                            .thenComparing(Obs::dimension)
                            .thenComparingLong(Obs::pos))
                    .ifPresent(oldest -> map.remove(oldest.key()));
        }
        setDirty();
    }

    /**
     * Only a new player arriving at the cap triggers eviction. A player with no rows ranks as
     * Long.MIN_VALUE and goes first, and ties are broken by UUID string.
     */
    private void makeRoomForPlayer(UUID playerId) {
        if (maps.containsKey(playerId) || maps.size() < MAX_TRACKED_PLAYERS) return;
        UUID victim = maps.entrySet().stream()
                .min(Comparator.comparingLong((Map.Entry<UUID, Map<SpatialKey, Obs>> entry) -> entry.getValue().values().stream()
                                .mapToLong(Obs::seenAt).max().orElse(Long.MIN_VALUE))
                        .thenComparing(entry -> entry.getKey().toString()))
                .map(Map.Entry::getKey)
                .orElse(null);
        if (victim != null) maps.remove(victim);
    }

    /** Legacy API: equivalent to forgetting in {@link #OVERWORLD_DIMENSION}. */
    public void forget(UUID playerId, BlockPos pos) {
        forget(playerId, OVERWORLD_DIMENSION, pos);
    }

    /** Removes one inspected position without touching the same coordinate in another dimension. */
    public void forget(UUID playerId, String dimension, BlockPos pos) {
        if (playerId == null || pos == null) return;
        Map<SpatialKey, Obs> map = maps.get(playerId);
        // The map is marked dirty only when a row was actually removed. An emptied player map is
        // dropped.
        if (map != null && map.remove(new SpatialKey(dimension, pos.asLong())) != null) {
            if (map.isEmpty()) maps.remove(playerId);
            setDirty();
        }
    }

    /** Legacy API: observations of one type in {@link #OVERWORLD_DIMENSION}. */
    public List<Obs> byType(UUID playerId, PoiType type, long now) {
        return byType(playerId, OVERWORLD_DIMENSION, type, now);
    }

    /**
     * The player's observations of one type in one dimension, confidence-filtered
     * and freshest first.
     */
    public List<Obs> byType(UUID playerId, String dimension, PoiType type, long now) {
        Map<SpatialKey, Obs> map = maps.get(playerId);
        // An unknown player, a null player id or a null type all yield an empty list.
        if (map == null || type == null) return List.of();
        String normalizedDimension = SpatialKey.normalizeDimension(dimension);
        List<Obs> out = new ArrayList<>();
        for (Obs observation : map.values()) {
            if (observation.dimension().equals(normalizedDimension)
                    && observation.type() == type
                    && observation.confidence(now) > 0.2) {
                out.add(observation);
            }
        }
        out.sort(FRESHEST_FIRST);
        // The caller receives an immutable copy.
        return List.copyOf(out);
    }

    /** Legacy API: nearest overworld observation of one type. */
    public Obs nearest(UUID playerId, PoiType type, BlockPos center, int radius, long now) {
        return nearest(playerId, OVERWORLD_DIMENSION, type, center, radius, now);
    }

    /** Closest observation strictly within {@code radius} in the requested dimension; ties go to the fresher one. */
    public Obs nearest(UUID playerId, String dimension, PoiType type, BlockPos center, int radius, long now) {
        if (center == null) return null;
        Obs best = null;
        // The squared radius acts as an exclusive bound. For example, radius 16 gives 256. A
        // radius of 0 or less finds nothing.
        double bestDistance = (double) Math.max(0, radius) * Math.max(0, radius);
        for (Obs observation : byType(playerId, dimension, type, now)) {
            double distance = observation.blockPos().distSqr(center);
            // The strict comparison keeps the earlier row on equal distance, which in
            // freshest-first order is the fresher one.
            if (distance < bestDistance) {
                bestDistance = distance;
                best = observation;
            }
        }
        return best;
    }

    /** Legacy API: overworld coverage. */
    public double coverage(UUID playerId, long now) {
        return coverage(playerId, OVERWORLD_DIMENSION, now);
    }

    /** Returns 0..1 by dividing total current confidence by a 200-spot "saturated" budget. */
    public double coverage(UUID playerId, String dimension, long now) {
        Map<SpatialKey, Obs> map = maps.get(playerId);
        // Unlike byType, coverage applies no 0.2 cutoff, so stale rows still add their small
        // confidence.
        if (map == null || map.isEmpty()) return 0.0;
        String normalizedDimension = SpatialKey.normalizeDimension(dimension);
        double sum = 0.0;
        for (Obs observation : map.values()) {
            if (observation.dimension().equals(normalizedDimension)) {
                sum += observation.confidence(now);
            }
        }
        // For example, 100 fresh rows give 0.5, and 400 rows aged 120000 ticks give about 147 /
        // 200 ≈ 0.74.
        return Math.min(1.0, sum / 200.0);
    }

    /** Legacy API: the overworld map, freshest first. */
    public List<Obs> snapshot(UUID playerId) {
        return snapshot(playerId, OVERWORLD_DIMENSION);
    }

    /** Read-only freshest-first map for one dimension. */
    public List<Obs> snapshot(UUID playerId, String dimension) {
        Map<SpatialKey, Obs> map = maps.get(playerId);
        if (map == null) return List.of();
        String normalizedDimension = SpatialKey.normalizeDimension(dimension);
        // Stream.toList returns an unmodifiable list.
        return map.values().stream()
                .filter(observation -> observation.dimension().equals(normalizedDimension))
                .sorted(FRESHEST_FIRST)
                .toList();
    }

    /** Every dimension for one player, freshest first. */
    public List<Obs> snapshotAll(UUID playerId) {
        Map<SpatialKey, Obs> map = maps.get(playerId);
        return map == null ? List.of() : map.values().stream().sorted(FRESHEST_FIRST).toList();
    }
}
