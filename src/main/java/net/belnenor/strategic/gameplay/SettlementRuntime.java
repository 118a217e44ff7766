/*
 * Keeps the SettlementState records in StrategicData in step with the live world. tickNearPlayers
 * discovers and re-evaluates settlements near players. evacuate turns villagers into refugees by
 * tagging them, recording them as TRAVELLING and installing RefugeeEscortGoal. arrived and
 * noteVillagerDeath settle a refugee record as SHELTERED or LOST, and liberate moves a cleared
 * settlement to LIBERATED. Each of these methods returns early unless the schema is writable, and
 * it writes a fresh SettlementState rather than editing one in place. Refugee membership is also
 * kept in entity tags, which restoreRefugee reads to reattach the escort goal.
 */
package net.belnenor.strategic.gameplay;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.belnenor.strategic.CampaignArc;
import net.belnenor.strategic.CampaignService;
import net.belnenor.strategic.CoalitionState;
import net.belnenor.strategic.DimensionPos;
import net.belnenor.strategic.FrontCellKey;
import net.belnenor.strategic.SettlementState;
import net.belnenor.strategic.StrategicData;
import net.belnenor.strategic.StrategicService;
import net.belnenor.strategic.WarOperation;
import net.belnenor.strategic.WarfrontData;
import net.belnenor.strategic.WarfrontService;
import net.belnenor.threat.ThreatManager;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.phys.AABB;

/** Lifecycle of discovered settlements, their refugees, morale, and safety. */
public final class SettlementRuntime {
    /**
     * Presence of this tag is what RefugeeEscortGoal.canUse and evacuate check.
     */
    public static final String REFUGEE_TAG = "escalation.refugee";
    /**
     * Followed directly by the settlement UUID string; uuidTag parses it back.
     */
    public static final String REFUGEE_SETTLEMENT_PREFIX = "escalation.refugee_settlement:";
    public static final String REFUGEE_COALITION_PREFIX = "escalation.refugee_coalition:";
    private static final int DISCOVERY_RADIUS = 64;
    /**
     * Caps how many new settlements a single tickNearPlayers call may register; players beyond the
     * cap still get their existing nearby settlement evaluated.
     */
    private static final int MAX_DISCOVERIES_PER_SWEEP = 8;

    public enum Result {
        SUCCESS, NOT_FOUND, NOT_AUTHORIZED, INVALID_STATE,
        INVALID_DESTINATION, NO_REFUGEES, SCHEMA_TOO_NEW
    }

    /**
     * affected counts the refugees or settlements touched; changed is true only when data was
     * written.
     */
    public record Change(Result result, Optional<SettlementState> settlement, int affected, boolean changed) {}

    private SettlementRuntime() {}

