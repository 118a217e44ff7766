/*
 * Holds the strategic war state in one saved-data object attached to the overworld, with one
 * UUID-keyed map per record kind, and converts it to and from a single Snapshot record for the
 * codec. Loading goes through fromSnapshot, which applies the capacities and rebuilds the derived
 * player-to-coalition index; saving copies the maps into a new Snapshot. Every mutator first
 * checks isWritableSchema, and new keys are refused once a map is full, except operations, which
 * may evict an old entry instead. The put methods mark the data dirty only when the stored value
 * changes; reads hand out Optionals or immutable copies.
 */
package net.belnenor.strategic;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Versioned root of the faction-war persistence region. Collections have explicit capacities,
 * unknown newer schemas become read-only, and the legacy migration version only ever moves forward.
 */
public final class StrategicData extends SavedData {
    /**
     * Highest schema this code may write; loaded data with a larger schema_version stays readable
     * but every mutator refuses it.
     */
    public static final int CURRENT_SCHEMA = 1;
    /**
     * Capacities are enforced both on load and on each insert of a new key; replacing an existing
     * key is allowed even when the map is full.
     */
    public static final int MAX_COALITIONS = 256;
    public static final int MAX_STRONGHOLDS = 256;
    public static final int MAX_SITES = 4096;
    public static final int MAX_SETTLEMENTS = 1024;
    public static final int MAX_THEATERS = 1024;
    public static final int MAX_CAMPAIGNS = 256;
    public static final int MAX_OPERATIONS = 1024;
    public static final int MAX_DEBRIEFS_PER_COALITION = 30;

