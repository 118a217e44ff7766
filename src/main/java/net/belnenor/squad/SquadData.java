/*
 * Stores each squad's State record by squad UUID in overworld saved data, encoded as a
 * string-keyed map. State is immutable: callers read it with state, build a changed copy (for
 * example through withMembers) and store it back with put, which marks the data dirty; a change
 * made any other way is not saved. The compact constructor and the optional codec fields together
 * keep both decoded and newly built States sorted, deduplicated, and free of roles or bait that
 * point outside the roster.
 */
package net.belnenor.squad;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * All squad state, persisted, keyed by squad id.
 */
public final class SquadData extends SavedData {
    /** Commander timers persisted across restarts. */
    public record Timers(Optional<String> midSwitch, long switchCooldown, long reengageAt,
                         long volleyCooldown, long pendingVolley) {
        /**
         * All four counters use -1 as unset, the same value the codec substitutes for a missing
         * field, so an absent timers block decodes the same as EMPTY.
         */
        static final Timers EMPTY = new Timers(Optional.empty(), -1, -1, -1, -1);
        static final Codec<Timers> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.optionalFieldOf("mid_switch").forGetter(Timers::midSwitch),
                Codec.LONG.optionalFieldOf("switch_cooldown", -1L).forGetter(Timers::switchCooldown),
                Codec.LONG.optionalFieldOf("reengage_at", -1L).forGetter(Timers::reengageAt),
                Codec.LONG.optionalFieldOf("volley_cooldown", -1L).forGetter(Timers::volleyCooldown),
                Codec.LONG.optionalFieldOf("pending_volley", -1L).forGetter(Timers::pendingVolley)
        ).apply(i, Timers::new));
    }

    /** Wire/disk (de)serialized. Later fields use optionalFieldOf so old saves
     *  still load. */
    public record State(List<UUID> members, Optional<UUID> packOwner, String approach,
                        String doctrine, Optional<UUID> currentTarget, boolean withdrew,
                        double withdrawAt, boolean committed, List<Double> battle,
                        Optional<UUID> armedBait, long reattackAt,
                        Map<UUID, List<String>> roles, Timers timers) {
        /** Replaces the roster, sorted and distinct. Survivor memory shrinks
         *  when the force does, and flags follow the roster. */
        public State withMembers(List<UUID> newMembers) {
            // Duplicates are dropped before counting, so a repeated id does not inflate the roster
            // size used below.
            List<UUID> m = newMembers.stream().distinct().sorted().toList();
            List<Double> bat = this.battle;
            // Only an eight-entry battle list is adjusted, and only its first entry; lists of any
            // other length pass through unchanged.
            if (bat.size() == 8) {
                ArrayList<Double> b = new ArrayList<>(bat);
                double startedFrom = b.get(0);
                // The first entry falls by the number of members lost, but not below the new
                // roster size. A roster of 6 shrinking to 4 with a first entry of 9 gives max(4,
                // 9-2) = 7; a growing roster subtracts nothing.
                b.set(0, Math.max((double) m.size(), startedFrom - Math.max(0, members.size() - m.size())));
                bat = List.copyOf(b);
            }
            Set<UUID> set = Set.copyOf(m);
            // Bait and roles belonging to dropped members are discarded; approach, doctrine,
            // target and timers carry over unchanged.
            return new State(m, packOwner, approach, doctrine, currentTarget, withdrew,
                    withdrawAt, committed, bat, armedBait.filter(set::contains), reattackAt,
                    roles.entrySet().stream().filter(e -> set.contains(e.getKey()))
                            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)),
                    timers);
        }

        /** Defensive normalization: the compact constructor runs on every
         *  construction, including decode, so all instances satisfy the
         *  class invariants. */
        public State {
            // This runs on decode too, so the rules hold for every instance: members are distinct
            // and in UUID order, battle and role lists are unmodifiable copies, armedBait is empty
            // unless it names a member, and roles exist only for members.
            members = members.stream().distinct().sorted().toList();
            battle = List.copyOf(battle);
            Set<UUID> roster = Set.copyOf(members);
            armedBait = armedBait.filter(roster::contains);
            roles = roles.entrySet().stream().filter(e -> roster.contains(e.getKey()))
                    .collect(Collectors.toUnmodifiableMap(
                            Map.Entry::getKey, e -> List.copyOf(e.getValue())));
        }

        /**
         * Only members is required; defaults such as 0.5 for withdraw_at and -1 for reattack_at
         * let records saved without newer fields load.
         */
        static final Codec<State> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.CODEC.listOf().fieldOf("members").forGetter(State::members),
                UUIDUtil.CODEC.optionalFieldOf("pack_owner").forGetter(State::packOwner),
                Codec.STRING.optionalFieldOf("approach", "approach_direct").forGetter(State::approach),
                Codec.STRING.optionalFieldOf("doctrine", "").forGetter(State::doctrine),
                UUIDUtil.CODEC.optionalFieldOf("current_target").forGetter(State::currentTarget),
                Codec.BOOL.optionalFieldOf("withdrew", false).forGetter(State::withdrew),
                Codec.DOUBLE.optionalFieldOf("withdraw_at", 0.5).forGetter(State::withdrawAt),
                Codec.BOOL.optionalFieldOf("committed", false).forGetter(State::committed),
                Codec.DOUBLE.listOf().optionalFieldOf("battle", List.of()).forGetter(State::battle),
                UUIDUtil.CODEC.optionalFieldOf("armed_bait").forGetter(State::armedBait),
                Codec.LONG.optionalFieldOf("reattack_at", -1L).forGetter(State::reattackAt),
                Codec.unboundedMap(UUIDUtil.STRING_CODEC, Codec.STRING.listOf())
                        .optionalFieldOf("roles", Map.of()).forGetter(State::roles),
                Timers.CODEC.optionalFieldOf("timers", Timers.EMPTY).forGetter(State::timers)
        ).apply(i, State::new));
    }

    private static final Codec<SquadData> CODEC =
            Codec.unboundedMap(UUIDUtil.STRING_CODEC, State.CODEC).xmap(map -> {
                SquadData d = new SquadData();
                d.squads.putAll(map);
                return d;
            }, d -> Map.copyOf(d.squads));

    public static final SavedDataType<SquadData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("escalation", "squads"),
            SquadData::new, CODEC, null);

    private final Map<UUID, State> squads = new HashMap<>();

    public static SquadData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * Returns null for an unknown squad id.
     */
    public State state(UUID id) { return squads.get(id); }

    public void put(UUID id, State s) { squads.put(id, s); setDirty(); }

    /**
     * Marks dirty only when an entry was actually removed.
     */
    public void remove(UUID id) { if (squads.remove(id) != null) setDirty(); }
}