    /**
     * Only eligible, living players standing inside a village are considered; the overworld game
     * time serves as the clock for every dimension.
     */
    public static void tickNearPlayers(MinecraftServer server) {
        StrategicData data = StrategicData.get(server);
        if (!data.isWritableSchema()) return;
        int discoveries = 0;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (!ThreatManager.isEligiblePlayer(player) || !player.isAlive()
                || !(player.level() instanceof ServerLevel level)
                || !level.isVillage(player.blockPosition())) continue;

            // An existing settlement whose anchor is within 96 blocks is reused before any
            // discovery is attempted.
            SettlementState settlement = findNear(data, level, player.blockPosition());
            if (settlement == null) {
                if (discoveries >= MAX_DISCOVERIES_PER_SWEEP) continue;
                settlement = discoverNear(data, level, player.blockPosition(), server.overworld().getGameTime());
                if (settlement != null) discoveries++;
            }
            if (settlement == null) continue;

            evaluateLoaded(data, level, settlement, server.overworld().getGameTime());
        }
    }

    /** Returns the nearby settlement, or registers one whose id is derived from its 128-block region. */
    static SettlementState discoverNear(StrategicData data, ServerLevel level, BlockPos near, long now) {
        if (!data.isWritableSchema()) return null;
        SettlementState existing = findNear(data, level, near);
        if (existing != null) return existing;

        String dimension = GameplaySupport.dimension(level);
        // An arithmetic shift by 7 floors the division by 128, so x = 300 gives region 2 and x =
        // -5 gives region -1.
        int regionX = near.getX() >> 7;
        int regionZ = near.getZ() >> 7;
        // A name-based UUID makes the id deterministic, so rediscovering the same 128-block region
        // yields the same settlement id.
        UUID id = UUID.nameUUIDFromBytes((dimension + "|settlement|" + regionX + "|" + regionZ)
            .getBytes(StandardCharsets.UTF_8));
        // New settlements start with radius 64, morale 55, safety 55, supplies 50, FREE status, no
        // protector, zero population and refugees, and no refugee records.
        SettlementState created = new SettlementState(id, "Settlement",
            new DimensionPos(dimension, near.asLong()), 64, 55, 55, 50, SettlementState.Status.FREE,
            Optional.empty(), 0, 0, List.of(), now);
        // Any result from putSettlement other than SUCCESS yields null, and the caller then counts
        // no discovery.
        return StrategicService.putSettlement(data, created) == StrategicService.Result.SUCCESS ? created : null;
    }

    /**
     * Uses a fixed 96-block search radius rather than each settlement's own radius; among matches,
     * the nearest anchor wins.
     */
    private static SettlementState findNear(StrategicData data, ServerLevel level, BlockPos near) {
        String dimension = GameplaySupport.dimension(level);
        // 9216 = 96 blocks squared
        return data.settlementSnapshot().values().stream()
            .filter(settlement -> settlement.anchor().dimension().equals(dimension)
                && settlement.anchor().blockPos().distSqr(near) <= 9216.0)
            .min(Comparator.comparingDouble(settlement -> settlement.anchor().blockPos().distSqr(near)))
            .orElse(null);
    }

    /** Evaluates a loaded settlement from its live villagers and hostile presence. */
    static SettlementState evaluateLoaded(StrategicData data, ServerLevel level, SettlementState settlement, long now) {
        // Returns the input unchanged when the dimension differs or the anchor is not loaded, so
        // that entities in unloaded chunks are not counted as zero.
        if (!data.isWritableSchema() || !settlement.anchor().dimension().equals(GameplaySupport.dimension(level))
            || !level.isLoaded(settlement.anchor().blockPos())) return settlement;
        // A box inflated by the radius: a cube of side 2r+1 around the anchor, including the
        // vertical span.
        AABB bounds = new AABB(settlement.anchor().blockPos()).inflate(settlement.radius());
        int population = level.getEntitiesOfClass(Villager.class, bounds, Villager::isAlive).size();
        // Refugee-tagged monsters are left out of the hostile count.
        int hostiles = level.getEntitiesOfClass(Monster.class, bounds,
            monster -> monster.isAlive() && !monster.entityTags().contains(REFUGEE_TAG)).size();
        // evaluateLoaded always passes false for engaged defenders.
        SettlementState updated = evolve(settlement, population, hostiles, false, now);
        data.putSettlement(updated);
        return updated;
    }

    /**
     * Pure transformation: StrategicRules decides the morale, safety and status, and the refugee
     * count is the number of WAITING plus TRAVELLING records capped at the population. Example:
     * population 3 with 5 such records gives 3.
     */
    public static SettlementState evolve(SettlementState current, int population, int hostiles,
                                         boolean engagedDefendersPresent, long now) {
        population = Math.max(0, population);
        hostiles = Math.max(0, hostiles);
        boolean waiting = current.refugeeRecords().stream()
            .anyMatch(refugee -> refugee.status() == SettlementState.RefugeeStatus.WAITING);
        StrategicRules.SettlementTransition transition = StrategicRules.evolveSettlement(current.status(),
            current.morale(), current.safety(), population, hostiles, engagedDefendersPresent, waiting);
        return new SettlementState(current.id(), current.name(), current.anchor(), current.radius(),
            transition.morale(), transition.safety(), current.supplies(), transition.status(),
            current.protectorCoalitionId(), population,
            Math.min(population, unresolvedRefugees(current.refugeeRecords())),
            current.refugeeRecords(), now);
    }

    /**
     * The settlement is found by the villager's settlement tag first, then by the position inside
     * a settlement radius. The morale penalty (-10) and safety penalty (-12) apply whether or not
     * the villager was a refugee, and LIBERATED drops to THREATENED.
     */
    public static Change noteVillagerDeath(StrategicData data, Villager villager, long now) {
        if (!data.isWritableSchema()) return change(Result.SCHEMA_TOO_NEW, null, 0, false);

        // A malformed settlement tag yields empty, and the lookup falls back to the position.
        UUID taggedSettlement = uuidTag(villager, REFUGEE_SETTLEMENT_PREFIX).orElse(null);
        SettlementState settlement = taggedSettlement == null ? null
            : data.settlement(taggedSettlement).orElse(null);
        if (settlement == null) {
            settlement = containing(data, villager.level().dimension().identifier().toString(),
                villager.blockPosition()).orElse(null);
        }
        if (settlement == null) return change(Result.NOT_FOUND, null, 0, false);

        ArrayList<SettlementState.Refugee> refugees = new ArrayList<>();
        boolean travellingRefugee = false;
        for (SettlementState.Refugee refugee : settlement.refugeeRecords()) {
            // Only WAITING or TRAVELLING records for this villager become LOST; SHELTERED and LOST
            // records are copied as they are.
            if (refugee.entityId().equals(villager.getUUID())
                && (refugee.status() == SettlementState.RefugeeStatus.TRAVELLING
                    || refugee.status() == SettlementState.RefugeeStatus.WAITING)) {
                refugees.add(new SettlementState.Refugee(refugee.entityId(), refugee.origin(),
                    refugee.destination(), SettlementState.RefugeeStatus.LOST, now));
                travellingRefugee = true;
            } else refugees.add(refugee);
        }

        SettlementState updated = new SettlementState(settlement.id(), settlement.name(), settlement.anchor(),
            settlement.radius(), settlement.morale() - 10, settlement.safety() - 12, settlement.supplies(),
            settlement.status() == SettlementState.Status.LIBERATED ? SettlementState.Status.THREATENED
                : settlement.status(),
            settlement.protectorCoalitionId(), Math.max(0, settlement.population() - 1),
            Math.max(0, settlement.refugees() - (travellingRefugee ? 1 : 0)), refugees, now);
        data.putSettlement(updated);
        // Tags are removed only for a villager whose record was marked LOST.
        if (travellingRefugee) clearRefugeeTags(villager);
        return change(Result.SUCCESS, updated, 1, true);
    }

    /**
     * Checks run in order: schema, settlement, coalition membership, OCCUPIED or THREATENED
     * status, actor position, then no living monsters.
     */
    public static Change liberate(MinecraftServer server, UUID settlementId, ServerPlayer actor) {
        StrategicData data = StrategicData.get(server);
        if (!data.isWritableSchema()) return change(Result.SCHEMA_TOO_NEW, null, 0, false);
        SettlementState settlement = data.settlement(settlementId).orElse(null);
        if (settlement == null) return change(Result.NOT_FOUND, null, 0, false);
        CoalitionState coalition = data.coalitionForMember(actor.getUUID()).orElse(null);
        if (coalition == null) return change(Result.NOT_AUTHORIZED, settlement, 0, false);
        if (settlement.status() != SettlementState.Status.OCCUPIED
            && settlement.status() != SettlementState.Status.THREATENED) {
            return change(Result.INVALID_STATE, settlement, 0, false);
        }
        // The actor must be loaded in the anchor's dimension and within radius+16 blocks of it,
        // measured in 3D. The long cast keeps the square from overflowing; radius 64 gives a limit
        // of 80 squared, which is 6400.
        if (!(actor.level() instanceof ServerLevel level)
            || (!settlement.anchor().dimension().equals(GameplaySupport.dimension(level))
                || !level.isLoaded(settlement.anchor().blockPos())
                || actor.blockPosition().distSqr(settlement.anchor().blockPos())
                    > (long) (settlement.radius() + 16) * (settlement.radius() + 16))) {
            return change(Result.INVALID_STATE, settlement, 0, false);
        }
        AABB bounds = new AABB(settlement.anchor().blockPos()).inflate(settlement.radius());
        // Any living monster blocks liberation, including refugee-tagged ones that evaluateLoaded
        // ignores.
        if (!level.getEntitiesOfClass(Monster.class, bounds, Entity::isAlive).isEmpty()) {
            return change(Result.INVALID_STATE, settlement, 0, false);
        }

        long now = server.overworld().getGameTime();
        // Morale rises by 25, safety by 35 and supplies by 10, and the actor's coalition becomes
        // the protector.
        SettlementState liberated = new SettlementState(settlement.id(), settlement.name(), settlement.anchor(),
            settlement.radius(), settlement.morale() + 25, settlement.safety() + 35, settlement.supplies() + 10,
            SettlementState.Status.LIBERATED, Optional.of(coalition.id()), settlement.population(),
            settlement.refugees(), settlement.refugeeRecords(), now);
        data.putSettlement(liberated);
        // After the write come a campaign milestone, warfront influence on the coalition's front
        // cell and a broadcast to the coalition.
        CampaignService.record(data, coalition.id(), CampaignArc.Milestone.SETTLEMENT_LIBERATED, 1, now);
        FrontCellKey key = FrontCellKey.of(coalition.id(), settlement.anchor().dimension(), settlement.anchor().blockPos());
        WarfrontService.applyInfluence(WarfrontData.get(server), key, -25.0, 35.0, now);
        GameplaySupport.broadcast(server, coalition, "message.escalation.settlement.liberated", settlement.name());
        // Only the coalition's current RESCUE_REFUGEES operation targeting this settlement
        // receives progress of 1.0 from the actor.
        CounterwarRuntime.current(data, coalition.id()).filter(operation -> operation.type() == WarOperation.Type.RESCUE_REFUGEES
            && operation.target().settlementId().filter(settlementId::equals).isPresent()).ifPresent(operation ->
                CounterwarRuntime.progress(data, operation.id(), actor.getUUID(), 1.0, 0L, now));
        return change(Result.SUCCESS, liberated, 1, true);
    }

    /**
     * The actor must belong to a coalition and either be able to manage it or belong to the
     * coalition protecting the settlement.
     */
    public static Change evacuate(MinecraftServer server, UUID settlementId, DimensionPos destination, ServerPlayer actor, int maximum) {
        StrategicData data = StrategicData.get(server);
        if (!data.isWritableSchema()) return change(Result.SCHEMA_TOO_NEW, null, 0, false);
        SettlementState settlement = data.settlement(settlementId).orElse(null);
        if (settlement == null) return change(Result.NOT_FOUND, null, 0, false);
        CoalitionState coalition = data.coalitionForMember(actor.getUUID()).orElse(null);
        if (coalition == null) return change(Result.NOT_AUTHORIZED, settlement, 0, false);
        if (!coalition.canManage(actor.getUUID()) && settlement.protectorCoalitionId()
            .filter(coalition.id()::equals).isEmpty()) return change(Result.NOT_AUTHORIZED, settlement, 0, false);
        // Refugees can only be sent within the settlement's own dimension.
        if (destination == null || !destination.dimension().equals(settlement.anchor().dimension())) {
            return change(Result.INVALID_DESTINATION, settlement, 0, false);
        }
        ServerLevel level = GameplaySupport.level(server, settlement.anchor().dimension());
        // The actor must be in the settlement's level, the anchor must be loaded, and the actor
        // must be within radius+16 blocks of it.
        if (level == null || actor.level() != level || !level.isLoaded(settlement.anchor().blockPos())
            || actor.blockPosition().distSqr(settlement.anchor().blockPos())
                > (long) (settlement.radius() + 16) * (settlement.radius() + 16)) {
            return change(Result.INVALID_STATE, settlement, 0, false);
        }
        // The destination must lie inside an active stronghold of the actor's coalition, or inside
        // a LIBERATED settlement that this coalition protects.
        boolean protectedStronghold = data.strongholdSnapshot().values().stream().anyMatch(stronghold ->
            stronghold.active() && stronghold.coalitionId().equals(coalition.id())
                && StrongholdRuntime.contains(stronghold, destination));
        boolean protectedSettlement = containing(data, destination.dimension(), destination.blockPos())
            .filter(value -> value.status() == SettlementState.Status.LIBERATED
                && value.protectorCoalitionId().filter(coalition.id()::equals).isPresent()).isPresent();
        if (!protectedStronghold && !protectedSettlement) return change(Result.INVALID_DESTINATION, settlement, 0, false);

        // Clamps the request to 1..16; a maximum of 0 gives 1, and 50 gives 16.
        int cap = Math.max(1, Math.min(16, maximum));
        AABB bounds = new AABB(settlement.anchor().blockPos()).inflate(settlement.radius());
        List<Villager> villagers = level.getEntitiesOfClass(Villager.class, bounds,
            villager -> villager.isAlive() && !villager.entityTags().contains(REFUGEE_TAG));
        // Sorting by UUID string makes the selection the same from call to call for the same set
        // of villagers.
        villagers.sort(Comparator.comparing(villager -> villager.getUUID().toString()));
        ArrayList<SettlementState.Refugee> records = new ArrayList<>(settlement.refugeeRecords());
        int started = 0;
        long now = server.overworld().getGameTime();
        for (Villager villager : villagers) {
            // The record list, old records included, is capped at 128, which can stop enrolment
            // before the cap is reached.
            if (started >= cap || records.size() >= 128) break;
            addRefugeeTags(villager, settlement.id(), coalition.id());
            // Persistence keeps the villager from despawning during the journey.
            villager.setPersistenceRequired();
            SettlementState.Refugee record = new SettlementState.Refugee(villager.getUUID(),
                DimensionPos.of(level.dimension(), villager.blockPosition()), destination,
                SettlementState.RefugeeStatus.TRAVELLING, now);
            records.add(record);
            RefugeeEscortGoal.install(villager, settlement.id(), coalition.id(), destination);
            started++;
        }
        // Nothing has been tagged or written when no villager qualified.
        if (started == 0) return change(Result.NO_REFUGEES, settlement, 0, false);
        SettlementState updated = new SettlementState(settlement.id(), settlement.name(), settlement.anchor(),
            settlement.radius(), settlement.morale(), settlement.safety(), settlement.supplies(), settlement.status(),
            Optional.of(coalition.id()), settlement.population(), settlement.refugees() + started, records, now);
        data.putSettlement(updated);
        actor.sendSystemMessage(Component.translatable("message.escalation.settlement.evacuation_started", started));
        return change(Result.SUCCESS, updated, started, true);
    }

    /**
     * Returns true only when the escort goal was reinstalled. Tags are cleared when the settlement
     * is gone or the villager has no TRAVELLING record; a schema that is not writable returns
     * false and leaves the tags in place.
     */
    public static boolean restoreRefugee(MinecraftServer server, Mob mob) {
        UUID settlementId = uuidTag(mob, REFUGEE_SETTLEMENT_PREFIX).orElse(null);
        if (settlementId == null) return false;
        StrategicData data = StrategicData.get(server);
        if (!data.isWritableSchema()) return false;
        SettlementState settlement = data.settlement(settlementId).orElse(null);
        if (settlement == null) { clearRefugeeTags(mob); return false; }
        SettlementState.Refugee record = settlement.refugeeRecords().stream()
            .filter(refugee -> refugee.entityId().equals(mob.getUUID())).findFirst().orElse(null);
        if (record == null || record.status() != SettlementState.RefugeeStatus.TRAVELLING) {
            clearRefugeeTags(mob); return false;
        }
        // A missing or malformed coalition tag falls back to the settlement's protector coalition.
        UUID coalition = uuidTag(mob, REFUGEE_COALITION_PREFIX)
            .orElseGet(() -> settlement.protectorCoalitionId().orElse(new UUID(0L, 0L)));
        // A non-villager mob that passed the checks returns false and keeps its tags.
        if (!(mob instanceof Villager villager)) return false;
        RefugeeEscortGoal.install(villager, settlementId, coalition, record.destination());
        return true;
    }

    /**
     * Returns true when the settlement is gone or there is no TRAVELLING record, so the goal
     * clears the tags. Returns false only for a schema that is not writable; otherwise it returns
     * the outcome of putSettlement. On success, morale rises by 2 and the refugee count falls by
     * 1.
     */
    static boolean arrived(MinecraftServer server, UUID settlementId, UUID entityId) {
        StrategicData data = StrategicData.get(server);
        if (!data.isWritableSchema()) return false;
        SettlementState settlement = data.settlement(settlementId).orElse(null);
        if (settlement == null) return true;
        ArrayList<SettlementState.Refugee> records = new ArrayList<>();
        boolean changed = false;
        long now = server.overworld().getGameTime();
        for (SettlementState.Refugee refugee : settlement.refugeeRecords()) {
            if (refugee.entityId().equals(entityId)
                && refugee.status() == SettlementState.RefugeeStatus.TRAVELLING) {
                records.add(new SettlementState.Refugee(refugee.entityId(), refugee.origin(), refugee.destination(),
                    SettlementState.RefugeeStatus.SHELTERED, now));
                changed = true;
            } else records.add(refugee);
        }
        if (!changed) return true;
        SettlementState updated = new SettlementState(settlement.id(), settlement.name(), settlement.anchor(),
            settlement.radius(), settlement.morale() + 2, settlement.safety(), settlement.supplies(), settlement.status(),
            settlement.protectorCoalitionId(), settlement.population(), Math.max(0, settlement.refugees() - 1), records, now);
        return data.putSettlement(updated);
    }

    /**
     * Uses each settlement's own radius as a sphere around the anchor; where settlements overlap,
     * the nearest anchor wins.
     */
    public static Optional<SettlementState> containing(StrategicData data, String dimension, BlockPos position) {
        return data.settlementSnapshot().values().stream()
            .filter(settlement -> settlement.anchor().dimension().equals(dimension)
                && settlement.anchor().blockPos().distSqr(position)
                    <= (double) settlement.radius() * settlement.radius())
            .min(Comparator.comparingDouble(settlement -> settlement.anchor().blockPos().distSqr(position)));
    }

    private static int unresolvedRefugees(List<SettlementState.Refugee> records) {
        return (int) records.stream().filter(refugee -> refugee.status() == SettlementState.RefugeeStatus.WAITING
            || refugee.status() == SettlementState.RefugeeStatus.TRAVELLING).count();
    }

    private static void addRefugeeTags(Mob mob, UUID settlementId, UUID coalitionId) {
        // Old prefix tags are removed first, so a mob carries at most one settlement tag and one
        // coalition tag.
        clearTagPrefix(mob, REFUGEE_SETTLEMENT_PREFIX);
        clearTagPrefix(mob, REFUGEE_COALITION_PREFIX);
        mob.addTag(REFUGEE_TAG); mob.addTag(REFUGEE_SETTLEMENT_PREFIX + settlementId);
        mob.addTag(REFUGEE_COALITION_PREFIX + coalitionId);
    }

    static void clearRefugeeTags(Mob mob) {
        mob.removeTag(REFUGEE_TAG); clearTagPrefix(mob, REFUGEE_SETTLEMENT_PREFIX); clearTagPrefix(mob, REFUGEE_COALITION_PREFIX);
    }

    private static void clearTagPrefix(Mob mob, String prefix) {
        // Iterates over a copy because removeTag changes the entity's tag set during the loop.
        for (String tag : Set.copyOf(mob.entityTags())) if (tag.startsWith(prefix)) mob.removeTag(tag);
    }

    /**
     * The first tag with the prefix decides; a malformed one returns empty without checking any
     * later tags.
     */
    private static Optional<UUID> uuidTag(Entity entity, String prefix) {
        for (String tag : entity.entityTags()) {
            if (!tag.startsWith(prefix)) continue;
            try { return Optional.of(UUID.fromString(tag.substring(prefix.length()))); }
            catch (IllegalArgumentException ignored) { return Optional.empty(); }
        }
        return Optional.empty();
    }

    private static Change change(Result result, SettlementState settlement, int affected, boolean changed) {
        return new Change(result, Optional.ofNullable(settlement), affected, changed);
    }
}
