/*
 * Manages strongholds kept in StrategicData: declaring one around a war table, registering
 * objectives, setting alert levels, damaging, disabling and repairing objectives, and keeping a
 * bounded ledger of block changes that members can restore later. Each mutating method first
 * rejects a non-writable schema and then looks up the stronghold. On success it writes a new
 * StrongholdState built by copy, which advances the revision. When damage disables an objective,
 * damageObjective calls recordMutation to log the block before turning it to air, and
 * restoreMutation later rebuilds the logged block from its snapshot through state.
 */
package net.belnenor.strategic.gameplay;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.belnenor.content.ContentKeys;
import net.belnenor.strategic.CampaignArc;
import net.belnenor.strategic.CampaignService;
import net.belnenor.strategic.CoalitionState;
import net.belnenor.strategic.DimensionPos;
import net.belnenor.strategic.StrategicData;
import net.belnenor.strategic.StrategicService;
import net.belnenor.strategic.StrongholdState;
import net.belnenor.util.WorldRules;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** Commander-authorized declaration, objective attribution and bounded damage/repair. */
public final class StrongholdRuntime {
    /**
     * Shared outcome codes; SUCCESS together with changed false marks a no-op, such as
     * re-registering an existing objective, setting the current alert again, or restoring an
     * already restored record.
     */
    public enum Result {
        SUCCESS, NOT_FOUND, NOT_AUTHORIZED, ALREADY_DECLARED, OVERLAPS,
        OUTSIDE_BOUNDARY, OBJECTIVE_LIMIT, INVALID_STATE, CURRENT_STATE_CHANGED, PROTECTED, SCHEMA_TOO_NEW
    }

    /**
     * changed is true only when a new StrongholdState was written to data. stronghold is empty
     * when no stronghold was found. In declare it may instead hold the active stronghold, an
     * overlapping one, or the unsaved proposal that StrategicService refused.
     */
    public record Change(Result result, Optional<StrongholdState> stronghold, boolean changed) {}

    private StrongholdRuntime() {}

