/*
 * Counts player kills per dimension and per 256-block square cell, stores the counts as world
 * saved data, and turns the count under a mob into a heat value capped at 10. recordKill and
 * heatAt both reach one shared instance through get, which keeps it in the overworld's data
 * storage, so every dimension uses the same map. Loading accepts either an old flat map from
 * packed cell numbers to counts, which is migrated to overworld keys, or a versioned snapshot, and
 * saving always writes the snapshot form. Both load paths fill the map through installBounded, and
 * recordKill evicts the lowest-count cell before adding a new one, so the map holds at most
 * MAX_CELLS entries.
 */
package net.belnenor.threat;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class RegionHeat extends SavedData {

    /**
     * Default version for new and unversioned data; a loaded version above this makes
     * isWritableSchema false, and recordKill then leaves the counts unchanged.
     */
    public static final int CURRENT_SCHEMA = 2;
    public static final int MAX_CELLS = 65_536;
    public static final int MAX_KILLS_PER_CELL = 1_000_000;

    public record CellKey(String dimension, int cellX, int cellZ) {
        public static final String OVERWORLD_DIMENSION = "minecraft:overworld";
        private static final Pattern DIMENSION_ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9/._-]+");

        public CellKey {
            // Lowercases and trims the id, so "Minecraft:The_Nether" becomes
            // "minecraft:the_nether"; null or malformed ids fall back to the overworld, so
            // separate bad ids share overworld cells.
            dimension = normalizeDimension(dimension);
        }

        /**
         * The high 32 bits become cellX and the low 32 bits cellZ, so (1L << 32) | 5 gives x 1 and
         * z 5.
         */
        public static CellKey legacy(long packedCell) {
            return new CellKey(OVERWORLD_DIMENSION, (int) (packedCell >> 32), (int) packedCell);
        }

        public long legacyPacked() {
            // Masking cellZ stops a negative z from sign-extending over the x half: z -1 fills
            // only the low word, and legacy() reads it back as -1.
            return (((long) cellX) << 32) | (cellZ & 0xffff_ffffL);
        }

        static String normalizeDimension(String value) {
            if (value == null) return OVERWORLD_DIMENSION;
            String normalized = value.trim().toLowerCase(Locale.ROOT);
            return DIMENSION_ID.matcher(normalized).matches() ? normalized : OVERWORLD_DIMENSION;
        }
    }

    /**
     * Decoding goes through the CellKey constructor, so stored dimension ids are normalized on
     * load.
     */
    private static final Codec<CellKey> CELL_KEY_CODEC = RecordCodecBuilder.create(instance ->
            instance.group(
                    Codec.STRING.fieldOf("dimension").forGetter(CellKey::dimension),
                    Codec.INT.fieldOf("cell_x").forGetter(CellKey::cellX),
                    Codec.INT.fieldOf("cell_z").forGetter(CellKey::cellZ)
            ).apply(instance, CellKey::new));

    private record Entry(CellKey key, int kills) {
        private static final Codec<Entry> CODEC = RecordCodecBuilder.create(instance ->
                instance.group(
                        CELL_KEY_CODEC.fieldOf("key").forGetter(Entry::key),
                        Codec.INT.fieldOf("kills").forGetter(Entry::kills)
                ).apply(instance, Entry::new));

        /**
         * Counts are clamped to 0..MAX_KILLS_PER_CELL whenever an Entry is built, both when
         * decoding and when building a snapshot to save.
         */
        private Entry {
            kills = clampKills(kills);
        }
    }

    private record Snapshot(int schemaVersion, List<Entry> cells) {
        private static final Codec<Snapshot> CODEC = RecordCodecBuilder.create(instance ->
                instance.group(
                        Codec.INT.optionalFieldOf("schema_version", CURRENT_SCHEMA)
                                .forGetter(Snapshot::schemaVersion),
                        Entry.CODEC.listOf().fieldOf("cells").forGetter(Snapshot::cells)
                ).apply(instance, Snapshot::new));
    }

    private static final Codec<Map<String, Integer>> LEGACY_CODEC =
            Codec.unboundedMap(Codec.STRING, Codec.INT);

    /**
     * Decoding tries the legacy map form first and falls back to the snapshot form; encoding
     * always produces the snapshot form.
     */
    private static final Codec<RegionHeat> CODEC = Codec.either(LEGACY_CODEC, Snapshot.CODEC).xmap(value -> value.map(
            RegionHeat::fromLegacy, RegionHeat::fromSnapshot), data -> Either.right(data.snapshotForCodec()));

    public static final SavedDataType<RegionHeat> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("escalation", "region_heat"),
            RegionHeat::new,
            CODEC,
            null
    );

    /**
     * Kept from the loaded snapshot so that saving writes the same version back.
     */
    private int schemaVersion = CURRENT_SCHEMA;
    private final Map<CellKey, Integer> kills = new HashMap<>();

    /**
     * Legacy keys are decimal strings of packed longs. Null entries and strings that do not parse
     * are skipped, and strings that parse to the same cell, such as "05" and "5", keep the larger
     * count. The data is marked dirty so the migrated form gets written.
     */
    private static RegionHeat fromLegacy(Map<String, Integer> legacy) {
        RegionHeat data = new RegionHeat();
        Map<CellKey, Integer> migrated = new HashMap<>();
        if (legacy != null) {
            legacy.forEach((encodedCell, count) -> {
                if (encodedCell == null || count == null) return;
                try {
                    CellKey key = CellKey.legacy(Long.parseLong(encodedCell));
                    migrated.merge(key, clampKills(count), Math::max);
                } catch (NumberFormatException ignored) {
                    // Skip malformed cell keys and keep the valid ones.
                }
            });
        }
        data.installBounded(migrated);
        data.setDirty();
        return data;
    }

    private static RegionHeat fromSnapshot(Snapshot snapshot) {
        RegionHeat data = new RegionHeat();
        // Negative stored versions become 0.
        data.schemaVersion = Math.max(0, snapshot.schemaVersion());
        Map<CellKey, Integer> decoded = new HashMap<>();
        if (snapshot.cells() != null) {
            for (Entry entry : snapshot.cells()) {
                if (entry != null && entry.key() != null) {
                    // Keys that become equal after dimension normalization keep the larger count.
                    decoded.merge(entry.key(), clampKills(entry.kills()), Math::max);
                }
            }
        }
        data.installBounded(decoded);
        return data;
    }

    private Snapshot snapshotForCodec() {
        ArrayList<Entry> entries = new ArrayList<>(kills.size());
        kills.forEach((key, count) -> entries.add(new Entry(key, count)));
        // Sorting by dimension, then x, then z, gives saves a stable order; the trim below keeps
        // the first MAX_CELLS entries in that order.
        entries.sort(Comparator.comparing((Entry entry) -> entry.key().dimension())
                .thenComparingInt(entry -> entry.key().cellX())
                .thenComparingInt(entry -> entry.key().cellZ()));
        if (entries.size() > MAX_CELLS) entries.subList(MAX_CELLS, entries.size()).clear();
        return new Snapshot(schemaVersion, List.copyOf(entries));
    }

    /**
     * Keeps the MAX_CELLS highest counts, breaking ties by dimension, x, then z. It adds to the
     * existing map, and both loaders call it on a fresh instance.
     */
    private void installBounded(Map<CellKey, Integer> decoded) {
        decoded.entrySet().stream()
                .sorted(Comparator.<Map.Entry<CellKey, Integer>>comparingInt(Map.Entry::getValue)
                        .reversed()
                        .thenComparing(entry -> entry.getKey().dimension())
                        .thenComparingInt(entry -> entry.getKey().cellX())
                        .thenComparingInt(entry -> entry.getKey().cellZ()))
                .limit(MAX_CELLS)
                .forEach(entry -> kills.put(entry.getKey(), clampKills(entry.getValue())));
    }

    private static int clampKills(int count) {
        // Example: -3 becomes 0 and 2,000,000 becomes 1,000,000.
        return Math.max(0, Math.min(MAX_KILLS_PER_CELL, count));
    }

    private static CellKey cellOf(String dimension, BlockPos pos) {
        // The arithmetic shift floors, so x 300 gives cell 1 and x -1 gives cell -1.
        return new CellKey(dimension, pos.getX() >> 8, pos.getZ() >> 8);
    }

    public static RegionHeat get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public int schemaVersion() {
        return schemaVersion;
    }

    public boolean isWritableSchema() {
        return schemaVersion <= CURRENT_SCHEMA;
    }

    public static void recordKill(ServerPlayer killer) {
        RegionHeat data = get(killer.level().getServer());
        if (!data.isWritableSchema()) return;
        CellKey key = cellOf(killer.level().dimension().identifier().toString(), killer.blockPosition());
        // Evicts only when the cell is new and the map is full, so a kill in a known cell never
        // removes another cell.
        if (!data.kills.containsKey(key) && data.kills.size() >= MAX_CELLS) data.evictColdestCell();
        // A new cell starts at 1; an existing cell increments but stays at MAX_KILLS_PER_CELL once
        // it reaches it.
        data.kills.compute(key, (ignored, count) -> count == null
                ? 1
                : clampKills(count + 1));
        data.setDirty();
    }

    private void evictColdestCell() {
        // Chooses the cell with the fewest kills and breaks ties by dimension, x, then z, so the
        // choice does not depend on HashMap order.
        CellKey victim = kills.entrySet().stream()
                .min(Comparator.<Map.Entry<CellKey, Integer>>comparingInt(Map.Entry::getValue)
                        .thenComparing(entry -> entry.getKey().dimension())
                        .thenComparingInt(entry -> entry.getKey().cellX())
                        .thenComparingInt(entry -> entry.getKey().cellZ()))
                .map(Map.Entry::getKey)
                .orElse(null);
        if (victim != null) kills.remove(victim);
    }

    public static double heatAt(Mob mob) {
        // A level with no server yields no heat.
        if (mob.level().getServer() == null) return 0.0;
        CellKey key = cellOf(mob.level().dimension().identifier().toString(), mob.blockPosition());
        int count = get(mob.level().getServer()).kills.getOrDefault(key, 0);
        // Forty kills add one heat unit: 80 kills give 2.0, and 400 or more give the cap of 10.0.
        return Math.min(10.0, count / 40.0);
    }
}
