/*
 * Saves the director's runtime state with the world: a map of per-player records plus four
 * world-wide values. The nested records each have a codec in which every field is optional with a
 * default, so entries missing fields still load. On decode the Snapshot is copied into this
 * object's mutable fields, and on encode the current fields are copied back into a new Snapshot.
 * The mutators put, remove, replace and setGlobal compare first and call setDirty only when a
 * value actually changes. A player whose state is fully empty is removed rather than stored.
 */
package net.belnenor.director;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Saved form of the director's runtime state: per-player operations, sieges,
 * ambushes, graves and quiet timers, plus the last time of day, thunder and
 * blood moon flags. Changes only mark the data dirty when something differs.
 */
public final class DirectorRuntimeData extends SavedData {
    /**
     * Every field is optional, so an operation saved without damage or objective loads with 0 and
     * without death loads as false.
     */
    public record Operation(Optional<String> plan, Optional<Long> token,
                            double damage, double objective, boolean death) {
        static final Codec<Operation> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.optionalFieldOf("plan").forGetter(Operation::plan),
                Codec.LONG.optionalFieldOf("token").forGetter(Operation::token),
                Codec.DOUBLE.optionalFieldOf("damage", 0.0).forGetter(Operation::damage),
                Codec.DOUBLE.optionalFieldOf("objective", 0.0).forGetter(Operation::objective),
                Codec.BOOL.optionalFieldOf("death", false).forGetter(Operation::death)
        ).apply(i, Operation::new));
    }

    /**
     * Absent fields load as zero or false.
     */
    public record Siege(int stage, long nextAt, long bearing, int variant, boolean operation) {
        static final Codec<Siege> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.optionalFieldOf("stage", 0).forGetter(Siege::stage),
                Codec.LONG.optionalFieldOf("next_at", 0L).forGetter(Siege::nextAt),
                Codec.LONG.optionalFieldOf("bearing", 0L).forGetter(Siege::bearing),
                Codec.INT.optionalFieldOf("variant", 0).forGetter(Siege::variant),
                Codec.BOOL.optionalFieldOf("operation", false).forGetter(Siege::operation)
        ).apply(i, Siege::new));
    }

    /**
     * Holds the saved ambush timing and tell flags; absent fields load as zero or false.
     */
    public record Ambush(long fireAt, long threatHundredths, boolean doubled,
                         boolean closerHowlPlayed, long tellBearing, long attackBearing) {
        static final Codec<Ambush> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.LONG.optionalFieldOf("fire_at", 0L).forGetter(Ambush::fireAt),
                Codec.LONG.optionalFieldOf("threat_hundredths", 0L).forGetter(Ambush::threatHundredths),
                Codec.BOOL.optionalFieldOf("double", false).forGetter(Ambush::doubled),
                Codec.BOOL.optionalFieldOf("closer_howl", false).forGetter(Ambush::closerHowlPlayed),
                Codec.LONG.optionalFieldOf("tell_bearing", 0L).forGetter(Ambush::tellBearing),
                Codec.LONG.optionalFieldOf("attack_bearing", 0L).forGetter(Ambush::attackBearing)
        ).apply(i, Ambush::new));
    }

    /**
     * Without a saved dimension it loads as the overworld, and without an expiry it loads as -1.
     */
    public record Grave(String dimension, long position, long expiresAt) {
        static final Codec<Grave> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.optionalFieldOf("dimension", "minecraft:overworld").forGetter(Grave::dimension),
                Codec.LONG.optionalFieldOf("position", 0L).forGetter(Grave::position),
                Codec.LONG.optionalFieldOf("expires_at", -1L).forGetter(Grave::expiresAt)
        ).apply(i, Grave::new));
    }

    /**
     * Each slot is independent; an absent slot is simply left out of the save.
     */
    public record PlayerState(
            Optional<Operation> operation,
            Optional<Siege> siege,
            Optional<Ambush> ambush,
            Optional<Grave> grave,
            Optional<Long> quietUntil,
            Optional<Long> silentUntil,
            Optional<Long> lastSilent
    ) {
        static final Codec<PlayerState> CODEC = RecordCodecBuilder.create(i -> i.group(
                Operation.CODEC.optionalFieldOf("operation").forGetter(PlayerState::operation),
                Siege.CODEC.optionalFieldOf("siege").forGetter(PlayerState::siege),
                Ambush.CODEC.optionalFieldOf("ambush").forGetter(PlayerState::ambush),
                Grave.CODEC.optionalFieldOf("grave").forGetter(PlayerState::grave),
                Codec.LONG.optionalFieldOf("quiet_until").forGetter(PlayerState::quietUntil),
                Codec.LONG.optionalFieldOf("silent_until").forGetter(PlayerState::silentUntil),
                Codec.LONG.optionalFieldOf("last_silent").forGetter(PlayerState::lastSilent)
        ).apply(i, PlayerState::new));

        /**
         * True only when all seven slots are empty, and put() uses this to drop the player
         * entirely.
         */
        public boolean isEmpty() {
            return operation.isEmpty() && siege.isEmpty() && ambush.isEmpty()
                    && grave.isEmpty() && quietUntil.isEmpty()
                    && silentUntil.isEmpty() && lastSilent.isEmpty();
        }
    }

    /**
     * Save layout of the whole object: absent players load as an empty map and an absent time of
     * day loads as -1.
     */
    private record Snapshot(
            Map<UUID, PlayerState> players,
            long lastTimeOfDay,
            boolean wasThundering,
            boolean bloodMoonOmen,
            boolean bloodMoonActive
    ) {
        static final Codec<Snapshot> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.unboundedMap(UUIDUtil.STRING_CODEC, PlayerState.CODEC)
                        .optionalFieldOf("players", Map.of()).forGetter(Snapshot::players),
                Codec.LONG.optionalFieldOf("last_time_of_day", -1L).forGetter(Snapshot::lastTimeOfDay),
                Codec.BOOL.optionalFieldOf("was_thundering", false).forGetter(Snapshot::wasThundering),
                Codec.BOOL.optionalFieldOf("blood_moon_omen", false).forGetter(Snapshot::bloodMoonOmen),
                Codec.BOOL.optionalFieldOf("blood_moon_active", false).forGetter(Snapshot::bloodMoonActive)
        ).apply(i, Snapshot::new));
    }

    private static final Codec<DirectorRuntimeData> CODEC = Snapshot.CODEC.xmap(snapshot -> {
        DirectorRuntimeData data = new DirectorRuntimeData();
        // Copies into this object's own HashMap, so later put and remove calls work no matter what
        // kind of map the decoder produced.
        data.players.putAll(snapshot.players());
        data.lastTimeOfDay = snapshot.lastTimeOfDay();
        data.wasThundering = snapshot.wasThundering();
        data.bloodMoonOmen = snapshot.bloodMoonOmen();
        data.bloodMoonActive = snapshot.bloodMoonActive();
        return data;
    }, data -> new Snapshot(Map.copyOf(data.players), data.lastTimeOfDay,
            data.wasThundering, data.bloodMoonOmen, data.bloodMoonActive));

    public static final SavedDataType<DirectorRuntimeData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("escalation", "director_runtime"),
            DirectorRuntimeData::new, CODEC, null);

    /**
     * Holds only players with a non-empty state, because put() removes empty ones.
     */
    private final Map<UUID, PlayerState> players = new HashMap<>();
    /**
     * -1 until a time of day has been recorded.
     */
    private long lastTimeOfDay = -1L;
    private boolean wasThundering;
    private boolean bloodMoonOmen;
    private boolean bloodMoonActive;

    public static DirectorRuntimeData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * Returns an unmodifiable copy, so changes must go through put, remove or replace to mark the
     * data dirty.
     */
    Map<UUID, PlayerState> players() { return Map.copyOf(players); }
    long lastTimeOfDay() { return lastTimeOfDay; }
    boolean wasThundering() { return wasThundering; }
    boolean bloodMoonOmen() { return bloodMoonOmen; }
    boolean bloodMoonActive() { return bloodMoonActive; }

    void put(UUID playerId, PlayerState state) {
        if (state.isEmpty()) {
            remove(playerId);
        } else if (!state.equals(players.put(playerId, state))) {
            setDirty();
        }
    }

    void remove(UUID playerId) {
        // Removing an unknown player changes nothing and marks nothing.
        if (players.remove(playerId) != null) setDirty();
    }

    void replace(Map<UUID, PlayerState> nextPlayers, long nextLastTimeOfDay,
                 boolean nextWasThundering, boolean nextBloodMoonOmen,
                 boolean nextBloodMoonActive) {
        // When every value already matches, nothing is written and the data stays clean.
        if (players.equals(nextPlayers) && lastTimeOfDay == nextLastTimeOfDay
                && wasThundering == nextWasThundering
                && bloodMoonOmen == nextBloodMoonOmen
                && bloodMoonActive == nextBloodMoonActive) return;
        // Clearing first drops any player missing from nextPlayers.
        players.clear();
        players.putAll(nextPlayers);
        lastTimeOfDay = nextLastTimeOfDay;
        wasThundering = nextWasThundering;
        bloodMoonOmen = nextBloodMoonOmen;
        bloodMoonActive = nextBloodMoonActive;
        setDirty();
    }

    /**
     * Leaves the player map untouched and marks the data dirty only when one of the four values
     * differs.
     */
    void setGlobal(long nextLastTimeOfDay, boolean nextWasThundering,
                   boolean nextBloodMoonOmen, boolean nextBloodMoonActive) {
        if (lastTimeOfDay == nextLastTimeOfDay && wasThundering == nextWasThundering
                && bloodMoonOmen == nextBloodMoonOmen
                && bloodMoonActive == nextBloodMoonActive) return;
        lastTimeOfDay = nextLastTimeOfDay;
        wasThundering = nextWasThundering;
        bloodMoonOmen = nextBloodMoonOmen;
        bloodMoonActive = nextBloodMoonActive;
        setDirty();
    }
}