    /**
     * Checks run in a fixed order: schema, commander rights, an existing active primary
     * stronghold, the physical war-table checks, then spacing against other strongholds; only
     * after StrategicService accepts the new state are the milestone and broadcast issued.
     */
    public static Change declare(MinecraftServer server, ServerPlayer actor, BlockPos warTable,
                                 String name, int radius) {
        StrategicData data = StrategicData.get(server);
        if (!data.isWritableSchema()) return change(Result.SCHEMA_TOO_NEW, null, false);
        CoalitionState coalition = data.coalitionForMember(actor.getUUID()).orElse(null);
        if (coalition == null || !coalition.canManage(actor.getUUID())) {
            return change(Result.NOT_AUTHORIZED, null, false);
        }
        // A primary stronghold id that points to a missing or inactive stronghold does not block a
        // new declaration.
        StrongholdState current = coalition.primaryStrongholdId().flatMap(data::stronghold)
                .filter(StrongholdState::active).orElse(null);
        if (current != null) return change(Result.ALREADY_DECLARED, current, false);
        // The actor must be in a server level with the table loaded, within 8 blocks of the table
        // centre (64 is 8 squared), the block must really be the war table, and WorldRules must
        // allow the actor to destroy it.
        if (!(actor.level() instanceof ServerLevel level) || !level.isLoaded(warTable)
                || actor.distanceToSqr(warTable.getX() + .5, warTable.getY() + .5, warTable.getZ() + .5) > 64.0
                || !level.getBlockState(warTable).is(ContentKeys.block(ContentKeys.WAR_TABLE))
                || !WorldRules.canDestroy(level, warTable, actor)) {
            return change(Result.PROTECTED, null, false);
        }
        DimensionPos anchor = DimensionPos.of(actor.level().dimension(), warTable);
        // Radius is clamped to 16..96, so a request of 200 becomes 96 and a request of 5 becomes
        // 16.
        int boundedRadius = Math.max(16, Math.min(96, radius));
        for (StrongholdState other : data.strongholdSnapshot().values()) {
            if (!other.active() || !other.anchor().dimension().equals(anchor.dimension())) continue;
            // Anchors must be further apart than both radii plus a 16-block gap. Example: another
            // radius 40 and new radius 32 give a minimum of 88, so any squared anchor distance
            // below 7744 is reported as OVERLAPS.
            double minimum = other.radius() + boundedRadius + 16.0;
            if (other.anchor().blockPos().distSqr(warTable) < minimum * minimum)
                return change(Result.OVERLAPS, other, false);
        }
        UUID id = UUID.randomUUID();
        // The war-table objective gets the same deterministic id scheme that registerObjective
        // uses, so registering it again later finds it instead of adding a duplicate.
        UUID tableObjectiveId = objectiveId(id, StrongholdState.ObjectiveType.WAR_TABLE, anchor);
        // The table starts at 250 out of a maximum of 250 integrity and is marked required.
        StrongholdState.Objective table = new StrongholdState.Objective(tableObjectiveId,
                StrongholdState.ObjectiveType.WAR_TABLE, anchor, 250, 250, true);
        // A new stronghold starts CALM with an empty ledger, active, stamped with the overworld
        // game time, at revision 1.
        StrongholdState stronghold = new StrongholdState(id, coalition.id(), name, anchor, boundedRadius,
                List.of(table), StrongholdState.AlertLevel.CALM, List.of(), true,
                server.overworld().getGameTime(), 1);
        StrategicService.Result result = StrategicService.declareStronghold(data, actor.getUUID(), stronghold);
        // Only NOT_AUTHORIZED is passed through from the service; every other refusal becomes
        // INVALID_STATE, and nothing is stored.
        if (result != StrategicService.Result.SUCCESS)
            return change(result == StrategicService.Result.NOT_AUTHORIZED ? Result.NOT_AUTHORIZED : Result.INVALID_STATE,
                    stronghold, false);
        CampaignService.record(data, coalition.id(), CampaignArc.Milestone.STRONGHOLD_DECLARED, 1,
                server.overworld().getGameTime());
        GameplaySupport.broadcast(server, coalition, "message.escalation.stronghold.declared", stronghold.name());
        return change(Result.SUCCESS, stronghold, true);
    }

    /**
     * Requires a coalition manager and a position inside the stronghold boundary. The existing-id
     * check comes before the 24-objective limit, so a full stronghold still answers SUCCESS for an
     * objective it already has.
     */
    public static Change registerObjective(StrategicData data, UUID strongholdId, UUID actorId,
                                           StrongholdState.ObjectiveType type, DimensionPos position,
                                           int integrity, boolean required) {
        if (!data.isWritableSchema()) return change(Result.SCHEMA_TOO_NEW, null, false);
        StrongholdState stronghold = data.stronghold(strongholdId).orElse(null);
        if (stronghold == null) return change(Result.NOT_FOUND, null, false);
        CoalitionState coalition = data.coalition(stronghold.coalitionId()).orElse(null);
        if (coalition == null || !coalition.canManage(actorId)) return change(Result.NOT_AUTHORIZED, stronghold, false);
        if (!contains(stronghold, position)) return change(Result.OUTSIDE_BOUNDARY, stronghold, false);
        UUID objectiveId = objectiveId(stronghold.id(), type, position);
        ArrayList<StrongholdState.Objective> objectives = new ArrayList<>(stronghold.objectives());
        StrongholdState.Objective existing = objectives.stream().filter(objective -> objective.id().equals(objectiveId))
                .findFirst().orElse(null);
        // Same stronghold, type and position always produce the same id, so a repeat registration
        // returns without writing or bumping the revision.
        if (existing != null) return change(Result.SUCCESS, stronghold, false);
        if (objectives.size() >= 24) return change(Result.OBJECTIVE_LIMIT, stronghold, false);
        // Integrity is clamped to 1..10000; for example 0 becomes 1 and 50000 becomes 10000. The
        // new objective starts at full integrity.
        int maximum = Math.max(1, Math.min(10_000, integrity));
        objectives.add(new StrongholdState.Objective(objectiveId, type, position, maximum, maximum, required));
        // Sorting by id string keeps the stored order independent of the order in which objectives
        // were registered.
        objectives.sort(Comparator.comparing(objective -> objective.id().toString()));
        StrongholdState updated = copy(stronghold, objectives, stronghold.alertLevel(),
                stronghold.damageLedger(), stronghold.active());
        data.putStronghold(updated);
        return change(Result.SUCCESS, updated, true);
    }

