/*
 * Static helpers shared by gameplay code: a level lookup by dimension id string, overflow-capped
 * counters, and builders that return a new WarOperation copying the source with chosen fields
 * replaced. It also sends a translated message to a coalition's online members and lists a
 * coalition's operations in a stable order.
 */
package net.belnenor.strategic.gameplay;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.belnenor.strategic.CoalitionState;
import net.belnenor.strategic.StrategicData;
import net.belnenor.strategic.WarOperation;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

final class GameplaySupport {
    private GameplaySupport() {
    }

    static Optional<CoalitionState> coalitionOf(StrategicData data, ServerPlayer player) {
        return data.coalitionForMember(player.getUUID());
    }

    /**
     * Linear scan over loaded levels; returns null when none matches, so callers must handle a
     * missing level.
     */
    static ServerLevel level(MinecraftServer server, String dimension) {
        for (ServerLevel level : server.getAllLevels()) {
            if (level.dimension().identifier().toString().equals(dimension)) {
                return level;
            }
        }
        return null;
    }

    static String dimension(Level level) {
        return level.dimension().identifier().toString();
    }

    /**
     * Stays at Integer.MAX_VALUE instead of wrapping to a negative revision.
     */
    static int nextRevision(int revision) {
        return revision == Integer.MAX_VALUE ? revision : revision + 1;
    }

    /**
     * A negative left counts as 0, and a non-positive right is ignored. Overflow returns
     * Long.MAX_VALUE, e.g. (Long.MAX_VALUE - 1, 5) gives Long.MAX_VALUE and (-3, -2) gives 0.
     */
    static long saturatedAdd(long left, long right) {
        if (right <= 0L) {
            return Math.max(0L, left);
        }
        try {
            return Math.addExact(Math.max(0L, left), right);
        } catch (ArithmeticException ignored) {
            return Long.MAX_VALUE;
        }
    }

    /**
     * Keeps the source's identity, coalition, type, theater, target, creation time, seed and
     * reserved cost; the timestamp after createdAt becomes now, and the remaining fields come from
     * the arguments.
     */
    static WarOperation operation(
            WarOperation source,
            WarOperation.Phase phase,
            WarOperation.Outcome outcome,
            long now,
            Map<UUID, WarOperation.Participation> participants,
            List<UUID> actors,
            WarOperation.RuntimeState runtime,
            boolean effectsApplied) {
        return new WarOperation(
                source.id(),
                source.coalitionId(),
                source.type(),
                phase,
                outcome,
                source.theaterId(),
                source.target(),
                source.createdAt(),
                now,
                source.seed(),
                participants,
                actors,
                source.reservedCost(),
                runtime,
                effectsApplied);
    }

    /**
     * Replaces phase and runtime state and keeps outcome, participants, actors and the effects
     * flag.
     */
    static WarOperation withRuntime(
            WarOperation source,
            WarOperation.Phase phase,
            long now,
            WarOperation.RuntimeState runtime) {
        return operation(
                source,
                phase,
                source.outcome(),
                now,
                source.participants(),
                source.actors(),
                runtime,
                source.effectsApplied());
    }

    /**
     * Copies actors into an immutable list, so later changes to the caller's list do not reach the
     * operation; List.copyOf rejects null elements.
     */
    static WarOperation withActors(
            WarOperation source,
            List<UUID> actors,
            long now) {
        return operation(
                source,
                source.phase(),
                source.outcome(),
                now,
                source.participants(),
                List.copyOf(actors),
                source.runtime(),
                source.effectsApplied());
    }

    /**
     * Adds to one player's running totals, starting from zeros for a new player. Negative damage,
     * objective or tick values are ignored, so damage 4 plus -2 stays 4. Presence is sticky: once
     * true it stays true.
     */
    static WarOperation addParticipation(
            WarOperation source,
            UUID playerId,
            double damage,
            double objective,
            long activeTicks,
            boolean present,
            long now) {
        LinkedHashMap<UUID, WarOperation.Participation> next =
                new LinkedHashMap<>(source.participants());
        WarOperation.Participation current =
                next.getOrDefault(
                        playerId,
                        new WarOperation.Participation(0.0D, 0.0D, 0L, false));
        next.put(
                playerId,
                new WarOperation.Participation(
                        current.damage() + Math.max(0.0D, damage),
                        current.objective() + Math.max(0.0D, objective),
                        saturatedAdd(current.activeTicks(), Math.max(0L, activeTicks)),
                        current.presentAtResolution() || present));
        // Stored as an immutable map, so the returned operation cannot be changed through the
        // participant map.
        return operation(
                source,
                source.phase(),
                source.outcome(),
                now,
                Map.copyOf(next),
                source.actors(),
                source.runtime(),
                source.effectsApplied());
    }

    /**
     * Ends the operation: victory gives COMPLETE with COALITION_VICTORY, otherwise FAILED with
     * HORDE_VICTORY. Participations are rebuilt field by field, and runtime keeps subphase,
     * deadline, reward flag and markers while its third value is set to 1.0.
     */
    static WarOperation resolve(
            WarOperation source,
            boolean coalitionVictory,
            long now,
            boolean effectsApplied) {
        LinkedHashMap<UUID, WarOperation.Participation> participants = new LinkedHashMap<>();
        source.participants()
                .forEach(
                        (id, value) ->
                                participants.put(
                                        id,
                                        new WarOperation.Participation(
                                                value.damage(),
                                                value.objective(),
                                                value.activeTicks(),
                                                value.presentAtResolution())));
        WarOperation.RuntimeState runtime =
                new WarOperation.RuntimeState(
                        source.runtime().subphase(),
                        source.runtime().phaseDeadline(),
                        1.0D,
                        source.runtime().rewardClaimed(),
                        source.runtime().markers());
        return operation(
                source,
                coalitionVictory ? WarOperation.Phase.COMPLETE : WarOperation.Phase.FAILED,
                coalitionVictory
                        ? WarOperation.Outcome.COALITION_VICTORY
                        : WarOperation.Outcome.HORDE_VICTORY,
                now,
                Map.copyOf(participants),
                source.actors(),
                runtime,
                effectsApplied);
    }

    /**
     * Only members who are online receive the message; offline members are skipped without
     * queuing.
     */
    static void broadcast(
            MinecraftServer server,
            CoalitionState coalition,
            String translationKey,
            Object... arguments) {
        for (UUID member : coalition.members().keySet()) {
            ServerPlayer player = server.getPlayerList().getPlayer(member);
            if (player != null) {
                player.sendSystemMessage(Component.translatable(translationKey, arguments));
            }
        }
    }

    /**
     * Returns an immutable list ordered by creation time; operations created at the same time are
     * ordered by id string, so the order is the same on every call.
     */
    static List<WarOperation> coalitionOperations(StrategicData data, UUID coalitionId) {
        ArrayList<WarOperation> out = new ArrayList<>();
        for (WarOperation operation : data.operationSnapshot().values()) {
            if (operation.coalitionId().equals(coalitionId)) {
                out.add(operation);
            }
        }
        out.sort(
                Comparator.comparingLong(WarOperation::createdAt)
                        .thenComparing(candidate -> candidate.id().toString()));
        return List.copyOf(out);
    }
}
