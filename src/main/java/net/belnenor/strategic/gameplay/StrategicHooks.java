/*
 * Connects server events and player actions to the strategic war runtimes: ticks, dawn, login,
 * dimension travel, entity loading, deaths, damage, and block placement or breaking. serverTick
 * uses the tick count to run siege, scouting, campaign, settlement and dawn work at fixed
 * intervals. onDawn runs once per coalition per day; repeated calls within a day are skipped
 * because a debrief already exists for that day. No state is kept here: each method reads
 * StrategicData and WarfrontData from the server and writes its changes back to them. Sites,
 * strongholds and front cells are linked by FrontCellKey values built from a coalition id, a
 * dimension and a block position.
 */
package net.belnenor.strategic.gameplay;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.belnenor.content.ContentKeys;
import net.belnenor.strategic.CampaignArc;
import net.belnenor.strategic.CoalitionService;
import net.belnenor.strategic.CoalitionState;
import net.belnenor.strategic.DawnDebrief;
import net.belnenor.strategic.DimensionPos;
import net.belnenor.strategic.FrontCellKey;
import net.belnenor.strategic.FrontState;
import net.belnenor.strategic.StrategicData;
import net.belnenor.strategic.StrategicService;
import net.belnenor.strategic.StrategicSite;
import net.belnenor.strategic.StrongholdState;
import net.belnenor.strategic.TheaterState;
import net.belnenor.strategic.WarOperation;
import net.belnenor.strategic.WarResources;
import net.belnenor.strategic.WarfrontData;
import net.belnenor.strategic.WarfrontService;
import net.belnenor.threat.ThreatManager;
import net.belnenor.util.WorldRules;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * A static holder with no fields of its own. Most entry points first return early when
 * StrategicData reports a schema that is not writable, so game events do not change saved state in
 * that case.
 */
public final class StrategicHooks {
    /**
     * Intervals in server ticks. A tick count divisible by 200 is also divisible by 100 and 20, so
     * on such ticks every group in serverTick runs, in source order.
     */
    private static final int SIEGE_INTERVAL = 20;
    private static final int SCOUT_INTERVAL = 20;
    private static final int CAMPAIGN_INTERVAL = 100;
    private static final int SETTLEMENT_INTERVAL = 200;
    /**
     * Radius in blocks used by discoverNearbySites. discoverSite repeats the same limit as a
     * literal 112, so the two values have to change together.
     */
    private static final int SITE_DISCOVERY_RADIUS = 112;

    /**
     * Private so the class cannot be instantiated.
     */
    private StrategicHooks() {
    }