    /**
     * A null alert is treated as CALM.
     */
    public static Change setAlert(StrategicData data, UUID strongholdId, StrongholdState.AlertLevel alert) {
        if (!data.isWritableSchema()) return change(Result.SCHEMA_TOO_NEW, null, false);
        StrongholdState stronghold = data.stronghold(strongholdId).orElse(null);
        if (stronghold == null) return change(Result.NOT_FOUND, null, false);
        StrongholdState.AlertLevel safe = alert == null ? StrongholdState.AlertLevel.CALM : alert;
        // An unchanged level returns early so the revision does not advance.
        if (stronghold.alertLevel() == safe) return change(Result.SUCCESS, stronghold, false);
        StrongholdState updated = copy(stronghold, stronghold.objectives(), safe,
                stronghold.damageLedger(), stronghold.active());
        data.putStronghold(updated);
        return change(Result.SUCCESS, updated, true);
    }

    /**
     * Lookups come first, then the world checks (attacker in a server level, same dimension as the
     * objective, destruction allowed by WorldRules), and only then the disabled and amount checks.
     * An unknown objective therefore reports NOT_FOUND before PROTECTED.
     */
    public static Change damageObjective(StrategicData data, UUID strongholdId, UUID objectiveId,
                                         LivingEntity attacker, int amount) {
        if (!data.isWritableSchema()) return change(Result.SCHEMA_TOO_NEW, null, false);
        StrongholdState stronghold = data.stronghold(strongholdId).orElse(null);
        if (stronghold == null) return change(Result.NOT_FOUND, null, false);
        StrongholdState.Objective objective = stronghold.objectives().stream()
                .filter(value -> value.id().equals(objectiveId)).findFirst().orElse(null);
        if (objective == null) return change(Result.NOT_FOUND, stronghold, false);
        if (!(attacker.level() instanceof ServerLevel level)
                || !objective.position().dimension().equals(GameplaySupport.dimension(level))
                || !WorldRules.canDestroy(level, objective.position().blockPos(), attacker)) {
            return change(Result.PROTECTED, stronghold, false);
        }
        // Hitting an already disabled objective, or an amount of zero or less, is rejected without
        // changing the alert.
        if (objective.disabled() || amount <= 0) return change(Result.INVALID_STATE, stronghold, false);
        ArrayList<StrongholdState.Objective> objectives = new ArrayList<>();
        boolean disabledNow = false;
        for (StrongholdState.Objective candidate : stronghold.objectives()) {
            StrongholdState.Objective next = candidate.id().equals(objectiveId) ? candidate.damage(amount) : candidate;
            // disabledNow is set only on the hit that flips the objective from enabled to
            // disabled, so the block is removed once and later hits cannot reach here because of
            // the disabled check above.
            if (candidate.id().equals(objectiveId) && !candidate.disabled() && next.disabled()) disabledNow = true;
            objectives.add(next);
        }
        // Any accepted hit forces the alert to SIEGE, whatever the previous level was.
        StrongholdState updated = copy(stronghold, objectives, StrongholdState.AlertLevel.SIEGE,
                stronghold.damageLedger(), stronghold.active());
        // The damaged state is stored before recordMutation runs, because recordMutation reloads
        // the stronghold from data and builds on this revision.
        data.putStronghold(updated);
        if (disabledNow) {
            BlockPos position = objective.position().blockPos();
            BlockState original = level.getBlockState(position);
            // Air and blocks with a block entity are left in place; recordMutation would refuse a
            // block entity anyway, since a snapshot holds only the block id and properties.
            if (!original.isAir() && level.getBlockEntity(position) == null) {
                UUID operationId = ObjectiveSiegeRuntime.operationIdOf(attacker).orElse(new UUID(0L, 0L));
                Change recorded = recordMutation(data, strongholdId, operationId, level, position,
                        original, Blocks.AIR.defaultBlockState(), level.getServer().overworld().getGameTime());
                // The block is cleared only once the ledger holds its original, so every removal
                // can be restored. The stronghold is then re-read to include the ledger entry and
                // its newer revision.
                if (recorded.result() == Result.SUCCESS) {
                    level.setBlockAndUpdate(position, Blocks.AIR.defaultBlockState());
                    updated = data.stronghold(strongholdId).orElse(updated);
                }
            }
        }
        return change(Result.SUCCESS, updated, true);
    }

