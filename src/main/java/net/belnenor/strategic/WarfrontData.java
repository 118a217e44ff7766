/*
 * Stores warfront cells for all coalitions as server saved data in the overworld's data storage,
 * keyed by FrontCellKey and capped per coalition. Loading runs through the Snapshot codec into a
 * private constructor that filters, sorts and caps the decoded entries. put adds or replaces a
 * cell and evicts the oldest site-free cell when a coalition is full, and saving writes the
 * entries in a sorted order. coalitionCellCounts mirrors how many keys each coalition holds in
 * cells, so every insert or removal must update both maps.
 */
package net.belnenor.strategic;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class WarfrontData extends SavedData {
    /**
     * isWritableSchema treats data with a higher schema_version as read-only.
     */
    public static final int CURRENT_SCHEMA = 1;
    public static final int MAX_CELLS_PER_COALITION = 4096;

    public record Entry(FrontCellKey key, FrontCell cell) {
        static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
                FrontCellKey.codec().fieldOf("key").forGetter(Entry::key),
                FrontCell.codec().fieldOf("cell").forGetter(Entry::cell)).apply(i, Entry::new));
    }

    private record Snapshot(int schemaVersion, List<Entry> cells) {
        static final Codec<Snapshot> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.optionalFieldOf("schema_version", CURRENT_SCHEMA).forGetter(Snapshot::schemaVersion),
                Entry.CODEC.listOf().optionalFieldOf("cells", List.of()).forGetter(Snapshot::cells)).apply(i, Snapshot::new));
    }

    /**
     * Encoding writes the loaded schemaVersion back unchanged, so data from a newer schema keeps
     * its version when it is saved.
     */
    private static final Codec<WarfrontData> CODEC = Snapshot.CODEC.xmap(
            snapshot -> new WarfrontData(snapshot.schemaVersion(), snapshot.cells()),
            data -> new Snapshot(data.schemaVersion, data.entries()));
    public static final SavedDataType<WarfrontData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("escalation", "warfront"), WarfrontData::new, CODEC, null);

    private int schemaVersion = CURRENT_SCHEMA;
    private final Map<FrontCellKey, FrontCell> cells = new HashMap<>();
    /**
     * Lets put check the cap without scanning every cell; it stays correct only while it changes
     * together with cells.
     */
    private final Map<UUID, Integer> coalitionCellCounts = new HashMap<>();

    public WarfrontData() {}

    private WarfrontData(int schemaVersion, List<Entry> decoded) {
        // A negative version becomes 0, which still counts as writable.
        this.schemaVersion = Math.max(0, schemaVersion);
        if (decoded == null) return;
        // Entries are sorted by a coalition|dimension|x|z string before the cap applies, so string
        // order decides which cells survive an overfull load: cellX 10 comes before 9 because '1'
        // sorts before '9'.
        decoded.stream().filter(e -> e != null && e.key() != null && e.cell() != null)
                .sorted(Comparator.comparing(entry -> entry.key().coalitionId().toString() + '|'
                        + entry.key().dimension() + '|' + entry.key().cellX() + '|' + entry.key().cellZ()))
                .forEach(e -> {
                    UUID coalition = e.key().coalitionId();
                    int count = coalitionCellCounts.getOrDefault(coalition, 0);
                    // A repeated key replaces the earlier cell without raising the count, and only
                    // new keys past MAX_CELLS_PER_COALITION are dropped.
                    boolean replacing = cells.containsKey(e.key());
                    if (!replacing && count >= MAX_CELLS_PER_COALITION) return;
                    cells.put(e.key(), e.cell());
                    if (!replacing) coalitionCellCounts.put(coalition, count + 1);
                });
    }

    public static WarfrontData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }
    public int schemaVersion() { return schemaVersion; }
    public boolean isWritableSchema() { return schemaVersion <= CURRENT_SCHEMA; }

    public Optional<FrontCell> cell(FrontCellKey key) { return Optional.ofNullable(cells.get(key)); }

    public Map<FrontCellKey, FrontCell> snapshot(UUID coalitionId) {
        Map<FrontCellKey, FrontCell> out = new HashMap<>();
        cells.forEach((key, cell) -> { if (key.coalitionId().equals(coalitionId)) out.put(key, cell); });
        return Map.copyOf(out);
    }

    public boolean put(FrontCellKey key, FrontCell cell) {
        // Refuses without any change when the schema is newer than CURRENT_SCHEMA or the key or
        // cell is null.
        if (!isWritableSchema() || key == null || cell == null) return false;
        if (!cells.containsKey(key)) {
            int count = coalitionCellCounts.getOrDefault(key.coalitionId(), 0);
            // At the cap, a new key is accepted only if evictOne frees a slot. evictOne lowers the
            // count and the merge below raises it again, so a full coalition stays at 4,096.
            if (count >= MAX_CELLS_PER_COALITION && !evictOne(key.coalitionId())) return false;
            coalitionCellCounts.merge(key.coalitionId(), 1, Integer::sum);
        }
        // Storing a cell equal to the stored one returns true without setDirty. A new key always
        // reaches setDirty because the previous value is null, and that also covers any eviction.
        if (cell.equals(cells.put(key, cell))) return true;
        setDirty();
        return true;
    }

    private boolean evictOne(UUID coalitionId) {
        // The victim is the coalition's site-free cell with the smallest lastUpdated, and ties go
        // to whichever the HashMap yields first. Cells with sites are never evicted, so a
        // coalition whose cells all have sites cannot take new keys.
        FrontCellKey victim = cells.entrySet().stream()
                .filter(e -> e.getKey().coalitionId().equals(coalitionId) && e.getValue().siteIds().isEmpty())
                .min(Comparator.comparingLong(e -> e.getValue().lastUpdated())).map(Map.Entry::getKey).orElse(null);
        if (victim == null) return false;
        cells.remove(victim);
        // Drops the count entry instead of storing 0 when the last counted cell is removed.
        coalitionCellCounts.computeIfPresent(coalitionId, (ignored, count) -> count <= 1 ? null : count - 1);
        return true;
    }

    private List<Entry> entries() {
        var out = new ArrayList<Entry>(cells.size());
        cells.forEach((key, cell) -> out.add(new Entry(key, cell)));
        // Sorting gives the same save order on every save, using the same key string as the load
        // constructor.
        out.sort(Comparator.comparing(entry -> entry.key().coalitionId().toString() + '|'
                + entry.key().dimension() + '|' + entry.key().cellX() + '|' + entry.key().cellZ()));
        return List.copyOf(out);
    }
}