    /**
     * Called every server tick and dispatches work by tick count modulo each interval. For
     * example, at tick 300 the siege, scouting, campaign and dawn steps run, but settlements do
     * not (300 % 200 != 0).
     */
    public static void serverTick(MinecraftServer server) {
        // Nothing runs while the saved strategic data is in a schema that may not be written.
        if (!StrategicData.get(server).isWritableSchema()) {
            return;
        }
        int tick = server.getTickCount();
        if (tick % SIEGE_INTERVAL == 0) {
            ObjectiveSiegeRuntime.tick(server);
        }
        if (tick % SCOUT_INTERVAL == 0) {
            tickScouting(server);
            CounterwarRuntime.tickCouriers(server);
        }
        // Sites are reconciled against their physical blocks before the campaign reconciles and
        // advancements are checked, so a site whose block was removed is already inactive for the
        // steps that follow.
        if (tick % CAMPAIGN_INTERVAL == 0) {
            reconcilePhysicalSites(server);
            CampaignRuntime.reconcile(server);
            awardStrategicProgress(server);
            // Nearby-site discovery runs only for eligible, living players, on the same 100-tick
            // cadence.
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                if (ThreatManager.isEligiblePlayer(player) && player.isAlive()) {
                    discoverNearbySites(player);
                }
            }
        }
        if (tick % SETTLEMENT_INTERVAL == 0) {
            SettlementRuntime.tickNearPlayers(server);
        }
        // The dawn check runs every 20 ticks. The day index is the overworld clock divided by
        // 24,000 and floored; for example, a clock of 50,000 gives day 2. Calling onDawn again on
        // the same day does nothing for coalitions that already have that day's debrief.
        if (tick % SCOUT_INTERVAL == 0) {
            long dayTime = server.overworld().getOverworldClockTime();
            onDawn(server, Math.floorDiv(dayTime, 24_000L));
        }
    }

    /**
     * Processes each coalition once for the given day, in a fixed order. For each one it produces
     * a debrief, runs theatre production, broadcasts the report, hands out pending rewards, then
     * may offer a daily mission and start a scheduled siege.
     */
    public static void onDawn(MinecraftServer server, long day) {
        StrategicData data = StrategicData.get(server);
        if (!data.isWritableSchema()) {
            return;
        }
        WarfrontData warfront = WarfrontData.get(server);
        long now = server.overworld().getGameTime();
        // Counterwar debrief markers are reconciled once, before the per-coalition loop.
        CounterwarRuntime.reconcileDebriefMarkers(data, now);
        // Coalitions are sorted by id string so the processing order does not depend on map
        // iteration order.
        for (CoalitionState coalition : data.coalitionSnapshot().values().stream()
                .sorted(Comparator.comparing(value -> value.id().toString())).toList()) {
            // Negative days are clamped to 0. An existing debrief for this day means the coalition
            // has already been handled, which makes the method idempotent under its every-20-tick
            // caller.
            if (data.debriefs(coalition.id()).stream().anyMatch(entry -> entry.day() == Math.max(0L, day))) {
                continue;
            }
            // CounterwarRuntime.dawn may produce a report. When it does not, quietDawn builds and
            // stores a placeholder debrief, which also satisfies the guard above on later calls.
            Optional<DawnDebrief> report = CounterwarRuntime.dawn(data, coalition.id(), Math.max(0L, day), now);
            CounterwarRuntime.reconcileCoalitionCouriers(server, coalition.id());
            DawnDebrief debrief = report.orElseGet(() -> quietDawn(data, coalition.id(), Math.max(0L, day)));
            // Each of this coalition's theatres produces at dawn, in id order, using the same
            // clamped day.
            for (TheaterState theater : data.theaterSnapshot().values().stream()
                    .filter(value -> value.coalitionId().equals(coalition.id()))
                    .sorted(Comparator.comparing(value -> value.id().toString()))
                    .toList()) {
                TheatreRuntime.produceAtDawn(
                        data, warfront, coalition.id(), theater.dimension(), now, Math.max(0L, day));
            }
            // The title key is broadcast first, then each detail key in list order.
            GameplaySupport.broadcast(server, coalition, debrief.titleKey());
            for (String detail : debrief.detailKeys()) {
                GameplaySupport.broadcast(server, coalition, detail);
            }
            // Only online members are checked. Each one gets at most one pending counterwar reward
            // per dawn, because deliverPendingCounterwarReward stops after its first claim.
            for (UUID member : coalition.members().keySet()) {
                ServerPlayer online = server.getPlayerList().getPlayer(member);
                if (online != null) {
                    deliverPendingCounterwarReward(online);
                }
            }
            // These two steps receive the unclamped day. tryStartScheduledSiege itself returns for
            // day 0 or below.
            offerDailyMission(server, data, warfront, coalition, day, now);
            tryStartScheduledSiege(server, data, coalition, day);
        }
    }

    /**
     * The field manual is offered before the eligibility and schema checks, so every player who
     * logs in can receive it.
     */
    public static void onPlayerLogin(ServerPlayer player) {
        grantFieldManualOnce(player);
        if (!ThreatManager.isEligiblePlayer(player)) {
            return;
        }
        MinecraftServer server = player.level().getServer();
        StrategicData data = StrategicData.get(server);
        if (!data.isWritableSchema()) {
            return;
        }
        // Players outside a coalition are sent an onboarding message and nothing else happens for
        // them.
        CoalitionState coalition = data.coalitionForMember(player.getUUID()).orElse(null);
        if (coalition == null) {
            player.sendSystemMessage(Component.translatable("message.escalation.onboarding.form_coalition"));
            return;
        }
        long now = server.overworld().getGameTime();
        // Discovers the theatre at the player's position, advances eligible campaign steps,
        // discovers nearby sites, delivers a pending reward, and finally sends the status
        // briefing.
        TheatreRuntime.discover(data, coalition.id(), GameplaySupport.dimension(player.level()),
                player.blockPosition(), now);
        CampaignRuntime.advanceEligible(data, coalition.id(), now);
        discoverNearbySites(player);
        deliverPendingCounterwarReward(player);
        sendBriefing(player);
    }

    /**
     * Handles a move between dimensions for a coalition member. The destination theatre is
     * discovered at the arrival position, and a route is recorded only when the origin is known.
     */
    public static void onPlayerChangedDimension(ServerPlayer player, DimensionPos origin) {
        if (!ThreatManager.isEligiblePlayer(player)) {
            return;
        }
        MinecraftServer server = player.level().getServer();
        StrategicData data = StrategicData.get(server);
        CoalitionState coalition = data.coalitionForMember(player.getUUID()).orElse(null);
        if (coalition == null) {
            return;
        }
        long now = server.overworld().getGameTime();
        DimensionPos destination = DimensionPos.of(player.level().dimension(), player.blockPosition());
        TheatreRuntime.discover(data, coalition.id(), destination.dimension(), destination.blockPos(), now);
        // A null origin skips route recording but still allows discovery and the arrival message.
        if (origin != null) {
            TheatreRuntime.recordRoute(data, coalition.id(), origin, destination, now);
        }
        discoverNearbySites(player);
        player.sendSystemMessage(Component.translatable(
                "message.escalation.theatre.entered", destination.dimension()));
    }

    /**
     * Builds a DimensionPos from the raw dimension key and position. If either one is null, null
     * is passed on and no route is recorded.
     */
    public static void onPlayerChangedDimension(
            ServerPlayer player, ResourceKey<Level> originDimension, BlockPos originPosition) {
        DimensionPos origin = originDimension != null && originPosition != null
                ? DimensionPos.of(originDimension, originPosition) : null;
        onPlayerChangedDimension(player, origin);
    }

    public static void onEntityLoaded(Entity entity) {
        // Only mobs in a server level are of interest here.
        if (!(entity instanceof Mob mob) || !(entity.level() instanceof ServerLevel level)) {
            return;
        }
        if (!StrategicData.get(level.getServer()).isWritableSchema()) {
            return;
        }
        // Each runtime's restore hook is given the loaded mob in turn. Every hook is called for
        // every mob, so each runtime must ignore mobs that are not its own.
        SettlementRuntime.restoreRefugee(level.getServer(), mob);
        ObjectiveSiegeRuntime.restoreActor(mob);
        CampaignRuntime.restoreFinalBoss(mob);
        CounterwarRuntime.restoreCourier(mob);
    }

    /**
     * Handles a death in a server level. Villager deaths go to settlements, every death is offered
     * to the final-boss check, and mob deaths also go to the assault bar, the siege runtime and
     * the courier check.
     */
    public static void onLivingDeath(LivingEntity entity, DamageSource source) {
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }
        MinecraftServer server = level.getServer();
        StrategicData data = StrategicData.get(server);
        if (!data.isWritableSchema()) {
            return;
        }
        long now = server.overworld().getGameTime();
        if (entity instanceof Villager villager) {
            SettlementRuntime.noteVillagerDeath(data, villager, now);
        }
        CampaignRuntime.onFinalBossDeath(entity, source);
        if (entity instanceof Mob mob) {
            AssaultBarManager.onMobDeath(mob);
            ObjectiveSiegeRuntime.onActorDeath(mob, source);
        }
        // The responsible player may be null, for example for environmental deaths. The courier
        // check receives that null as it is.
        ServerPlayer responsible = ThreatManager.responsiblePlayer(source);
        if (entity instanceof Mob mob) {
            CounterwarRuntime.courierDefeated(server, mob, responsible, now);
        }
    }

    /**
     * The schema check applies only when the victim is in a server level. In every other case the
     * damage is still passed to the siege runtime.
     */
    public static void onLivingDamage(LivingEntity victim, DamageSource source, double amount) {
        if (victim.level() instanceof ServerLevel level
                && !StrategicData.get(level.getServer()).isWritableSchema()) {
            return;
        }
        ObjectiveSiegeRuntime.noteDefenderDamage(victim, source, amount);
    }

    /**
     * Declares a stronghold at a war table. A player with no coalition must first pass distance,
     * block and permission checks and the spacing check, and then gets a new coalition. After
     * that, the declaration itself is made by StrongholdRuntime.
     */
    public static StrongholdRuntime.Change declareStronghold(
            ServerPlayer actor, BlockPos warTable, String name, int radius) {
        MinecraftServer server = actor.level().getServer();
        StrategicData data = StrategicData.get(server);
        if (data.coalitionForMember(actor.getUUID()).isEmpty()) {
            // 64.0 is 8 squared, so the actor must be within 8 blocks of the table's centre. The
            // chunk must be loaded, the block must be a war table, and the actor must be allowed
            // to destroy it.
            if (!(actor.level() instanceof ServerLevel level)
                    || !level.isLoaded(warTable)
                    || actor.distanceToSqr(
                    warTable.getX() + 0.5,
                    warTable.getY() + 0.5,
                    warTable.getZ() + 0.5) > 64.0D
                    || !level.getBlockState(warTable).is(ContentKeys.block(ContentKeys.WAR_TABLE))
                    || !WorldRules.canDestroy(level, warTable, actor)) {
                return new StrongholdRuntime.Change(
                        StrongholdRuntime.Result.PROTECTED, Optional.empty(), false);
            }
            // Clamps the radius to 16..96; for example, 10 becomes 16 and 200 becomes 96. The
            // clamped value is used only for the overlap check below; declare receives the raw
            // radius.
            int boundedRadius = Math.max(16, Math.min(96, radius));
            // Finds the first active stronghold in the same dimension whose anchor is too close to
            // the new table.
            StrongholdState overlap = data.strongholdSnapshot().values().stream()
                    .filter(StrongholdState::active)
                    .filter(other -> other.anchor().dimension().equals(GameplaySupport.dimension(level)))
                    .filter(other -> {
                        // Required spacing is the other stronghold's radius plus the new radius
                        // plus a 16-block gap. For example, 40 + 32 + 16 = 88, so an anchor whose
                        // squared distance is below 7,744 counts as overlapping.
                        double minimum = other.radius() + boundedRadius + 16.0D;
                        return other.anchor().blockPos().distSqr(warTable) < minimum * minimum;
                    })
                    .findFirst()
                    .orElse(null);
            if (overlap != null) {
                return new StrongholdRuntime.Change(
                        StrongholdRuntime.Result.OVERLAPS, Optional.of(overlap), false);
            }
            // The new coalition is named after the player and stamped with the current game time,
            // so declare below finds a coalition for this actor.
            CoalitionService.create(data, actor.getUUID(),
                    actor.getName().getString() + "'s Coalition", server.overworld().getGameTime());
        }
        // Players who already belong to a coalition reach this point directly, with none of the
        // checks above applied in this method.
        StrongholdRuntime.Change declared =
                StrongholdRuntime.declare(server, actor, warTable, name, radius);
        // On success, the anchor's theatre is discovered, and the front cell containing the anchor
        // is revealed and given influence (-10, 35).
        if (declared.changed()) {
            declared.stronghold().ifPresent(stronghold -> {
                long now = server.overworld().getGameTime();
                TheatreRuntime.discover(data, stronghold.coalitionId(),
                        stronghold.anchor().dimension(), stronghold.anchor().blockPos(), now);
                FrontCellKey key = FrontCellKey.of(stronghold.coalitionId(),
                        stronghold.anchor().dimension(), stronghold.anchor().blockPos());
                WarfrontData warfront = WarfrontData.get(server);
                WarfrontService.reveal(warfront, key, now);
                WarfrontService.applyInfluence(warfront, key, -10.0D, 35.0D, now);
            });
        }
        return declared;
    }

    /**
     * Claims a counterwar reward for the actor, using the current overworld game time.
     */
    public static CounterwarRuntime.Change claimCounterwarReward(ServerPlayer actor, UUID operationId) {
        return CounterwarRuntime.claimReward(actor.level().getServer(), operationId, actor,
                actor.level().getServer().overworld().getGameTime());
    }

    public static CounterwarRuntime.Change acceptCounterwar(ServerPlayer actor, UUID operationId) {
        return CounterwarRuntime.accept(StrategicData.get(actor.level().getServer()),
                operationId, actor.getUUID(), actor.level().getServer().overworld().getGameTime());
    }

    public static ObjectiveSiegeRuntime.Change startObjectiveSiege(
            ServerPlayer actor, UUID strongholdId) {
        // The siege seed mixes the game time with the low 64 bits of the actor's UUID, so
        // different players or different ticks give different seeds.
        return ObjectiveSiegeRuntime.start(
                actor.level().getServer(), actor, strongholdId,
                actor.level().getServer().overworld().getGameTime()
                        ^ actor.getUUID().getLeastSignificantBits());
    }

    public static CampaignRuntime.Change chooseCampaignEnding(
            ServerPlayer actor, CampaignArc.Ending ending) {
        return CampaignRuntime.chooseEnding(actor.level().getServer(), actor, ending);
    }

    /**
     * Returns true only when a responsible player who belongs to a coalition is found. The
     * milestone is recorded with a count of 1, and the campaign is reconciled immediately rather
     * than on the next 100-tick pass.
     */
    public static boolean onWarlordDefeated(LivingEntity warlord, DamageSource source) {
        ServerPlayer player = ThreatManager.responsiblePlayer(source);
        if (player == null || !(warlord.level() instanceof ServerLevel level)) {
            return false;
        }
        StrategicData data = StrategicData.get(level.getServer());
        CoalitionState coalition = data.coalitionForMember(player.getUUID()).orElse(null);
        if (coalition == null) {
            return false;
        }
        CampaignRuntime.record(data, coalition.id(), CampaignArc.Milestone.WARLORD_DEFEATED,
                1, level.getServer().overworld().getGameTime());
        CampaignRuntime.reconcile(level.getServer());
        GameplaySupport.broadcast(level.getServer(), coalition,
                "message.escalation.campaign.warlord_defeated");
        return true;
    }

    /**
     * Registers a placed block as a stronghold objective. The block must lie inside a stronghold
     * and be one of the types recognised by objectiveType. The result reports NOT_FOUND or
     * INVALID_STATE when either condition fails.
     */
    public static StrongholdRuntime.Change onStrategicBlockPlaced(
            ServerPlayer actor, BlockPos position, BlockState state) {
        StrategicData data = StrategicData.get(actor.level().getServer());
        StrongholdState stronghold = StrongholdRuntime.containing(
                data, GameplaySupport.dimension(actor.level()), position).orElse(null);
        if (stronghold == null) {
            return new StrongholdRuntime.Change(
                    StrongholdRuntime.Result.NOT_FOUND, Optional.empty(), false);
        }
        StrongholdState.ObjectiveType type = objectiveType(state);
        if (type == null) {
            return new StrongholdRuntime.Change(
                    StrongholdRuntime.Result.INVALID_STATE, Optional.of(stronghold), false);
        }
        int integrity = objectiveIntegrity(type);
        // War tables, war standards and wards are registered as required objectives; every other
        // type is optional.
        boolean required = type == StrongholdState.ObjectiveType.WAR_TABLE
                || type == StrongholdState.ObjectiveType.WAR_STANDARD
                || type == StrongholdState.ObjectiveType.WARD;
        StrongholdRuntime.Change registered = StrongholdRuntime.registerObjective(
                data, stronghold.id(), actor.getUUID(), type,
                DimensionPos.of(actor.level().dimension(), position), integrity, required);
        if (registered.changed()) {
            // Only newly registered objectives add influence. OTHER comes only from the rally
            // banner in objectiveType, and every remaining type adds nothing.
            double influence = switch (type) {
                case WAR_STANDARD -> 10.0D;
                case WARD -> 8.0D;
                case OTHER -> is(state, ContentKeys.RALLY_BANNER) ? 6.0D : 0.0D;
                default -> 0.0D;
            };
            // Influence goes to the front cell containing the placed block, which may differ from
            // the cell containing the stronghold anchor.
            if (influence > 0.0D) {
                long now = actor.level().getServer().overworld().getGameTime();
                WarfrontService.applyInfluence(WarfrontData.get(actor.level().getServer()),
                        FrontCellKey.of(stronghold.coalitionId(),
                                GameplaySupport.dimension(actor.level()), position),
                        0.0D, influence, now);
            }
        }
        return registered;
    }

    /**
     * Handles a broken block. An active site exactly at this position is resolved through campaign
     * site destruction and takes priority; otherwise the block is matched against the stronghold's
     * objectives.
     */
    public static boolean onStrategicBlockBroken(
            ServerPlayer actor, BlockPos position, BlockState previousState) {
        MinecraftServer server = actor.level().getServer();
        StrategicData data = StrategicData.get(server);
        String dimension = GameplaySupport.dimension(actor.level());
        StrategicSite site = data.siteSnapshot().values().stream()
                .filter(StrategicSite::active)
                .filter(value -> value.position().dimension().equals(dimension)
                        && value.position().blockPos().equals(position))
                .findFirst().orElse(null);
        // When a site matches, stronghold objectives are not checked at all, even if the position
        // is also one of them.
        if (site != null) {
            return CampaignRuntime.destroySite(server, site.id(), actor).changed();
        }
        StrongholdState stronghold = StrongholdRuntime.containing(data, dimension, position).orElse(null);
        if (stronghold == null) {
            return false;
        }
        StrongholdState.Objective objective = stronghold.objectives().stream()
                .filter(value -> value.position().blockPos().equals(position)
                        && value.position().dimension().equals(dimension))
                .findFirst().orElse(null);
        // Returns false when no objective sits at exactly this dimension and position, or when the
        // removal made no change.
        return objective != null && StrongholdRuntime.noteObjectiveRemoved(
                data, stronghold.id(), objective.id(), actor).changed();
    }

    /**
     * Stores the site and, only on success, attaches it to the matching front cells of coalitions.
     */
    public static StrategicService.Result registerSite(MinecraftServer server, StrategicSite site) {
        StrategicData data = StrategicData.get(server);
        StrategicService.Result result = StrategicService.putSite(data, site);
        if (result == StrategicService.Result.SUCCESS) {
            attachSite(server, site);
        }
        return result;
    }

    /**
     * Builds a horde site with a deterministic id, so registering the same dimension, type and
     * position again returns the stored site while it is active. An inactive one is replaced with
     * a fresh site at full integrity.
     */
    public static StrategicSite registerHordeSite(
            ServerLevel level, BlockPos position, StrategicSite.SiteType type, boolean discovered) {
        MinecraftServer server = level.getServer();
        StrategicData data = StrategicData.get(server);
        String dimension = GameplaySupport.dimension(level);
        // The id is a name-based UUID over the dimension, the type and the packed block position,
        // so it is stable across restarts.
        UUID id = UUID.nameUUIDFromBytes(
                (dimension + '|' + type + '|' + position.asLong()).getBytes(StandardCharsets.UTF_8));
        StrategicSite current = data.site(id).orElse(null);
        if (current != null && current.active()) {
            return current;
        }
        // Integrity and daily production come from the per-type tables at the end of the class.
        int maximum = siteIntegrity(type);
        StrategicSite site = new StrategicSite(
                id, type, StrategicSite.Allegiance.HORDE, Optional.empty(),
                DimensionPos.of(level.dimension(), position), maximum, maximum,
                production(type), discovered, true, server.overworld().getGameTime());
        // Returns null when storing fails; otherwise returns the stored copy, falling back to the
        // local one.
        if (registerSite(server, site) != StrategicService.Result.SUCCESS) {
            return null;
        }
        return data.site(id).orElse(site);
    }

    /**
     * Requires a coalition, an active site in the player's dimension and a distance of at most 112
     * blocks. It marks the site discovered for everyone, because the site record is shared, then
     * attaches and reveals the front cell for the player's coalition. It returns true even if the
     * site was already discovered.
     */
    public static boolean discoverSite(ServerPlayer player, UUID siteId) {
        MinecraftServer server = player.level().getServer();
        StrategicData data = StrategicData.get(server);
        CoalitionState coalition = data.coalitionForMember(player.getUUID()).orElse(null);
        StrategicSite site = data.site(siteId).orElse(null);
        if (coalition == null || site == null || !site.active()
                || !site.position().dimension().equals(GameplaySupport.dimension(player.level()))
                || player.blockPosition().distSqr(site.position().blockPos()) > 112.0D * 112.0D) {
            return false;
        }
        long now = server.overworld().getGameTime();
        // The record is rebuilt only to flip the discovered flag; every other field is copied
        // unchanged.
        if (!site.discovered()) {
            site = new StrategicSite(site.id(), site.type(), site.allegiance(), site.coalitionId(),
                    site.position(), site.integrity(), site.maxIntegrity(), site.productionPerDay(),
                    true, site.active(), site.lastProductionAt());
            data.putSite(site);
        }
        // The key uses the player's coalition, so each coalition gets its own cell for the same
        // site.
        FrontCellKey key = FrontCellKey.of(coalition.id(),
                site.position().dimension(), site.position().blockPos());
        WarfrontService.attachSite(WarfrontData.get(server), key, site.id(), now);
        WarfrontService.reveal(WarfrontData.get(server), key, now);
        return true;
    }

    /**
     * Lines appear in a fixed order: campaign phase, primary stronghold, current-dimension
     * theatre, counterwar, siege. Each line after the campaign is left out when its data is
     * absent.
     */
    public static List<Component> statusReport(ServerPlayer player) {
        StrategicData data = StrategicData.get(player.level().getServer());
        CoalitionState coalition = data.coalitionForMember(player.getUUID()).orElse(null);
        if (coalition == null) {
            return List.of(Component.translatable("message.escalation.status.no_coalition"));
        }
        ArrayList<Component> lines = new ArrayList<>();
        CampaignArc campaign = CampaignRuntime.ensure(
                data, coalition.id(), player.level().getServer().overworld().getGameTime());
        lines.add(Component.translatable(
                "message.escalation.status.campaign",
                CampaignRuntime.phaseOf(data, campaign).name()));
        coalition.primaryStrongholdId().flatMap(data::stronghold).ifPresent(stronghold ->
                lines.add(Component.translatable(
                        "message.escalation.status.stronghold",
                        stronghold.name(), stronghold.alertLevel().name(),
                        Math.round(stronghold.integrityFraction() * 100.0D))));
        // Only the theatre for the dimension the player is standing in is reported.
        TheaterState theater = data.theater(coalition.id(),
                GameplaySupport.dimension(player.level())).orElse(null);
        if (theater != null) {
            WarResources resources = theater.logistics().available();
            TheatreRuntime.ControlSummary control = TheatreRuntime.control(
                    WarfrontData.get(player.level().getServer()), coalition.id(),
                    theater.dimension(), player.level().getServer().overworld().getGameTime());
            lines.add(Component.translatable(
                    "message.escalation.status.theatre",
                    theater.dimension(), control.state().name(), resources.provisions(),
                    resources.materiel(), resources.intelligence(), resources.command()));
        }
        CounterwarRuntime.current(data, coalition.id()).ifPresent(operation ->
                lines.add(Component.translatable(
                        "message.escalation.status.counterwar",
                        operation.type().name(), Math.round(operation.runtime().progress() * 100.0D))));
        ObjectiveSiegeRuntime.activeSiege(data, coalition.id()).ifPresent(operation ->
                lines.add(Component.translatable(
                        "message.escalation.status.siege",
                        ObjectiveSiegeRuntime.phaseOf(operation).name())));
        // Returns an unmodifiable copy so callers cannot change the list.
        return List.copyOf(lines);
    }

    public static void sendBriefing(ServerPlayer player) {
        for (Component line : statusReport(player)) {
            player.sendSystemMessage(line);
        }
    }

    /**
     * Looks up an advancement in the "escalation" namespace and grants its "granted" criterion.
     * Returns false for a null player, a null or blank path, or an advancement that does not
     * exist; otherwise returns the result of award.
     */
    public static boolean awardAdvancement(ServerPlayer player, String path) {
        if (player == null || path == null || path.isBlank()) {
            return false;
        }
        AdvancementHolder holder = player.level().getServer().getAdvancements()
                .get(Identifier.fromNamespaceAndPath("escalation", path));
        return holder != null && player.getAdvancements().award(holder, "granted");
    }

    /**
     * "Once" is tracked by the received_field_manual advancement, not by the item. The item goes
     * to the inventory, or is dropped if that fails. The advancement is awarded only after the
     * item is delivered, so a failed delivery is tried again on the next login.
     */
    private static void grantFieldManualOnce(ServerPlayer player) {
        AdvancementHolder holder = player.level().getServer().getAdvancements()
                .get(Identifier.fromNamespaceAndPath("escalation", "received_field_manual"));
        if (holder == null || player.getAdvancements().getOrStartProgress(holder).isDone()) {
            return;
        }
        ItemStack manual = new ItemStack(ContentKeys.item(ContentKeys.FIELD_MANUAL));
        boolean delivered = player.addItem(manual);
        if (!delivered) {
            delivered = player.drop(manual, false) != null;
        }
        if (!delivered) {
            return;
        }
        player.getAdvancements().award(holder, "granted");
        player.sendSystemMessage(Component.translatable("message.escalation.field_manual.received"));
    }

    /**
     * Works out each coalition's achievements and awards them to online members every 100 ticks.
     * Awards that were already earned are requested again on every pass.
     */
    private static void awardStrategicProgress(MinecraftServer server) {
        StrategicData data = StrategicData.get(server);
        WarfrontData warfront = WarfrontData.get(server);
        for (CoalitionState coalition : data.coalitionSnapshot().values()) {
            CampaignArc campaign = data.campaign(coalition.id()).orElse(null);
            List<WarOperation> operations = GameplaySupport.coalitionOperations(data, coalition.id());
            // Counts won operations whose type maps to a counterwar mission kind. Three or more
            // such wins give starve_horde.
            long counterwarWins = operations.stream()
                    .filter(operation -> CounterwarRuntime.MissionKind.of(operation.type()).isPresent()
                    && operation.outcome() == WarOperation.Outcome.COALITION_VICTORY)
                    .count();
            boolean heldLine = operations.stream().anyMatch(operation ->
                    operation.type() == WarOperation.Type.OBJECTIVE_SIEGE
                            && operation.outcome() == WarOperation.Outcome.COALITION_VICTORY);
            boolean intercepted = operations.stream().anyMatch(operation ->
                    operation.type() == WarOperation.Type.INTERCEPT_COURIER
                            && operation.outcome() == WarOperation.Outcome.COALITION_VICTORY);
            // True when any front cell of this coalition is in the SECURED state.
            boolean secured = warfront.snapshot(coalition.id()).values().stream()
                    .anyMatch(cell -> cell.state() == FrontState.SECURED);
            for (UUID member : coalition.members().keySet()) {
                ServerPlayer player = server.getPlayerList().getPlayer(member);
                if (player == null) {
                    continue;
                }
                awardAdvancement(player, "root");
                if (!data.debriefs(coalition.id()).isEmpty()) {
                    awardAdvancement(player, "first_debrief");
                }
                if (campaign != null && campaign.milestones().strongholdDeclared()) {
                    awardAdvancement(player, "declare_stronghold");
                }
                if (heldLine) {
                    awardAdvancement(player, "hold_line");
                }
                if (secured) {
                    awardAdvancement(player, "secure_warfront");
                }
                // Requires at least two discovered theatres.
                if (campaign != null && campaign.milestones().theatersDiscovered() >= 2) {
                    awardAdvancement(player, "open_second_theatre");
                }
                if (campaign != null && campaign.milestones().settlementsLiberated() > 0) {
                    awardAdvancement(player, "liberate_settlement");
                }
                if (intercepted) {
                    awardAdvancement(player, "intercept_courier");
                }
                if (counterwarWins >= 3L) {
                    awardAdvancement(player, "starve_horde");
                }
                // A resolved campaign also qualifies for reckoning, so players who reach the end
                // still receive it.
                if (campaign != null && (campaign.stage() == CampaignArc.Stage.RECKONING
                        || campaign.stage() == CampaignArc.Stage.RESOLVED)) {
                    awardAdvancement(player, "reckoning");
                }
                if (campaign != null && campaign.stage() == CampaignArc.Stage.RESOLVED) {
                    // The ending's name, lower-cased, is used as the advancement path.
                    // awardAdvancement returns false when no such advancement exists.
                    awardAdvancement(player, campaign.ending().name().toLowerCase(Locale.ROOT));
                }
            }
        }
    }

    /**
     * For each active recon operation that has a target, the first online, eligible, living member
     * within 48 blocks of the target in its dimension adds 20 progress. The loop then breaks, so
     * each operation progresses at most once per pass, however many members are near.
     */
    private static void tickScouting(MinecraftServer server) {
        StrategicData data = StrategicData.get(server);
        long now = server.overworld().getGameTime();
        for (WarOperation operation : data.operationSnapshot().values()) {
            if (operation.type() != WarOperation.Type.RECON_FRONT
                    || operation.phase() != WarOperation.Phase.ACTIVE
                    || operation.target().position().isEmpty()) {
                continue;
            }
            DimensionPos target = operation.target().position().orElseThrow();
            CoalitionState coalition = data.coalition(operation.coalitionId()).orElse(null);
            if (coalition == null) {
                continue;
            }
            for (UUID member : coalition.members().keySet()) {
                ServerPlayer player = server.getPlayerList().getPlayer(member);
                if (player != null && player.isAlive()
                        && ThreatManager.isEligiblePlayer(player)
                        && GameplaySupport.dimension(player.level()).equals(target.dimension())
                        && player.blockPosition().distSqr(target.blockPos()) <= 48.0D * 48.0D) {
                    CounterwarRuntime.progress(data, operation.id(), member, 20.0D, SCOUT_INTERVAL, now);
                    break;
                }
            }
        }
    }

    /**
     * The id is derived from the coalition and the day, so the same day always gives the same id.
     * The debrief has no operation, a single detail key and a PENDING outcome, and it is stored
     * before being returned.
     */
    private static DawnDebrief quietDawn(StrategicData data, UUID coalitionId, long day) {
        UUID id = UUID.nameUUIDFromBytes(
                (coalitionId + "|dawn|" + day).getBytes(StandardCharsets.UTF_8));
        DawnDebrief debrief = new DawnDebrief(
                id, coalitionId, Optional.empty(), day,
                "message.escalation.debrief.dawn",
                List.of("message.escalation.debrief.no_operation"), Map.of(),
                WarOperation.Outcome.PENDING);
        data.appendDebrief(debrief);
        return debrief;
    }

    /**
     * Offers at most one mission per dawn, and none while a counterwar operation is current. Kinds
     * are tried in rotation from a start index until one offer succeeds; that kind is then
     * broadcast.
     */
    private static void offerDailyMission(MinecraftServer server, StrategicData data, WarfrontData warfront,
                                          CoalitionState coalition, long day, long now) {
        if (CounterwarRuntime.current(data, coalition.id()).isPresent()) {
            return;
        }
        // Without a discovered theatre no mission can be offered.
        TheaterState theater = preferredTheater(server, data, coalition);
        if (theater == null) {
            return;
        }
        DimensionPos scoutingTarget = scoutingTarget(server, data, coalition, theater, day);
        CounterwarRuntime.MissionKind[] kinds = CounterwarRuntime.MissionKind.values();
        // The start index is the day XOR the coalition's low UUID bits, cast to int and reduced
        // with floorMod so it is never negative. With 4 kinds and a start of 2, kinds are tried in
        // the order 2, 3, 0, 1.
        int start = Math.floorMod((int) (day ^ coalition.id().getLeastSignificantBits()), kinds.length);
        for (int offset = 0; offset < kinds.length; offset++) {
            CounterwarRuntime.MissionKind kind = kinds[(start + offset) % kinds.length];
            // Every kind tried on the same day shares one seed, built from the day and the high
            // UUID bits.
            long missionSeed = day ^ coalition.id().getMostSignificantBits();
            // Courier interception is skipped unless a convoy site can be placed or moved for it.
            if (kind == CounterwarRuntime.MissionKind.INTERCEPT_COURIER
                    && ensureConvoySite(server, data, warfront, coalition, theater, missionSeed, now) == null) {
                continue;
            }
            CounterwarRuntime.Change offered = CounterwarRuntime.offerBest(
                    data, warfront, coalition.id(), kind, theater.id(), scoutingTarget,
                    now, 11000L, missionSeed);
            if (offered.result() == CounterwarRuntime.Result.SUCCESS) {
                GameplaySupport.broadcast(server, coalition,
                        "message.escalation.counterwar.offered." + kind.name().toLowerCase(Locale.ROOT));
                return;
            }
        }
    }

    /**
     * Places or moves the coalition's single convoy site for this theatre. The origin is the
     * active primary stronghold anchor when it is in the theatre's dimension and loaded; otherwise
     * it is the first living online member in that level. Returns null when there is no origin, no
     * suitable spot, or the site cannot be stored.
     */
    private static StrategicSite ensureConvoySite(
            MinecraftServer server, StrategicData data, WarfrontData warfront, CoalitionState coalition,
            TheaterState theater, long seed, long now) {
        ServerLevel level = GameplaySupport.level(server, theater.dimension());
        if (level == null) {
            return null;
        }
        BlockPos origin = coalition.primaryStrongholdId().flatMap(data::stronghold)
                .filter(stronghold -> stronghold.active()
                        && stronghold.anchor().dimension().equals(theater.dimension())
                        && level.isLoaded(stronghold.anchor().blockPos()))
                .map(stronghold -> stronghold.anchor().blockPos()).orElse(null);
        if (origin == null) {
            origin = coalition.members().keySet().stream()
                    .map(server.getPlayerList()::getPlayer)
                    .filter(Objects::nonNull)
                    .filter(player -> player.isAlive() && player.level() == level)
                    .findFirst().map(Entity::blockPosition).orElse(null);
        }
        if (origin == null) {
            return null;
        }
        // There is one convoy id per coalition and theatre, so a new convoy replaces the old one
        // under the same id.
        UUID siteId = UUID.nameUUIDFromBytes(
                (coalition.id() + "|convoy|" + theater.id()).getBytes(StandardCharsets.UTF_8));
        // The old convoy is detached from every coalition's cell at its old position before the
        // site is moved.
        StrategicSite old = data.site(siteId).orElse(null);
        if (old != null) {
            for (CoalitionState other : data.coalitionSnapshot().values()) {
                WarfrontService.detachSite(warfront, FrontCellKey.of(
                        other.id(), old.position().dimension(), old.position().blockPos()), siteId, now);
            }
        }
        // Turns the seed into an angle of 0 to 6.282 radians; for example, seed 10,000 gives 3,717
        // and so 3.717 rad.
        double angle = Math.floorMod(seed, 6283L) / 1000.0D;
        BlockPos position = null;
        for (int attempt = 0; attempt < 10; attempt++) {
            // Attempts spread around the base angle: 0 and 1 keep it, 2 and 3 add and subtract
            // 0.16, 4 and 5 add and subtract 0.32, and so on. The radius cycles through 52, 60 and
            // 68 blocks.
            double adjusted = angle + (attempt / 2) * 0.16D * (attempt % 2 == 0 ? 1 : -1);
            double radius = 52.0D + (attempt % 3) * 8.0D;
            int x = origin.getX() + (int) Math.round(Math.cos(adjusted) * radius);
            int z = origin.getZ() + (int) Math.round(Math.sin(adjusted) * radius);
            BlockPos probe = new BlockPos(x, origin.getY(), z);
            // Unloaded columns are skipped, so the heightmap is never read for them.
            if (!level.isLoaded(probe)) {
                continue;
            }
            // Uses the top surface ignoring leaves. The spot needs two air blocks above a solid,
            // motion-blocking block below.
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos candidate = new BlockPos(x, y, z);
            if (level.isLoaded(candidate)
                    && level.getBlockState(candidate).isAir()
                    && level.getBlockState(candidate.above()).isAir()
                    && !level.getBlockState(candidate.below()).isAir()
                    && level.getBlockState(candidate.below()).blocksMotion()) {
                position = candidate;
                break;
            }
        }
        if (position == null) {
            return null;
        }
        // Integrity is 120, the same as the CONVOY entry in siteIntegrity, but production is zero
        // here rather than the value from production(CONVOY).
        StrategicSite site = new StrategicSite(
                siteId, StrategicSite.SiteType.CONVOY, StrategicSite.Allegiance.HORDE, Optional.empty(),
                DimensionPos.of(level.dimension(), position), 120, 120, WarResources.ZERO, true, true, now);
        if (!data.putSite(site)) {
            return null;
        }
        // The site is attached, revealed and given influence (8, 0) only in this coalition's cell.
        FrontCellKey key = FrontCellKey.of(coalition.id(), theater.dimension(), position);
        WarfrontService.attachSite(warfront, key, siteId, now);
        WarfrontService.reveal(warfront, key, now);
        WarfrontService.applyInfluence(warfront, key, 8.0D, 0.0D, now);
        return site;
    }

    /**
     * Finds the first won, completed counterwar operation whose coalition_reward marker is 0 and
     * whose reward recipient is this player. It claims that reward and stops, so at most one
     * reward is claimed per call.
     */
    private static void deliverPendingCounterwarReward(ServerPlayer player) {
        StrategicData data = StrategicData.get(player.level().getServer());
        CoalitionState coalition = data.coalitionForMember(player.getUUID()).orElse(null);
        if (coalition == null) {
            return;
        }
        for (WarOperation operation : GameplaySupport.coalitionOperations(data, coalition.id())) {
            if (operation.outcome() == WarOperation.Outcome.COALITION_VICTORY
                    && operation.phase() == WarOperation.Phase.COMPLETE
                    && !CounterwarRuntime.MissionKind.of(operation.type()).isEmpty()
                    && operation.runtime().markers().getOrDefault("coalition_reward", 0L) == 0L
                    && CounterwarRuntime.rewardRecipient(operation, coalition)
                    .filter(player.getUUID()::equals).isPresent()) {
                claimCounterwarReward(player, operation.id());
                return;
            }
        }
    }

    private static void tryStartScheduledSiege(
            MinecraftServer server, StrategicData data, CoalitionState coalition, long day) {
        // No siege is started on day 0 or earlier, or while a siege is already active.
        if (day <= 0L || ObjectiveSiegeRuntime.activeSiege(data, coalition.id()).isPresent()) {
            return;
        }
        CampaignArc campaign = data.campaign(coalition.id()).orElse(null);
        if (campaign == null || campaign.stage() == CampaignArc.Stage.RESOLVED) {
            return;
        }
        // Sieges fall on every third day, shifted by the coalition's low UUID bits. For example,
        // if the low bits are 1, days 2, 5 and 8 qualify.
        if (Math.floorMod(day + coalition.id().getLeastSignificantBits(), 3L) != 0L) {
            return;
        }
        // Needs an active primary stronghold; the seed mixes the day with the high UUID bits.
        StrongholdState stronghold = coalition.primaryStrongholdId().flatMap(data::stronghold)
                .filter(StrongholdState::active).orElse(null);
        if (stronghold == null) {
            return;
        }
        ObjectiveSiegeRuntime.start(server, coalition.id(), stronghold.id(),
                day ^ coalition.id().getMostSignificantBits());
    }

    /**
     * Members are checked in UUID order, and the first living online member standing in a
     * discovered theatre decides. Otherwise the discovered theatre with the lowest id is used, or
     * null if there is none.
     */
    private static TheaterState preferredTheater(
            MinecraftServer server, StrategicData data, CoalitionState coalition) {
        for (UUID member : coalition.members().keySet().stream().sorted().toList()) {
            ServerPlayer player = server.getPlayerList().getPlayer(member);
            if (player != null && player.isAlive()) {
                TheaterState present = data.theater(
                        coalition.id(), GameplaySupport.dimension(player.level())).orElse(null);
                if (present != null && present.discovered()) {
                    return present;
                }
            }
        }
        return data.theaterSnapshot().values().stream()
                .filter(theater -> theater.coalitionId().equals(coalition.id()) && theater.discovered())
                .sorted(Comparator.comparing(theater -> theater.id().toString()))
                .findFirst().orElse(null);
    }

    private static DimensionPos scoutingTarget(
            MinecraftServer server, StrategicData data, CoalitionState coalition, TheaterState theater, long day) {
        // The primary stronghold is used if its anchor is in this dimension, whether or not it is
        // active. Otherwise the first online member there is used, and the fallback is
        // BlockPos.ZERO.
        BlockPos origin = coalition.primaryStrongholdId().flatMap(data::stronghold)
                .filter(stronghold -> stronghold.anchor().dimension().equals(theater.dimension()))
                .map(stronghold -> stronghold.anchor().blockPos()).orElse(null);
        if (origin == null) {
            origin = coalition.members().keySet().stream()
                    .map(server.getPlayerList()::getPlayer)
                    .filter(Objects::nonNull)
                    .filter(player -> GameplaySupport.dimension(player.level()).equals(theater.dimension()))
                    .findFirst().map(Entity::blockPosition).orElse(BlockPos.ZERO);
        }
        // The day modulo 4 picks the direction: 0 gives +x, 1 gives +z, 2 gives -x and 3 gives -z,
        // each 320 blocks. For example, day 5 gives 320 blocks toward +z. Y is left unchanged.
        int direction = Math.floorMod((int) day, 4);
        int dx = direction == 0 ? 320 : direction == 2 ? -320 : 0;
        int dz = direction == 1 ? 320 : direction == 3 ? -320 : 0;
        return new DimensionPos(theater.dimension(), origin.offset(dx, 0, dz).asLong());
    }

    private static void discoverNearbySites(ServerPlayer player) {
        StrategicData data = StrategicData.get(player.level().getServer());
        String dimension = GameplaySupport.dimension(player.level());
        // 112 × 112 = 12,544, which fits easily in an int.
        int radiusSqr = SITE_DISCOVERY_RADIUS * SITE_DISCOVERY_RADIUS;
        // At most 16 active sites in range are processed, in id order. discoverSite checks
        // distance and coalition membership again for each one.
        data.siteSnapshot().values().stream()
                .filter(StrategicSite::active)
                .filter(site -> site.position().dimension().equals(dimension)
                        && site.position().blockPos().distSqr(player.blockPosition()) <= radiusSqr)
                .sorted(Comparator.comparing(site -> site.id().toString()))
                .limit(16L)
                .forEach(site -> discoverSite(player, site.id()));
    }

    /**
     * Horde and other non-coalition sites attach to every coalition that has a theatre in the
     * site's dimension. Coalition sites attach only to their owning coalition, and only if it has
     * a theatre there.
     */
    private static void attachSite(MinecraftServer server, StrategicSite site) {
        StrategicData data = StrategicData.get(server);
        WarfrontData warfront = WarfrontData.get(server);
        long now = server.overworld().getGameTime();
        for (CoalitionState coalition : data.coalitionSnapshot().values()) {
            if ((site.allegiance() != StrategicSite.Allegiance.COALITION
                    || site.coalitionId().filter(coalition.id()::equals).isPresent())
                    && data.theater(coalition.id(), site.position().dimension()).isPresent()) {
                WarfrontService.attachSite(warfront, FrontCellKey.of(
                        coalition.id(), site.position().dimension(),
                        site.position().blockPos()), site.id(), now);
            }
        }
    }

    /**
     * Site types tied to a block are checked against the world. If the position is loaded and no
     * longer holds the expected block, the site is stored as inactive with integrity 0 and
     * detached from every coalition's cell. Unloaded positions and missing levels are left
     * unchanged.
     */
    private static void reconcilePhysicalSites(MinecraftServer server) {
        StrategicData data = StrategicData.get(server);
        for (StrategicSite site : data.siteSnapshot().values()) {
            // Types without a marker block are never deactivated here.
            ResourceKey<Block> expected = switch (site.type()) {
                case WAR_CAMP -> ContentKeys.WAR_STANDARD;
                case DEPOT -> ContentKeys.HORDE_DEPOT;
                case RELAY -> ContentKeys.RALLY_BANNER;
                case SOVEREIGN_ANCHOR -> ContentKeys.SOVEREIGN_ANCHOR;
                default -> null;
            };
            if (!site.active() || expected == null) {
                continue;
            }
            ServerLevel level = GameplaySupport.level(server, site.position().dimension());
            if (level == null
                    || !level.isLoaded(site.position().blockPos())
                    || level.getBlockState(site.position().blockPos())
                    .is(ContentKeys.block(expected))) {
                continue;
            }
            data.putSite(new StrategicSite(site.id(), site.type(), site.allegiance(), site.coalitionId(),
                    site.position(), 0, site.maxIntegrity(), site.productionPerDay(),
                    site.discovered(), false, site.lastProductionAt()));
            WarfrontData warfront = WarfrontData.get(server);
            long now = server.overworld().getGameTime();
            for (CoalitionState coalition : data.coalitionSnapshot().values()) {
                WarfrontService.detachSite(warfront, FrontCellKey.of(
                        coalition.id(), site.position().dimension(),
                        site.position().blockPos()), site.id(), now);
            }
        }
    }

    /**
     * Maps a block to an objective type. GATE is never returned here, and blocks that are not
     * recognised give null.
     */
    private static StrongholdState.ObjectiveType objectiveType(BlockState state) {
        if (is(state, ContentKeys.WAR_TABLE)) {
            return StrongholdState.ObjectiveType.WAR_TABLE;
        }
        if (is(state, ContentKeys.WAR_STANDARD)) {
            return StrongholdState.ObjectiveType.WAR_STANDARD;
        }
        if (is(state, ContentKeys.WARNING_BELL)) {
            return StrongholdState.ObjectiveType.WARNING_BELL;
        }
        if (is(state, ContentKeys.WARD_LANTERN)) {
            return StrongholdState.ObjectiveType.WARD;
        }
        if (is(state, ContentKeys.DECOY_CACHE)) {
            return StrongholdState.ObjectiveType.CACHE;
        }
        if (is(state, ContentKeys.REPAIR_SCAFFOLD)) {
            return StrongholdState.ObjectiveType.REPAIR_SCAFFOLD;
        }
        return is(state, ContentKeys.RALLY_BANNER) ? StrongholdState.ObjectiveType.OTHER : null;
    }

    /**
     * A null state counts as no match.
     */
    private static boolean is(BlockState state, ResourceKey<Block> key) {
        return state != null && state.is(ContentKeys.block(key));
    }

    /**
     * The integrity given to a newly placed objective; the war table is the strongest at 250.
     */
    private static int objectiveIntegrity(StrongholdState.ObjectiveType type) {
        return switch (type) {
            case WAR_STANDARD -> 160;
            case WARD -> 180;
            case OTHER -> 100;
            case WAR_TABLE -> 250;
            case GATE -> 220;
            case CACHE -> 120;
            case WARNING_BELL -> 100;
            case REPAIR_SCAFFOLD -> 90;
        };
    }

    /**
     * A null type is treated as OTHER, giving integrity 100.
     */
    private static int siteIntegrity(StrategicSite.SiteType type) {
        return switch (type == null ? StrategicSite.SiteType.OTHER : type) {
            case WAR_CAMP -> 300;
            case DEPOT -> 240;
            case RELAY -> 180;
            case SOVEREIGN_ANCHOR -> 600;
            case FORGE -> 280;
            case CONVOY -> 120;
            case PORTAL_ANCHOR -> 360;
            case SAFEHOUSE -> 160;
            case OTHER -> 100;
        };
    }

    /**
     * Daily production for each site type; a null type and OTHER both produce nothing.
     */
    private static WarResources production(StrategicSite.SiteType type) {
        return switch (type == null ? StrategicSite.SiteType.OTHER : type) {
            case WAR_CAMP -> new WarResources(7, 2, 1, 2);
            case DEPOT -> new WarResources(12, 8, 1, 1);
            case RELAY -> new WarResources(1, 1, 11, 3);
            case SOVEREIGN_ANCHOR -> new WarResources(12, 12, 12, 8);
            case FORGE -> new WarResources(2, 13, 1, 1);
            case CONVOY -> new WarResources(8, 4, 4, 0);
            case PORTAL_ANCHOR -> new WarResources(4, 5, 5, 4);
            case SAFEHOUSE -> new WarResources(5, 2, 5, 1);
            case OTHER -> WarResources.ZERO;
        };
    }
}