    /** Marks an objective as disabled after its block was removed. */
    public static Change noteObjectiveRemoved(StrategicData data, UUID strongholdId, UUID objectiveId,
                                              LivingEntity responsible) {
        // Unlike damageObjective, this damages the objective by its full maximum integrity, sets
        // the alert to ALERT even if it was SIEGE, and neither touches the world nor adds a ledger
        // entry. An already disabled objective returns SUCCESS without a write.
        if (!data.isWritableSchema()) return change(Result.SCHEMA_TOO_NEW, null, false);
        StrongholdState stronghold = data.stronghold(strongholdId).orElse(null);
        if (stronghold == null) return change(Result.NOT_FOUND, null, false);
        StrongholdState.Objective objective = stronghold.objectives().stream()
                .filter(value -> value.id().equals(objectiveId)).findFirst().orElse(null);
        if (objective == null) return change(Result.NOT_FOUND, stronghold, false);
        if (!(responsible.level() instanceof ServerLevel level)
                || !objective.position().dimension().equals(GameplaySupport.dimension(level))
                || !WorldRules.canDestroy(level, objective.position().blockPos(), responsible)) {
            return change(Result.PROTECTED, stronghold, false);
        }
        if (objective.disabled()) return change(Result.SUCCESS, stronghold, false);
        ArrayList<StrongholdState.Objective> objectives = new ArrayList<>();
        for (StrongholdState.Objective candidate : stronghold.objectives()) {
            objectives.add(candidate.id().equals(objectiveId) ? candidate.damage(candidate.maxIntegrity()) : candidate);
        }
        StrongholdState updated = copy(stronghold, objectives, StrongholdState.AlertLevel.ALERT,
                stronghold.damageLedger(), stronghold.active());
        data.putStronghold(updated);
        return change(Result.SUCCESS, updated, true);
    }