    /**
     * Mirror of the persisted layout, so the codec can stay a plain record codec while the live
     * object keeps mutable maps and the derived member index.
     */
    private record Snapshot(int schemaVersion, int legacyMigrationVersion, Map<UUID, CoalitionState> coalitions,
                            Map<UUID, StrongholdState> strongholds, Map<UUID, StrategicSite> sites,
                            Map<UUID, SettlementState> settlements, Map<UUID, TheaterState> theaters,
                            Map<UUID, CampaignArc> campaigns, Map<UUID, WarOperation> operations,
                            Map<UUID, List<DawnDebrief>> debriefs) {
        /**
         * All fields are optional: a missing schema_version reads as CURRENT_SCHEMA, a missing
         * migration version as 0 and a missing collection as an empty map. The maps are decoded
         * without size limits; capacities are applied afterwards in fromSnapshot.
         */
        static final Codec<Snapshot> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.INT.optionalFieldOf("schema_version", CURRENT_SCHEMA).forGetter(Snapshot::schemaVersion),
                Codec.INT.optionalFieldOf("legacy_migration_version", 0).forGetter(Snapshot::legacyMigrationVersion),
                Codec.unboundedMap(UUIDUtil.STRING_CODEC, CoalitionState.codec()).optionalFieldOf("coalitions", Map.of())
                        .forGetter(Snapshot::coalitions),
                Codec.unboundedMap(UUIDUtil.STRING_CODEC, StrongholdState.codec()).optionalFieldOf("strongholds", Map.of())
                        .forGetter(Snapshot::strongholds),
                Codec.unboundedMap(UUIDUtil.STRING_CODEC, StrategicSite.codec()).optionalFieldOf("sites", Map.of())
                        .forGetter(Snapshot::sites),
                Codec.unboundedMap(UUIDUtil.STRING_CODEC, SettlementState.codec()).optionalFieldOf("settlements", Map.of())
                        .forGetter(Snapshot::settlements),
                Codec.unboundedMap(UUIDUtil.STRING_CODEC, TheaterState.codec()).optionalFieldOf("theaters", Map.of())
                        .forGetter(Snapshot::theaters),
                Codec.unboundedMap(UUIDUtil.STRING_CODEC, CampaignArc.codec()).optionalFieldOf("campaigns", Map.of())
                        .forGetter(Snapshot::campaigns),
                Codec.unboundedMap(UUIDUtil.STRING_CODEC, WarOperation.codec()).optionalFieldOf("operations", Map.of())
                        .forGetter(Snapshot::operations),
                Codec.unboundedMap(UUIDUtil.STRING_CODEC, DawnDebrief.codec().listOf()).optionalFieldOf("debriefs", Map.of())
                        .forGetter(Snapshot::debriefs)
        ).apply(instance, Snapshot::new));
    }

    private static final Codec<StrategicData> CODEC = Snapshot.CODEC.xmap(
            StrategicData::fromSnapshot, StrategicData::snapshotForCodec);

    /**
     * Saved under the escalation:strategic_war id; StrategicData::new supplies an empty instance
     * when nothing has been saved yet.
     */
    public static final SavedDataType<StrategicData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("escalation", "strategic_war"),
            StrategicData::new, CODEC, null);

    /**
     * Kept as loaded and written back unchanged, so a file from a newer schema keeps its version
     * and stays read-only after a save.
     */
    private int schemaVersion = CURRENT_SCHEMA;
    private int legacyMigrationVersion;
    private final Map<UUID, CoalitionState> coalitions = new HashMap<>();
    private final Map<UUID, StrongholdState> strongholds = new HashMap<>();
    private final Map<UUID, StrategicSite> sites = new HashMap<>();
    private final Map<UUID, SettlementState> settlements = new HashMap<>();
    private final Map<UUID, TheaterState> theaters = new HashMap<>();
    private final Map<UUID, CampaignArc> campaigns = new HashMap<>();
    private final Map<UUID, WarOperation> operations = new HashMap<>();
    private final Map<UUID, List<DawnDebrief>> debriefs = new HashMap<>();
    /**
     * Player id to coalition id, derived from coalitions and never persisted; it is only correct
     * after rebuildMemberIndex has run following a coalition change.
     */
    private final Map<UUID, UUID> memberIndex = new HashMap<>();

    public StrategicData() {
    }

    public static StrategicData get(MinecraftServer server) {
        // computeIfAbsent returns the stored instance, or registers a fresh empty one, so callers
        // always get the same shared object for the server.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    private static StrategicData fromSnapshot(Snapshot snapshot) {
        StrategicData data = new StrategicData();
        // Negative versions are raised to 0, so a corrupt migration version can only make the
        // migration look pending, never complete.
        data.schemaVersion = Math.max(0, snapshot.schemaVersion());
        data.legacyMigrationVersion = Math.max(0, snapshot.legacyMigrationVersion());
        // Each map is passed through boundedMap with its capacity before being copied into the
        // live HashMap.
        data.coalitions.putAll(StrategicCodecs.boundedMap(snapshot.coalitions(), MAX_COALITIONS));
        data.strongholds.putAll(StrategicCodecs.boundedMap(snapshot.strongholds(), MAX_STRONGHOLDS));
        data.sites.putAll(StrategicCodecs.boundedMap(snapshot.sites(), MAX_SITES));
        data.settlements.putAll(StrategicCodecs.boundedMap(snapshot.settlements(), MAX_SETTLEMENTS));
        data.theaters.putAll(StrategicCodecs.boundedMap(snapshot.theaters(), MAX_THEATERS));
        data.campaigns.putAll(StrategicCodecs.boundedMap(snapshot.campaigns(), MAX_CAMPAIGNS));
        data.operations.putAll(StrategicCodecs.boundedMap(snapshot.operations(), MAX_OPERATIONS));
        if (snapshot.debriefs() != null) {
            // Debrief entries with a null key or list are dropped, then keys are ordered by their
            // string form so the 256-entry limit keeps the same coalitions on every load; each
            // list is trimmed to the newest 30.
            snapshot.debriefs().entrySet().stream()
                    .filter(entry -> entry.getKey() != null && entry.getValue() != null)
                    .sorted(Map.Entry.comparingByKey(Comparator.comparing(UUID::toString)))
                    .limit(MAX_COALITIONS).forEach(entry -> data.debriefs.put(entry.getKey(), newestDebriefs(entry.getValue())));
        }
        // The index is not stored, so it has to be rebuilt from the loaded coalitions before any
        // member lookup.
        data.rebuildMemberIndex();
        return data;
    }

    private Snapshot snapshotForCodec() {
        // Map.copyOf yields immutable copies, so changes made after encoding starts do not leak
        // into the snapshot; the debrief lists are shared but are already unmodifiable.
        return new Snapshot(schemaVersion, legacyMigrationVersion, Map.copyOf(coalitions),
                Map.copyOf(strongholds), Map.copyOf(sites), Map.copyOf(settlements), Map.copyOf(theaters),
                Map.copyOf(campaigns), Map.copyOf(operations), Map.copyOf(debriefs));
    }

    public int schemaVersion() {
        return schemaVersion;
    }

    public int legacyMigrationVersion() {
        return legacyMigrationVersion;
    }

    /** Legacy compatibility queries are allowed; canonical writes are not for newer formats. */
    public boolean isWritableSchema() {
        return schemaVersion <= CURRENT_SCHEMA;
    }

    public Optional<CoalitionState> coalition(UUID id) {
        return Optional.ofNullable(coalitions.get(id));
    }

    public Optional<StrongholdState> stronghold(UUID id) {
        return Optional.ofNullable(strongholds.get(id));
    }

    public Optional<StrategicSite> site(UUID id) {
        return Optional.ofNullable(sites.get(id));
    }

    public Optional<SettlementState> settlement(UUID id) {
        return Optional.ofNullable(settlements.get(id));
    }

    public Optional<TheaterState> theater(UUID id) {
        return Optional.ofNullable(theaters.get(id));
    }

    /**
     * Campaigns are stored under their coalition's id, so each coalition has at most one campaign.
     */
    public Optional<CampaignArc> campaign(UUID coalitionId) {
        return Optional.ofNullable(campaigns.get(coalitionId));
    }

    public Optional<WarOperation> operation(UUID id) {
        return Optional.ofNullable(operations.get(id));
    }

    public Optional<CoalitionState> coalitionForMember(UUID playerId) {
        // Resolves through the derived index, so a player appearing in several coalitions maps to
        // the one chosen by rebuildMemberIndex.
        UUID coalitionId = memberIndex.get(playerId);
        return coalitionId == null ? Optional.empty() : coalition(coalitionId);
    }

    public Optional<TheaterState> theater(UUID coalitionId, String dimension) {
        // Theaters are looked up under an id derived from the coalition and dimension through
        // TheaterState.idFor, giving one theater per coalition per dimension.
        return theater(TheaterState.idFor(coalitionId, dimension));
    }

    public List<DawnDebrief> debriefs(UUID coalitionId) {
        // Lists stored here always come from newestDebriefs, so the result is unmodifiable, newest
        // day first, at most 30 long, and empty for an unknown coalition.
        return debriefs.getOrDefault(coalitionId, List.of());
    }

    public Map<UUID, CoalitionState> coalitionSnapshot() {
        return Map.copyOf(coalitions);
    }

    public Map<UUID, StrongholdState> strongholdSnapshot() {
        return Map.copyOf(strongholds);
    }

    public Map<UUID, StrategicSite> siteSnapshot() {
        return Map.copyOf(sites);
    }

    public Map<UUID, SettlementState> settlementSnapshot() {
        return Map.copyOf(settlements);
    }

    public Map<UUID, TheaterState> theaterSnapshot() {
        return Map.copyOf(theaters);
    }

    public Map<UUID, CampaignArc> campaignSnapshot() {
        return Map.copyOf(campaigns);
    }

    public Map<UUID, WarOperation> operationSnapshot() {
        return Map.copyOf(operations);
    }

    /** Inserts or replaces a coalition only when membership ownership stays unique and capacity is available. */
    public boolean putCoalition(CoalitionState coalition) {
        // Rejects null, a read-only schema, or a new id when 256 coalitions already exist;
        // replacing an existing id is allowed at capacity.
        if (!writable(coalition) || (!coalitions.containsKey(coalition.id()) && coalitions.size() >= MAX_COALITIONS)) {
            return false;
        }
        // Every member key must be unclaimed or already claimed by this same coalition. For
        // example, if player P is indexed to coalition A, putting coalition B that lists P returns
        // false and leaves the data untouched.
        for (UUID member : coalition.members().keySet()) {
            UUID existing = memberIndex.get(member);
            if (existing != null && !existing.equals(coalition.id())) {
                return false;
            }
        }
        CoalitionState previous = coalitions.put(coalition.id(), coalition);
        // The whole index is rebuilt instead of patched so members dropped from a replaced
        // coalition are released and priority order is reapplied.
        rebuildMemberIndex();
        // A record that equals the stored one is stored again but does not mark the data dirty.
        if (!coalition.equals(previous)) {
            setDirty();
        }
        return true;
    }

    public boolean putStronghold(StrongholdState value) {
        return putBounded(strongholds, value == null ? null : value.id(), value, MAX_STRONGHOLDS);
    }

    public boolean putSite(StrategicSite value) {
        return putBounded(sites, value == null ? null : value.id(), value, MAX_SITES);
    }

    public boolean putSettlement(SettlementState value) {
        return putBounded(settlements, value == null ? null : value.id(), value, MAX_SETTLEMENTS);
    }

    public boolean putTheater(TheaterState value) {
        return putBounded(theaters, value == null ? null : value.id(), value, MAX_THEATERS);
    }

    public boolean putCampaign(CampaignArc value) {
        return putBounded(campaigns, value == null ? null : value.coalitionId(), value, MAX_CAMPAIGNS);
    }

    public boolean putOperation(WarOperation value) {
        if (value == null || !isWritableSchema()) {
            return false;
        }
        if (!operations.containsKey(value.id()) && operations.size() >= MAX_OPERATIONS) {
            // At capacity, a new id can only enter by evicting the evictable operation with the
            // smallest updatedAt; if none is evictable the insert fails. For example, with 1024
            // stored and the oldest evictable updated at 5, that one is removed and the map stays
            // at 1024.
            UUID victim = operations.values().stream()
                    .filter(operation -> operationEvictable(operation))
                    .min(Comparator.comparingLong(WarOperation::updatedAt))
                    .map(WarOperation::id)
                    .orElse(null);
            if (victim == null) {
                return false;
            }
            operations.remove(victim);
        }
        WarOperation previous = operations.put(value.id(), value);
        // After an eviction, previous is null and value.equals(null) is false, so an evicting
        // insert always marks the data dirty.
        if (!value.equals(previous)) {
            setDirty();
        }
        return true;
    }

    private boolean operationEvictable(WarOperation operation) {
        if (operation == null) {
            return false;
        }
        // Checks whether any debrief of the operation's coalition refers to this operation's id,
        // and leaves the eviction decision to safeToEvict with that flag.
        boolean hasDebriefRecord = debriefs(operation.coalitionId()).stream()
                .anyMatch(debrief -> debrief.operationId().filter(operation.id()::equals).isPresent());
        return operation.safeToEvict(hasDebriefRecord);
    }

    public boolean removeOperation(UUID operationId) {
        if (!isWritableSchema()) {
            return false;
        }
        // The data is marked dirty only when an entry was really removed; an unknown id returns
        // false.
        if (operations.remove(operationId) == null) {
            return false;
        }
        setDirty();
        return true;
    }

    public boolean appendDebrief(DawnDebrief debrief) {
        // Requires an existing coalition, and refuses to open a debrief list for a new coalition
        // once 256 coalitions already have one.
        if (debrief == null || !isWritableSchema() || !coalitions.containsKey(debrief.coalitionId())
                || (!debriefs.containsKey(debrief.coalitionId()) && debriefs.size() >= MAX_COALITIONS)) {
            return false;
        }
        ArrayList<DawnDebrief> next = new ArrayList<>(debriefs(debrief.coalitionId()));
        // A debrief with the same id replaces the older one instead of being duplicated.
        next.removeIf(existing -> existing.id().equals(debrief.id()));
        next.add(debrief);
        // The list is re-sorted by day and cut to 30. The sort is stable, so an appended debrief
        // goes after existing ones of the same day and can be the one dropped when the list
        // overflows.
        debriefs.put(debrief.coalitionId(), newestDebriefs(next));
        setDirty();
        return true;
    }

    public boolean markLegacyMigrated(int version) {
        // The version only moves forward: with the current version at 1, marking 1 again or
        // marking 0 returns false and nothing changes.
        if (!isWritableSchema() || version <= legacyMigrationVersion) {
            return false;
        }
        legacyMigrationVersion = version;
        setDirty();
        return true;
    }

    private <T> boolean putBounded(Map<UUID, T> map, UUID key, T value, int maximum) {
        // Null keys or values, a read-only schema, or a new key when the map already holds maximum
        // entries all return false without changing anything.
        if (key == null || value == null || !isWritableSchema()
                || (!map.containsKey(key) && map.size() >= maximum)) {
            return false;
        }
        T previous = map.put(key, value);
        if (!value.equals(previous)) {
            setDirty();
        }
        return true;
    }

    private boolean writable(Object value) {
        return value != null && isWritableSchema();
    }

    /**
     * Ownership is deterministic: owners are claimed before plain members, and earlier coalitions
     * (by creation time, then id) win, so a later coalition cannot steal members.
     */
    private void rebuildMemberIndex() {
        // The index is cleared first, so players no longer in any coalition lose their entry.
        memberIndex.clear();
        List<CoalitionState> ordered = new ArrayList<>(coalitions.values());
        // Ties on createdAt are broken by the id string, so the resulting ownership does not
        // depend on HashMap iteration order.
        ordered.sort(Comparator.comparingLong(CoalitionState::createdAt)
                .thenComparing(coalition -> coalition.id().toString()));
        for (CoalitionState coalition : ordered) {
            // Owners are claimed in a separate first pass, so an owner wins over plain membership.
            // For example, if P is a member of A (created at 10) and owns B (created at 20), P
            // maps to B.
            memberIndex.putIfAbsent(coalition.ownerId(), coalition.id());
        }
        for (CoalitionState coalition : ordered) {
            for (UUID member : coalition.members().keySet()) {
                memberIndex.putIfAbsent(member, coalition.id());
            }
        }
    }

    private static List<DawnDebrief> newestDebriefs(List<DawnDebrief> source) {
        if (source == null || source.isEmpty()) {
            return List.of();
        }
        LinkedHashMap<UUID, DawnDebrief> unique = new LinkedHashMap<>();
        // Null debriefs are dropped and the rest sorted by day, newest first; putIfAbsent keeps
        // the first copy of each id, which is the one with the highest day. Days 3, 5, 5 and 1
        // with distinct ids come out as 5, 5, 3, 1.
        source.stream().filter(Objects::nonNull)
                .sorted(Comparator.comparingLong(DawnDebrief::day).reversed())
                .forEach(debrief -> unique.putIfAbsent(debrief.id(), debrief));
        // The LinkedHashMap preserves the sorted order, so the limit keeps the 30 newest, and
        // Stream.toList returns an unmodifiable list.
        return unique.values().stream().limit(MAX_DEBRIEFS_PER_COALITION).toList();
    }
}