    /** Repairs one objective by the given amount. */
    public static Change repairObjective(StrategicData data, UUID strongholdId, UUID objectiveId,
                                         ServerPlayer actor, int amount) {
        // Any coalition member may repair, not only managers.
        if (!data.isWritableSchema()) return change(Result.SCHEMA_TOO_NEW, null, false);
        StrongholdState stronghold = data.stronghold(strongholdId).orElse(null);
        if (stronghold == null) return change(Result.NOT_FOUND, null, false);
        CoalitionState coalition = data.coalition(stronghold.coalitionId()).orElse(null);
        if (coalition == null || !coalition.contains(actor.getUUID())) {
            return change(Result.NOT_AUTHORIZED, stronghold, false);
        }
        StrongholdState.Objective target = stronghold.objectives().stream()
                .filter(objective -> objective.id().equals(objectiveId)).findFirst().orElse(null);
        if (target == null) return change(Result.NOT_FOUND, stronghold, false);
        // The actor must stand within 8 blocks of the loaded objective block in the same
        // dimension, the block must not be air, and WorldRules must allow the actor to destroy it.
        if (!(actor.level() instanceof ServerLevel level)
                || !target.position().dimension().equals(GameplaySupport.dimension(level))
                || !level.isLoaded(target.position().blockPos())
                || actor.distanceToSqr(target.position().blockPos().getX() + .5,
                target.position().blockPos().getY() + .5, target.position().blockPos().getZ() + .5) > 64.0
                || level.getBlockState(target.position().blockPos()).isAir()
                || !WorldRules.canDestroy(level, target.position().blockPos(), actor)) {
            return change(Result.PROTECTED, stronghold, false);
        }
        ArrayList<StrongholdState.Objective> objectives = new ArrayList<>();
        boolean found = false;
        boolean changed = false;
        for (StrongholdState.Objective objective : stronghold.objectives()) {
            if (!objective.id().equals(objectiveId)) {
                objectives.add(objective);
            } else {
                found = true;
                StrongholdState.Objective repaired = objective.repair(amount);
                // The change is detected by record equality, so a repair that returns an equal
                // objective ends as SUCCESS without a write or a revision bump.
                changed = !repaired.equals(objective);
                objectives.add(repaired);
            }
        }
        if (!found) return change(Result.NOT_FOUND, stronghold, false);
        if (!changed) return change(Result.SUCCESS, stronghold, false);
        StrongholdState updated = copy(stronghold, objectives, stronghold.alertLevel(),
                stronghold.damageLedger(), stronghold.active());
        data.putStronghold(updated);
        return change(Result.SUCCESS, updated, true);
    }

    /**
     * Logs one block change for later restoration. Positions outside the boundary and blocks with
     * a block entity are rejected. At most one unrestored record exists per position, and the
     * ledger holds at most 256 records.
     */
    public static Change recordMutation(StrategicData data, UUID strongholdId, UUID operationId,
                                        ServerLevel level, BlockPos position, BlockState original,
                                        BlockState expectedCurrent, long now) {
        if (!data.isWritableSchema()) return change(Result.SCHEMA_TOO_NEW, null, false);
        StrongholdState stronghold = data.stronghold(strongholdId).orElse(null);
        if (stronghold == null) return change(Result.NOT_FOUND, null, false);
        DimensionPos global = DimensionPos.of(level.dimension(), position);
        if (!contains(stronghold, global)) return change(Result.OUTSIDE_BOUNDARY, stronghold, false);
        if (level.getBlockEntity(position) != null) return change(Result.INVALID_STATE, stronghold, false);
        StrongholdState.BlockSnapshot before = snapshot(original);
        StrongholdState.BlockSnapshot after = snapshot(expectedCurrent);
        ArrayList<StrongholdState.DamageRecord> ledger = new ArrayList<>(stronghold.damageLedger());
        StrongholdState.DamageRecord existing = ledger.stream()
                .filter(record -> !record.restored() && record.position().equals(global))
                .findFirst().orElse(null);
        // The open record keeps its id, operation id and recordedAt. Only the expected current
        // state is updated, and the record moves to the end of the list. Example: stone struck to
        // cobblestone and then to air keeps stone as the original and air as the expected state,
        // and the operationId passed in this time is not stored.
        if (existing != null) {
            ledger.remove(existing);
            // The bounded ledger preserves the pre-attack original across repeated strikes.
            ledger.add(new StrongholdState.DamageRecord(existing.id(), existing.operationId(), global,
                    existing.original(), after, existing.recordedAt(), false));
        } else {
            // When the ledger is full, the oldest restored record is evicted first, because it can
            // no longer be used.
            if (ledger.size() >= 256) {
                ledger.stream().filter(StrongholdState.DamageRecord::restored)
                        .min(Comparator.comparingLong(StrongholdState.DamageRecord::recordedAt))
                        .ifPresent(ledger::remove);
            }
            // If no restored record exists, the first entry is dropped. Updates re-append at the
            // end, so this is the least recently touched record even if it is still unrestored.
            if (ledger.size() >= 256) ledger.removeFirst();
            UUID recordId = UUID.randomUUID();
            ledger.add(new StrongholdState.DamageRecord(recordId, operationId, global,
                    before, after, now, false));
        }
        StrongholdState updated = copy(stronghold, stronghold.objectives(), stronghold.alertLevel(),
                ledger, stronghold.active());
        data.putStronghold(updated);
        return change(Result.SUCCESS, updated, true);
    }

    /**
     * Any coalition member may restore. The actor must be in the record's level, within 8 blocks
     * of the loaded position, and allowed by WorldRules to destroy there.
     */
    public static Change restoreMutation(MinecraftServer server, UUID strongholdId, UUID recordId,
                                         ServerPlayer actor) {
        StrategicData data = StrategicData.get(server);
        if (!data.isWritableSchema()) return change(Result.SCHEMA_TOO_NEW, null, false);
        StrongholdState stronghold = data.stronghold(strongholdId).orElse(null);
        if (stronghold == null) return change(Result.NOT_FOUND, null, false);
        CoalitionState coalition = data.coalition(stronghold.coalitionId()).orElse(null);
        if (coalition == null || !coalition.contains(actor.getUUID()))
            return change(Result.NOT_AUTHORIZED, stronghold, false);
        StrongholdState.DamageRecord record = stronghold.damageLedger().stream()
                .filter(damageRecord -> damageRecord.id().equals(recordId)).findFirst().orElse(null);
        if (record == null) return change(Result.NOT_FOUND, stronghold, false);
        if (record.restored()) return change(Result.SUCCESS, stronghold, false);
        ServerLevel level = GameplaySupport.level(server, record.position().dimension());
        BlockPos position = record.position().blockPos();
        if (level == null || actor.level() != level || !level.isLoaded(position)
                || actor.distanceToSqr(position.getX() + .5, position.getY() + .5, position.getZ() + .5) > 64.0) {
            return change(Result.INVALID_STATE, stronghold, false);
        }
        // The block must still exactly match the logged expected state, so a block changed by
        // anything else since then is not overwritten.
        if (!snapshot(level.getBlockState(position)).equals(record.expectedCurrent()))
            return change(Result.CURRENT_STATE_CHANGED, stronghold, false);
        if (!WorldRules.canDestroy(level, position, actor))
            return change(Result.PROTECTED, stronghold, false);
        // Returns null when the logged id or any property no longer resolves, and nothing is
        // placed in that case.
        BlockState restored = state(record.original());
        if (restored == null || level.getBlockEntity(position) != null)
            return change(Result.INVALID_STATE, stronghold, false);
        level.setBlockAndUpdate(position, restored);
        // The record is kept and marked restored rather than removed, so a second restore returns
        // SUCCESS without changes and ledger eviction prefers it.
        ArrayList<StrongholdState.DamageRecord> ledger = new ArrayList<>();
        for (StrongholdState.DamageRecord value : stronghold.damageLedger()) {
            ledger.add(value.id().equals(recordId)
                    ? new StrongholdState.DamageRecord(value.id(), value.operationId(), value.position(),
                    value.original(), value.expectedCurrent(), value.recordedAt(), true)
                    : value);
        }
        StrongholdState updated = copy(stronghold, stronghold.objectives(), stronghold.alertLevel(),
                ledger, stronghold.active());
        data.putStronghold(updated);
        actor.sendSystemMessage(Component.translatable("message.escalation.stronghold.repair_complete"));
        return change(Result.SUCCESS, updated, true);
    }

    /**
     * Finds an active stronghold in the given dimension whose anchor lies within its radius of the
     * position (inclusive; radius 32 accepts a squared distance of 1024). Where strongholds
     * overlap, the one with the nearest anchor wins.
     */
    public static Optional<StrongholdState> containing(StrategicData data, String dimension, BlockPos position) {
        return data.strongholdSnapshot().values().stream()
                .filter(StrongholdState::active)
                .filter(stronghold -> stronghold.anchor().dimension().equals(dimension)
                        && stronghold.anchor().blockPos().distSqr(position)
                        <= (double) stronghold.radius() * stronghold.radius())
                .min(Comparator.comparingDouble(stronghold -> stronghold.anchor().blockPos().distSqr(position)));
    }

    public static boolean contains(StrongholdState stronghold, DimensionPos position) {
        // A null stronghold or position yields false, so callers can pass lookups that may be
        // empty.
        return stronghold != null && position != null
                && StrategicRules.containsPacked(
                stronghold.anchor().dimension(), stronghold.anchor().position(), stronghold.radius(),
                position.dimension(), position.position());
    }

    /**
     * Keeps identity, name, anchor, radius and declaration time. Only objectives, alert, ledger
     * and the active flag are replaced, and the revision comes from GameplaySupport.nextRevision.
     */
    static StrongholdState copy(StrongholdState source, List<StrongholdState.Objective> objectives,
                                StrongholdState.AlertLevel alert, List<StrongholdState.DamageRecord> ledger,
                                boolean active) {
        return new StrongholdState(source.id(), source.coalitionId(), source.name(), source.anchor(),
                source.radius(), objectives, alert, ledger, active, source.declaredAt(),
                GameplaySupport.nextRevision(source.revision()));
    }

    /**
     * Captures the registry id and every property as name-to-value strings. Map.copyOf makes the
     * map immutable and drops insertion order, so snapshots compare by content, which
     * restoreMutation relies on.
     */
    static StrongholdState.BlockSnapshot snapshot(BlockState state) {
        Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        LinkedHashMap<String, String> properties = new LinkedHashMap<>();
        state.getValues().forEach(entry -> properties.put(entry.property().getName(), entry.valueName()));
        return new StrongholdState.BlockSnapshot(id.toString(), Map.copyOf(properties));
    }

    /**
     * Rebuilds a block state from a snapshot, or returns null. Properties absent from the snapshot
     * keep the block's defaults, and an unknown property name or unparsable value makes the whole
     * result null.
     */
    static BlockState state(StrongholdState.BlockSnapshot snapshot) {
        Identifier id = Identifier.tryParse(snapshot.blockId());
        if (id == null) return null;
        Block block = BuiltInRegistries.BLOCK.getValue(id);
        // The reverse key lookup must equal the parsed id, so an unknown id that the registry
        // resolves to some other block is rejected.
        if (block == null || !BuiltInRegistries.BLOCK.getKey(block).equals(id)) return null;
        BlockState state = block.defaultBlockState();
        for (Map.Entry<String, String> entry : snapshot.properties().entrySet()) {
            Property<?> property = state.getBlock().getStateDefinition().getProperty(entry.getKey());
            if (property == null) return null;
            state = applyProperty(state, property, entry.getValue());
            if (state == null) return null;
        }
        return state;
    }

    /**
     * The type parameter ties the parsed value to its property so setValue type-checks. A value
     * string the property cannot parse yields null.
     */
    private static <T extends Comparable<T>> BlockState applyProperty(BlockState state, Property<T> property,
                                                                     String value) {
        return property.getValue(value).map(parsed -> state.setValue(property, parsed)).orElse(null);
    }

    /**
     * A name-based UUID over "strongholdId|TYPE|dimension|position", so equal inputs always give
     * the same objective id.
     */
    private static UUID objectiveId(UUID strongholdId, StrongholdState.ObjectiveType type, DimensionPos pos) {
        return UUID.nameUUIDFromBytes((strongholdId + "|" + type.name() + "|" + pos.dimension()
                + "|" + pos.position()).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Wraps a possibly null stronghold so every result carries an Optional.
     */
    private static Change change(Result result, StrongholdState stronghold, boolean changed) {
        return new Change(result, Optional.ofNullable(stronghold), changed);
    }
}
