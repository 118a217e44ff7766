/*
 * Drives each coalition's campaign arc from its opening stages through war and reckoning to a
 * chosen ending, and keeps the final boss battle tied to stored operation data. reconcile is the
 * periodic pass. For each coalition it advances the stage, places war sites or sovereign anchors
 * around the primary stronghold, and spawns or maintains the final operation. Once the campaign is
 * resolved, it applies the ending effects instead. Player actions enter through destroySite and
 * chooseEnding, which check the request, write the result, and for site destruction run reconcile
 * again. A final boss finds its FINAL_RECKONING operation through an entity tag holding the
 * operation's UUID, which restoreFinalBoss and onFinalBossDeath read back.
 */
package net.belnenor.strategic.gameplay;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.belnenor.behavior.TitanSpawner;
import net.belnenor.content.ContentKeys;
import net.belnenor.learning.EncounterTracker;
import net.belnenor.squad.SquadManager;
import net.belnenor.strategic.CampaignArc;
import net.belnenor.strategic.CampaignService;
import net.belnenor.strategic.CoalitionState;
import net.belnenor.strategic.DimensionPos;
import net.belnenor.strategic.FrontCellKey;
import net.belnenor.strategic.LogisticsPool;
import net.belnenor.strategic.LogisticsService;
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
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;

public final class CampaignRuntime {
    /**
     * Full tag is this prefix followed by the operation UUID string; tagFinalBoss writes it and
     * finalOperationId parses it back.
     */
    public static final String FINAL_BOSS_TAG_PREFIX = "escalation.final_reckoning:";
    /**
     * Key put into the final operation's runtime markers once applyEndingEffects has run; its
     * value is the game time of that run.
     */
    private static final String MARKER_ENDING_APPLIED = "ending_applied";
    /**
     * Number of sovereign anchors that must be destroyed before reconcile may spawn the final
     * boss; ensureSovereignAnchor stops placing anchors once active plus destroyed reaches this
     * count.
     */
    private static final int REQUIRED_SOVEREIGN_ANCHORS = 3;

    /**
     * Constants are looked up by name from the step StrategicRules.campaignStep returns, so each
     * name there must exist here or valueOf throws IllegalArgumentException.
     */
    public enum Phase { HUNT, WAR, RECKONING, ENDING_CHOICE, COMPLETE }
    public enum Result {
        SUCCESS, NOT_FOUND, NOT_AUTHORIZED, INVALID_STATE, INVALID_ENDING, ALREADY_RESOLVED, PROTECTED, SCHEMA_TOO_NEW
    }

    /**
     * Outcome of a player-driven call; campaign and operation are empty when a check fails before
     * they are looked up, and changed is true only on the success paths that wrote data.
     */
    public record Change(
            Result result,
            Optional<CampaignArc> campaign,
            Optional<WarOperation> operation,
            boolean changed
    ) {}

    private CampaignRuntime() {
    }

    /**
     * The final counts as defeated only when a completed FINAL_RECKONING with COALITION_VICTORY
     * exists for the coalition; a null campaign skips that lookup and passes false.
     */
    public static Phase phaseOf(StrategicData data, CampaignArc campaign) {
        boolean finalDefeated = campaign != null
                && finalVictory(data, campaign.coalitionId()).isPresent();
        return derivePhase(campaign, finalDefeated);
    }

    /**
     * A null campaign passes a null stage through to StrategicRules, which picks the step; the
     * result is mapped to Phase by constant name.
     */
    public static Phase derivePhase(CampaignArc campaign, boolean finalDefeated) {
        return Phase.valueOf(StrategicRules.campaignStep(
                campaign == null ? null : campaign.stage(), finalDefeated).name());
    }

    public static CampaignArc ensure(StrategicData data, UUID coalitionId, long now) {
        return CampaignService.ensure(data, coalitionId, now);
    }

    /**
     * Records the milestone and then advances, so a milestone that makes the arc eligible moves
     * the stage within the same call; the returned arc is the one after advancing.
     */
    public static CampaignArc record(
            StrategicData data,
            UUID coalitionId,
            CampaignArc.Milestone milestone,
            int amount,
            long now
    ) {
        CampaignService.record(data, coalitionId, milestone, amount, now);
        return advanceEligible(data, coalitionId, now);
    }

    /**
     * Makes at most two advances per call. If one recorded milestone would satisfy three
     * successive stages, the third waits for the next call, usually the next reconcile. The loop
     * stops early on the first advance that changes nothing.
     */
    public static CampaignArc advanceEligible(StrategicData data, UUID coalitionId, long now) {
        CampaignArc campaign = CampaignService.ensure(data, coalitionId, now);
        for (int guard = 0; guard < 2; guard++) {
            CampaignService.Change transition = CampaignService.advance(data, coalitionId, now);
            if (!transition.changed()) break;
            campaign = transition.campaign().orElse(campaign);
        }
        // Re-reads the stored campaign so the caller sees what CampaignService wrote, falling back
        // to the last value seen if the lookup comes back empty.
        return data.campaign(coalitionId).orElse(campaign);
    }

    /**
     * Returns the first non-terminal FINAL_RECKONING in the order GameplaySupport lists the
     * coalition's operations; reconcile and maintainFinal treat that one as the running battle.
     */
    public static Optional<WarOperation> activeFinal(StrategicData data, UUID coalitionId) {
        return GameplaySupport.coalitionOperations(data, coalitionId).stream()
                .filter(op -> op.type() == WarOperation.Type.FINAL_RECKONING)
                .filter(op -> !op.phase().terminal())
                .findFirst();
    }

    /**
     * The reduce keeps the last match, so when several victorious finals exist, the one latest in
     * list order is returned.
     */
    public static Optional<WarOperation> finalVictory(StrategicData data, UUID coalitionId) {
        return GameplaySupport.coalitionOperations(data, coalitionId).stream()
                .filter(op -> op.type() == WarOperation.Type.FINAL_RECKONING)
                .filter(op -> op.phase() == WarOperation.Phase.COMPLETE
                        && op.outcome() == WarOperation.Outcome.COALITION_VICTORY)
                .reduce((first, second) -> second);
    }

    /**
     * Does nothing while the stored schema is not writable, so no coalition is advanced or spawned
     * against unreadable data.
     */
    public static void reconcile(MinecraftServer server) {
        StrategicData data = StrategicData.get(server);
        if (!data.isWritableSchema()) return;
        long now = server.overworld().getGameTime();
        // Sorting by id string gives a stable processing order on every pass, independent of map
        // iteration order.
        List<CoalitionState> coalitions = data.coalitionSnapshot().values().stream()
                .sorted(Comparator.comparing(coalition -> coalition.id().toString()))
                .toList();
        for (CoalitionState coalition : coalitions) {
            CampaignArc campaign = advanceEligible(data, coalition.id(), now);
            // A resolved campaign only gets its ending effects, which are applied once per final
            // operation; site placement and boss handling are skipped for it.
            if (campaign.stage() == CampaignArc.Stage.RESOLVED) {
                applyEndingEffects(server, data, campaign, now);
                continue;
            }
            // ensureWarInfrastructure places at most one site per pass, so a full set of camps,
            // relay and depot appears over several reconcile calls.
            if (campaign.stage() == CampaignArc.Stage.WAR) {
                ensureWarInfrastructure(server, data, coalition, campaign);
            }
            // A running final takes precedence: anchor placement and new spawns are skipped while
            // maintainFinal looks after the existing battle.
            Optional<WarOperation> active = activeFinal(data, coalition.id());
            if (active.isPresent()) {
                maintainFinal(server, data, coalition, active.get(), now);
                continue;
            }
            // Anchors keep being topped up until the required count has been destroyed; the final
            // spawn check below needs the count reached and no prior victory.
            if (campaign.stage() == CampaignArc.Stage.RECKONING
                    && campaign.milestones().sovereignAnchorsDestroyed() < REQUIRED_SOVEREIGN_ANCHORS) {
                ensureSovereignAnchor(server, data, coalition, campaign);
            }
            if (campaign.stage() == CampaignArc.Stage.RECKONING
                    && campaign.milestones().sovereignAnchorsDestroyed() >= REQUIRED_SOVEREIGN_ANCHORS
                    && finalVictory(data, coalition.id()).isEmpty()) {
                // spawnFinal can return without spawning, for example when no defender is near or
                // the area is unloaded; the next reconcile tries again because no operation was
                // stored.
                spawnFinal(server, data, coalition, campaign, now);
            }
        }
    }

    /**
     * Checks run in this order: schema, site existence, actor's coalition, site still active, then
     * reach and protection. Only after all pass is anything written.
     */
    public static Change destroySite(MinecraftServer server, UUID siteId, ServerPlayer actor) {
        StrategicData data = StrategicData.get(server);
        if (!data.isWritableSchema()) return change(Result.SCHEMA_TOO_NEW, null, null, false);
        StrategicSite site = data.site(siteId).orElse(null);
        if (site == null) return change(Result.NOT_FOUND, null, null, false);
        CoalitionState coalition = data.coalitionForMember(actor.getUUID()).orElse(null);
        if (coalition == null) return change(Result.NOT_AUTHORIZED, null, null, false);
        if (!site.active()) {
            return change(Result.INVALID_STATE, data.campaign(coalition.id()).orElse(null), null, false);
        }
        // The squared-distance limit of 144 means the actor must be within 12 blocks of the site
        // block's centre, in the same dimension, and allowed by WorldRules to break that block.
        if (!(actor.level() instanceof ServerLevel level)
                || !site.position().dimension().equals(GameplaySupport.dimension(level))
                || actor.distanceToSqr(
                        site.position().blockPos().getX() + 0.5,
                        site.position().blockPos().getY() + 0.5,
                        site.position().blockPos().getZ() + 0.5) > 144.0
                || !WorldRules.canDestroy(level, site.position().blockPos(), actor)) {
            return change(Result.PROTECTED, null, null, false);
        }
        long now = server.overworld().getGameTime();
        // The site is stored again as a new record with integrity zero, keeping its id, type,
        // owner, position, production and timestamps.
        StrategicSite destroyed = new StrategicSite(
                site.id(), site.type(), site.allegiance(), site.coalitionId(), site.position(),
                0, site.maxIntegrity(), site.productionPerDay(), true, false, site.lastProductionAt());
        if (StrategicService.putSite(data, destroyed) != StrategicService.Result.SUCCESS) {
            return change(Result.INVALID_STATE, null, null, false);
        }
        // Removes the site from the warfront cell at its position for every coalition, not only
        // the actor's, before the influence change below.
        detachSite(server, site.id(), site.position());
        // Applies a fixed influence change to the actor's coalition cell at the site position.
        WarfrontService.applyInfluence(
                WarfrontData.get(server),
                FrontCellKey.of(coalition.id(), site.position().dimension(), site.position().blockPos()),
                -30.0,
                36.0,
                now);
        // Only war camps, relays and sovereign anchors count as milestones; any other type just
        // makes sure the campaign exists.
        CampaignArc.Milestone milestone = milestone(site.type());
        CampaignArc campaign = milestone == null
                ? CampaignService.ensure(data, coalition.id(), now)
                : record(data, coalition.id(), milestone, 1, now);
        // If the coalition's current counterwar operation is a depot sabotage aimed at this exact
        // site, the actor is credited one unit of progress toward it.
        CounterwarRuntime.current(data, coalition.id())
                .filter(op -> op.type() == WarOperation.Type.SABOTAGE_DEPOT)
                .filter(op -> op.target().siteId().filter(site.id()::equals).isPresent())
                .ifPresent(op -> CounterwarRuntime.progress(
                        data, op.id(), actor.getUUID(), 1.0, 0L, now));
        GameplaySupport.broadcast(server, coalition,
                "message.escalation.campaign.site_destroyed." + site.type().name().toLowerCase(Locale.ROOT));
        // Running reconcile here lets the new milestone take effect at once. Destroying the third
        // sovereign anchor can spawn the final within this call, and that operation is returned.
        reconcile(server);
        return change(Result.SUCCESS, campaign, activeFinal(data, coalition.id()).orElse(null), true);
    }

    /** Re-attaches a tagged final boss to its operation, or removes it when the operation no longer accepts it. */
    public static boolean restoreFinalBoss(Mob boss) {
        // Entities without a final tag, or outside a server level, are left alone and reported
        // false.
        UUID operationId = finalOperationId(boss).orElse(null);
        if (operationId != null && boss.level() instanceof ServerLevel level) {
            StrategicData data = StrategicData.get(level.getServer());
            // With an unwritable schema the boss is neither adopted nor removed, so it survives
            // until the data can be checked.
            if (!data.isWritableSchema()) return false;
            WarOperation op = data.operation(operationId).orElse(null);
            // A boss whose operation is gone, of another type, or already finished is stripped of
            // its tag, detached from squad and encounter tracking, and discarded.
            if (op == null || op.type() != WarOperation.Type.FINAL_RECKONING || op.phase().terminal()) {
                clearFinalTag(boss);
                SquadManager.detach(boss);
                EncounterTracker.cancel(boss);
                boss.discard();
                return false;
            }
            // When another actor is already recorded, this entity is a second copy and is removed.
            // When the list is empty, this boss becomes the sole actor and the operation is stored
            // with it.
            if (!op.actors().contains(boss.getUUID())) {
                if (!op.actors().isEmpty()) {
                    clearFinalTag(boss);
                    SquadManager.detach(boss);
                    EncounterTracker.cancel(boss);
                    boss.discard();
                    return false;
                }
                op = GameplaySupport.withActors(op, List.of(boss.getUUID()),
                        level.getServer().overworld().getGameTime());
                data.putOperation(op);
            }
            // Marking it persistent keeps an adopted boss from despawning between visits.
            boss.setPersistenceRequired();
            return true;
        }
        return false;
    }

    /**
     * Completes the tagged operation as a coalition victory when the boss dies; any other entity
     * death returns at the first check.
     */
    public static void onFinalBossDeath(LivingEntity entity, DamageSource source) {
        UUID operationId = finalOperationId(entity).orElse(null);
        if (operationId == null || !(entity.level() instanceof ServerLevel level)) return;
        MinecraftServer server = level.getServer();
        StrategicData data = StrategicData.get(server);
        if (!data.isWritableSchema()) return;
        WarOperation operation = data.operation(operationId).orElse(null);
        // Operations that are already terminal are ignored, so a second death event for the same
        // tag cannot complete or reward twice.
        if (operation == null || operation.type() != WarOperation.Type.FINAL_RECKONING
                || operation.phase().terminal()) return;
        long now = server.overworld().getGameTime();
        WarOperation updated = operation;
        ServerPlayer slayer = ThreatManager.responsiblePlayer(source);
        CoalitionState coalition = data.coalition(operation.coalitionId()).orElse(null);
        // Participation credit goes to the responsible player only when that player belongs to the
        // operation's coalition.
        if (slayer != null && coalition != null && coalition.contains(slayer.getUUID())) {
            updated = GameplaySupport.addParticipation(
                    updated, slayer.getUUID(), 100.0, 100.0, 0L, true, now);
        }
        // Existing markers are kept. The false flag here is the one applyEndingEffects checks and
        // later sets to true, so the ending can still be applied once.
        WarOperation.RuntimeState runtime = new WarOperation.RuntimeState(
                "ending_choice", now, 1.0, false, operation.runtime().markers());
        // COMPLETE with COALITION_VICTORY is exactly what finalVictory matches, so phaseOf now
        // treats the final as defeated. Clearing the actor list frees the operation from its boss.
        updated = GameplaySupport.operation(updated, WarOperation.Phase.COMPLETE,
                WarOperation.Outcome.COALITION_VICTORY, now, updated.participants(),
                List.of(), runtime, true);
        data.putOperation(updated);
        // The core is delivered even when the coalition record is missing; in that case it drops
        // at the boss's position.
        deliverSovereignCore(level, entity, coalition, slayer);
        if (coalition != null) {
            GameplaySupport.broadcast(server, coalition, "message.escalation.campaign.final_defeated");
        }
        // The targeted stronghold goes back to CALM, ending the SIEGE alert that spawnFinal set.
        operation.target().strongholdId().ifPresent(id ->
                StrongholdRuntime.setAlert(data, id, StrongholdState.AlertLevel.CALM));
    }

    /**
     * Recipient choice: the credited slayer if they are a coalition member. Otherwise, the online,
     * living member in the boss's level whose UUID string sorts first. With no such player, the
     * core is dropped as an item entity half a block above the boss.
     */
    private static void deliverSovereignCore(
            ServerLevel level, LivingEntity defeated, CoalitionState coalition,
            ServerPlayer creditedSlayer) {
        ItemStack core = new ItemStack(ContentKeys.item(ContentKeys.SOVEREIGN_CORE));
        ServerPlayer recipient = creditedSlayer != null && coalition != null
                && coalition.contains(creditedSlayer.getUUID())
                ? creditedSlayer
                : null;
        if (recipient == null && coalition != null) {
            recipient = coalition.members().keySet().stream()
                    .sorted(Comparator.comparing(UUID::toString))
                    .map(level.getServer().getPlayerList()::getPlayer)
                    .filter(java.util.Objects::nonNull)
                    .filter(player -> player.level() == level && player.isAlive())
                    .findFirst()
                    .orElse(null);
        }
        if (recipient != null) {
            // When the inventory cannot take the stack, it is dropped at the recipient instead.
            if (!recipient.addItem(core)) recipient.drop(core, false);
            recipient.sendSystemMessage(
                    net.minecraft.network.chat.Component.translatable(
                            "message.escalation.campaign.sovereign_core_claimed"));
            return;
        }
        level.addFreshEntity(new net.minecraft.world.entity.item.ItemEntity(
                level, defeated.getX(), defeated.getY() + 0.5, defeated.getZ(), core));
    }

    /**
     * Only a coalition manager may choose. Checks run in order: campaign exists, already resolved,
     * ending given, then the derived phase must be ENDING_CHOICE.
     */
    public static Change chooseEnding(MinecraftServer server, ServerPlayer actor, CampaignArc.Ending ending) {
        StrategicData data = StrategicData.get(server);
        CoalitionState coalition = data.coalitionForMember(actor.getUUID()).orElse(null);
        if (coalition == null || !coalition.canManage(actor.getUUID())) {
            return change(Result.NOT_AUTHORIZED, null, null, false);
        }
        CampaignArc campaign = data.campaign(coalition.id()).orElse(null);
        if (campaign == null) return change(Result.NOT_FOUND, null, null, false);
        // A repeated choice on a resolved campaign re-runs the ending effects, which do nothing
        // once the final is marked as rewarded, and reports ALREADY_RESOLVED with no change.
        if (campaign.stage() == CampaignArc.Stage.RESOLVED) {
            applyEndingEffects(server, data, campaign, server.overworld().getGameTime());
            return change(Result.ALREADY_RESOLVED, campaign,
                    finalVictory(data, coalition.id()).orElse(null), false);
        }
        // NONE counts as no choice, the same as null.
        if (ending == null || ending == CampaignArc.Ending.NONE) {
            return change(Result.INVALID_ENDING, campaign, null, false);
        }
        if (phaseOf(data, campaign) != Phase.ENDING_CHOICE) {
            return change(Result.INVALID_STATE, campaign,
                    activeFinal(data, coalition.id()).orElse(null), false);
        }
        long now = server.overworld().getGameTime();
        CampaignService.Change selected = CampaignService.chooseEnding(
                data, coalition.id(), ending, now);
        if (selected.result() != CampaignService.Result.SUCCESS) {
            // Maps the service failure onto this class's results; any outcome other than the two
            // listed becomes INVALID_STATE.
            Result result = switch (selected.result()) {
                case INVALID_ENDING -> Result.INVALID_ENDING;
                case SCHEMA_TOO_NEW -> Result.SCHEMA_TOO_NEW;
                default -> Result.INVALID_STATE;
            };
            return change(result, selected.campaign().orElse(campaign), null, false);
        }
        CampaignArc resolved = selected.campaign().orElseThrow();
        // Effects are applied right after resolution, so the reward does not wait for the next
        // reconcile pass.
        applyEndingEffects(server, data, resolved, now);
        GameplaySupport.broadcast(server, coalition,
                "message.escalation.campaign.ending." + ending.name().toLowerCase(Locale.ROOT));
        return change(Result.SUCCESS, resolved, finalVictory(data, coalition.id()).orElse(null), true);
    }

    /**
     * Resources the ending takes from the reward theater, before applyEndingEffects bounds them by
     * what is available.
     */
    public static WarResources endingDisruption(CampaignArc.Ending ending) {
        return StrategicRules.endingDisruption(ending);
    }

    private static void spawnFinal(
            MinecraftServer server,
            StrategicData data,
            CoalitionState coalition,
            CampaignArc campaign,
            long now
    ) {
        // Needs an active primary stronghold whose anchor chunk is loaded. Otherwise the method
        // returns and reconcile retries later.
        StrongholdState stronghold = coalition.primaryStrongholdId()
                .flatMap(data::stronghold)
                .filter(StrongholdState::active)
                .orElse(null);
        if (stronghold == null) return;
        ServerLevel level = GameplaySupport.level(server, stronghold.anchor().dimension());
        if (level == null || !level.isLoaded(stronghold.anchor().blockPos())) return;
        // Defenders are online, living, eligible members in the stronghold's level within 224
        // blocks of the anchor, sorted by UUID string; the first becomes the boss's initial
        // target.
        List<ServerPlayer> defenders = coalition.members().keySet().stream()
                .map(server.getPlayerList()::getPlayer)
                .filter(java.util.Objects::nonNull)
                .filter(LivingEntity::isAlive)
                .filter(ThreatManager::isEligiblePlayer)
                .filter(player -> player.level() == level
                        && player.blockPosition().distSqr(stronghold.anchor().blockPos()) <= 224.0 * 224.0)
                .sorted(Comparator.comparing(player -> player.getUUID().toString()))
                .toList();
        if (defenders.isEmpty()) return;
        BlockPos position = finalSpawnPosition(level, stronghold);
        if (position == null) return;
        // Uses the coalition's theater for the stronghold dimension, discovering one there if none
        // exists yet.
        TheaterState theater = data.theater(coalition.id(), stronghold.anchor().dimension())
                .orElseGet(() -> TheatreRuntime.discover(
                        data, coalition.id(), stronghold.anchor().dimension(),
                        stronghold.anchor().blockPos(), now));
        if (theater == null) return;
        // The id is made before spawning so the boss can carry its tag before the operation is
        // stored.
        UUID operationId = UUID.randomUUID();
        Mob boss = TitanSpawner.spawn(level, position, defenders.getFirst());
        if (boss == null) return;
        tagFinalBoss(boss, operationId);
        boss.setPersistenceRequired();
        LinkedHashMap<UUID, WarOperation.Participation> participation = new LinkedHashMap<>();
        for (ServerPlayer defender : defenders) {
            participation.put(defender.getUUID(), new WarOperation.Participation(0.0, 0.0, 0L, false));
        }
        WarOperation operation = new WarOperation(
                operationId,
                coalition.id(),
                WarOperation.Type.FINAL_RECKONING,
                WarOperation.Phase.ACTIVE,
                WarOperation.Outcome.PENDING,
                Optional.of(theater.id()),
                new WarOperation.Target(
                        Optional.of(stronghold.id()),
                        Optional.empty(),
                        Optional.empty(),
                        Optional.of(DimensionPos.of(level.dimension(), position))),
                now,
                now,
                campaign.startedAt() ^ operationId.getLeastSignificantBits(),
                Map.copyOf(participation),
                List.of(boss.getUUID()),
                WarResources.ZERO,
                new WarOperation.RuntimeState("final_battle", 0L, 0.0, false,
                        Map.of("spawned_at", now)),
                false);
        // If storing fails, the boss is discarded at once so no tagged boss is left without an
        // operation.
        if (StrategicService.putOperation(data, operation) != StrategicService.Result.SUCCESS) {
            boss.discard();
            return;
        }
        // SIEGE stays on the stronghold until onFinalBossDeath sets it back to CALM.
        StrongholdRuntime.setAlert(data, stronghold.id(), StrongholdState.AlertLevel.SIEGE);
        TitanSpawner.spectacle(level, boss);
        GameplaySupport.broadcast(server, coalition,
                "message.escalation.campaign.final_arrives", stronghold.name());
    }

    private static void ensureSovereignAnchor(
            MinecraftServer server, StrategicData data, CoalitionState coalition, CampaignArc campaign) {
        // Places one sovereign anchor per call near an active primary stronghold whose anchor
        // chunk is loaded.
        StrongholdState stronghold = coalition.primaryStrongholdId()
                .flatMap(data::stronghold).filter(StrongholdState::active).orElse(null);
        if (stronghold == null) return;
        ServerLevel level = GameplaySupport.level(server, stronghold.anchor().dimension());
        if (level == null || !level.isLoaded(stronghold.anchor().blockPos())) return;
        // Counts active sovereign anchors of any allegiance in the stronghold dimension within 768
        // blocks of the anchor.
        List<StrategicSite> active = data.siteSnapshot().values().stream()
                .filter(StrategicSite::active)
                .filter(site -> site.type() == StrategicSite.SiteType.SOVEREIGN_ANCHOR)
                .filter(site -> site.position().dimension().equals(stronghold.anchor().dimension()))
                .filter(site -> site.position().blockPos().distSqr(stronghold.anchor().blockPos()) <= 768.0 * 768.0)
                .toList();
        // Example: one destroyed plus one active gives 2, below 3, so an anchor is placed with
        // slot 2; two destroyed plus one active gives 3 and nothing is placed.
        if (active.size() + campaign.milestones().sovereignAnchorsDestroyed() >= REQUIRED_SOVEREIGN_ANCHORS) return;
        int slot = active.size() + campaign.milestones().sovereignAnchorsDestroyed();
        materializeSite(server, data, stronghold, StrategicSite.SiteType.SOVEREIGN_ANCHOR,
                ContentKeys.SOVEREIGN_ANCHOR, slot, 80.0);
    }

    /** Places at most one missing war camp, relay or depot around the primary stronghold per call. */
    private static void ensureWarInfrastructure(
            MinecraftServer server, StrategicData data, CoalitionState coalition, CampaignArc campaign) {
        // Without an active primary stronghold no war sites are placed.
        StrongholdState stronghold = coalition.primaryStrongholdId()
                .flatMap(data::stronghold).filter(StrongholdState::active).orElse(null);
        if (stronghold == null) return;
        // Targets shrink as sites are destroyed: two camps minus camps destroyed, floored at zero.
        // For example, one destroyed camp leaves one needed, already met if one active camp is
        // nearby.
        int campsNeeded = Math.max(0, 2 - campaign.milestones().warCampsDestroyed());
        int relaysNeeded = Math.max(0, 1 - campaign.milestones().relaysDestroyed());
        long activeCamps = nearbySites(data, stronghold, StrategicSite.SiteType.WAR_CAMP);
        if (activeCamps < campsNeeded) {
            // The slot counts destroyed plus active camps, so each new camp gets a fresh angle
            // rather than reusing a destroyed one's spot.
            materializeSite(server, data, stronghold, StrategicSite.SiteType.WAR_CAMP,
                    ContentKeys.WAR_STANDARD, campaign.milestones().warCampsDestroyed() + (int) activeCamps, 64.0);
            return;
        }
        long activeRelays = nearbySites(data, stronghold, StrategicSite.SiteType.RELAY);
        if (activeRelays < relaysNeeded) {
            // Relay slots start at 20 and the depot uses 40, keeping their seed angles apart from
            // the camp slots.
            materializeSite(server, data, stronghold, StrategicSite.SiteType.RELAY,
                    ContentKeys.RALLY_BANNER, 20 + campaign.milestones().relaysDestroyed() + (int) activeRelays, 76.0);
            return;
        }
        // A depot is placed whenever none is active nearby, regardless of milestones, but only
        // after camps and relays are satisfied.
        if (nearbySites(data, stronghold, StrategicSite.SiteType.DEPOT) == 0L) {
            materializeSite(server, data, stronghold, StrategicSite.SiteType.DEPOT,
                    ContentKeys.HORDE_DEPOT, 40, 92.0);
        }
    }

    /**
     * Counts active sites of the given type within 768 blocks of the anchor in its dimension,
     * regardless of allegiance or owner.
     */
    private static long nearbySites(
            StrategicData data, StrongholdState stronghold, StrategicSite.SiteType type) {
        return data.siteSnapshot().values().stream()
                .filter(StrategicSite::active)
                .filter(site -> site.type() == type)
                .filter(site -> site.position().dimension().equals(stronghold.anchor().dimension()))
                .filter(site -> site.position().blockPos().distSqr(stronghold.anchor().blockPos()) <= 768.0 * 768.0)
                .count();
    }

    /**
     * Tries up to twelve surface spots on a ring around the stronghold. It places the block at the
     * first spot that passes every check and registers it as a horde site. Returns false when no
     * spot qualifies or registration fails.
     */
    private static boolean materializeSite(
            MinecraftServer server, StrategicData data, StrongholdState stronghold,
            StrategicSite.SiteType type, net.minecraft.resources.ResourceKey<net.minecraft.world.level.block.Block> block,
            int slot, double baseRadius) {
        ServerLevel level = GameplaySupport.level(server, stronghold.anchor().dimension());
        if (level == null || !level.isLoaded(stronghold.anchor().blockPos())) return false;
        // The coalition's high bits mod 6283, divided by 1000, give a start angle in the range [0,
        // 6.283) radians. Adding slot times the golden ratio and type ordinal times 0.73 spreads
        // the sites around the circle.
        double seedAngle = Math.floorMod(stronghold.coalitionId().getMostSignificantBits(), 6283L) / 1_000.0
                + slot * 1.61803398875 + type.ordinal() * 0.73;
        BlockPos origin = stronghold.anchor().blockPos();
        for (int attempt = 0; attempt < 12; attempt++) {
            // Each retry turns 0.41 radians and cycles the extra radius through 0, 20, 40 and 60.
            // For example, stronghold radius 32 with base 64 on attempt 5 gives 32+64+20 = 116.
            double angle = seedAngle + attempt * 0.41;
            double radius = stronghold.radius() + baseRadius + (attempt % 4) * 20.0;
            int x = origin.getX() + (int) Math.round(Math.cos(angle) * radius);
            int z = origin.getZ() + (int) Math.round(Math.sin(angle) * radius);
            BlockPos probe = new BlockPos(x, origin.getY(), z);
            if (!level.isLoaded(probe)) continue;
            int y = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos position = new BlockPos(x, y, z);
            // The spot must be empty air with no block entity, on top of a solid, motion-blocking,
            // breakable block that also has no block entity; a negative destroy speed marks an
            // unbreakable block.
            if (!level.isLoaded(position) || !level.getBlockState(position).isAir()
                    || level.getBlockEntity(position) != null
                    || level.getBlockState(position.below()).isAir()
                    || !level.getBlockState(position.below()).blocksMotion()
                    || level.getBlockState(position.below()).getDestroySpeed(level, position.below()) < 0.0f
                    || level.getBlockEntity(position.below()) != null) continue;
            // Skips spots closer than 48 blocks to any active site in the same dimension, so sites
            // never cluster.
            if (data.siteSnapshot().values().stream().anyMatch(existing -> existing.active()
                    && existing.position().dimension().equals(stronghold.anchor().dimension())
                    && existing.position().blockPos().distSqr(position) < 48.0 * 48.0)) {
                continue;
            }
            // A temporary zombie placed at the spot lets WorldRules judge griefing and breaking as
            // a mob would; it is discarded before anything is placed.
            net.minecraft.world.entity.Mob builder = net.minecraft.world.entity.EntityTypes.ZOMBIE
                    .create(level, net.minecraft.world.entity.EntitySpawnReason.EVENT);
            if (builder == null) continue;
            builder.setPos(position.getX() + 0.5, position.getY(), position.getZ() + 0.5);
            boolean allowed = WorldRules.canGrief(level, builder)
                    && WorldRules.canDestroy(level, position, builder);
            builder.discard();
            if (!allowed) continue;
            level.setBlockAndUpdate(position, ContentKeys.block(block).defaultBlockState());
            net.belnenor.strategic.StrategicSite registered = StrategicHooks.registerHordeSite(
                    level, position, type, false);
            // A failed registration ends the whole call with false; no further attempts are made.
            if (registered == null) {
                // Undo the placed block when the site could not be registered.
                if (level.getBlockState(position).is(ContentKeys.block(block))) {
                    level.removeBlock(position, false);
                }
                return false;
            }
            // Particles and sound play only for a successful, registered placement.
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.SOUL_FIRE_FLAME,
                    position.getX() + 0.5, position.getY() + 0.8, position.getZ() + 0.5,
                    36, 0.7, 0.8, 0.7, 0.04);
            level.playSound(null, position, net.minecraft.sounds.SoundEvents.WITHER_SPAWN,
                    net.minecraft.sounds.SoundSource.HOSTILE, 2.0f, 0.65f);
            return true;
        }
        return false;
    }

    /**
     * The angle is fixed from the stronghold id's low bits, and only the distance grows: radius
     * plus 28, then 4 more per attempt. A radius of 40 tries 68, 72 and so on up to 96. Only
     * loaded chunks are checked, not the blocks at the spot.
     */
    private static BlockPos finalSpawnPosition(ServerLevel level, StrongholdState stronghold) {
        BlockPos anchor = stronghold.anchor().blockPos();
        double angle = Math.floorMod(stronghold.id().getLeastSignificantBits(), 6283L) / 1_000.0;
        for (int attempt = 0; attempt < 8; attempt++) {
            double radius = stronghold.radius() + 28.0 + attempt * 4.0;
            int x = anchor.getX() + (int) Math.round(Math.cos(angle) * radius);
            int z = anchor.getZ() + (int) Math.round(Math.sin(angle) * radius);
            BlockPos probe = new BlockPos(x, anchor.getY(), z);
            if (!level.isLoaded(probe)) continue;
            int y = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos result = new BlockPos(x, y, z);
            if (level.isLoaded(result)) return result;
        }
        return null;
    }

    private static void applyEndingEffects(
            MinecraftServer server, StrategicData data, CampaignArc campaign, long now) {
        // Runs only for a resolved campaign with a real ending that has a victorious final not yet
        // marked as rewarded, so repeated calls after the first change nothing.
        if (campaign.stage() != CampaignArc.Stage.RESOLVED || campaign.ending() == CampaignArc.Ending.NONE) return;
        WarOperation finalOperation = finalVictory(data, campaign.coalitionId()).orElse(null);
        if (finalOperation == null || finalOperation.runtime().rewardClaimed()) return;
        TheaterState rewardTheater = rewardTheater(data, campaign.coalitionId());
        if (rewardTheater != null) {
            WarResources requested = endingDisruption(campaign.ending());
            WarResources available = rewardTheater.logistics().available();
            // The requested disruption is bounded by what the reward theater has available before
            // it is reserved.
            WarResources intercepted = StrategicRules.boundedInterception(requested, available);
            // A name-based UUID from the operation id gives the same transaction id on every run,
            // so an interrupted run finds ALREADY_RESERVED and still commits.
            UUID transactionId = java.util.UUID.nameUUIDFromBytes(
                    (finalOperation.id() + "|ending_disruption").getBytes(
                            java.nio.charset.StandardCharsets.UTF_8));
            LogisticsService.Change reserved = LogisticsService.reserve(
                    data, rewardTheater.id(), transactionId, intercepted, now);
            if (reserved.result() == LogisticsPool.Result.RESERVED
                    || reserved.result() == LogisticsPool.Result.ALREADY_RESERVED) {
                LogisticsService.commit(data, rewardTheater.id(), transactionId);
            }
        }
        // Each ending reshapes the warfront differently; endings other than these three only get
        // the resource disruption.
        switch (campaign.ending()) {
            case SEVER -> severNetwork(server, data, campaign.coalitionId(), now);
            case BIND -> bindInfrastructure(server, data, campaign.coalitionId(), now);
            case CHALLENGE -> fortifyWarfront(server, data, campaign.coalitionId(), now);
            default -> {}
        }
        Map<String, Long> markers = new LinkedHashMap<>(finalOperation.runtime().markers());
        // Zero is replaced with 1 so the stored marker is never zero even at game time zero.
        markers.put(MARKER_ENDING_APPLIED, now == 0L ? 1L : now);
        WarOperation.RuntimeState runtime = new WarOperation.RuntimeState(
                finalOperation.runtime().subphase(),
                finalOperation.runtime().phaseDeadline(),
                1.0,
                true,
                Map.copyOf(markers));
        // The operation is stored with its flag set to true, which is the guard at the top of this
        // method.
        data.putOperation(GameplaySupport.operation(
                finalOperation, finalOperation.phase(), finalOperation.outcome(), now,
                finalOperation.participants(), finalOperation.actors(), runtime, true));
    }

    /**
     * Detaches every active horde relay, portal anchor and sovereign anchor from the coalition's
     * cell at that site's position, in every dimension and at any distance.
     */
    private static void severNetwork(
            MinecraftServer server, StrategicData data, UUID coalitionId, long now) {
        for (StrategicSite site : data.siteSnapshot().values()) {
            if (!site.active() || site.allegiance() != StrategicSite.Allegiance.HORDE) continue;
            if (site.type() != StrategicSite.SiteType.RELAY
                    && site.type() != StrategicSite.SiteType.PORTAL_ANCHOR
                    && site.type() != StrategicSite.SiteType.SOVEREIGN_ANCHOR) continue;
            WarfrontService.detachSite(
                    WarfrontData.get(server),
                    FrontCellKey.of(
                            coalitionId,
                            site.position().dimension(),
                            site.position().blockPos()),
                    site.id(), now);
        }
    }

    /**
     * For active horde depots, forges and safehouses, applies an influence change to the
     * coalition's cell there and then detaches the site from it.
     */
    private static void bindInfrastructure(
            MinecraftServer server, StrategicData data, UUID coalitionId, long now) {
        WarfrontData warfront = WarfrontData.get(server);
        for (StrategicSite site : data.siteSnapshot().values()) {
            if (!site.active() || site.allegiance() != StrategicSite.Allegiance.HORDE) continue;
            if (site.type() != StrategicSite.SiteType.DEPOT
                    && site.type() != StrategicSite.SiteType.FORGE
                    && site.type() != StrategicSite.SiteType.SAFEHOUSE) continue;
            FrontCellKey key = FrontCellKey.of(coalitionId, site.position().dimension(),
                    site.position().blockPos());
            WarfrontService.applyInfluence(warfront, key, -30.0, 45.0, now);
            WarfrontService.detachSite(warfront, key, site.id(), now);
        }
    }

    /**
     * Keeps the running final in step with its players. With no defenders near, bosses go idle and
     * invulnerable and the operation pauses. With defenders present, bosses are re-armed,
     * retargeted and the operation resumes.
     */
    private static void maintainFinal(
            MinecraftServer server,
            StrategicData data,
            CoalitionState coalition,
            WarOperation operation,
            long now
    ) {
        StrongholdState stronghold = operation.target().strongholdId()
                .flatMap(data::stronghold).orElse(null);
        if (stronghold == null) return;
        ServerLevel level = GameplaySupport.level(server, stronghold.anchor().dimension());
        if (level == null || !level.isLoaded(stronghold.anchor().blockPos())) return;
        List<ServerPlayer> defenders = finalDefenders(server, coalition, stronghold, level);
        ArrayList<Mob> bosses = new ArrayList<>();
        // Only recorded actors that are loaded in this level and alive count as present bosses.
        for (UUID actorId : operation.actors()) {
            if (level.getEntity(actorId) instanceof Mob boss && boss.isAlive()) bosses.add(boss);
        }
        if (defenders.isEmpty()) {
            for (Mob boss : bosses) {
                boss.setTarget(null);
                boss.setInvulnerable(true);
            }
            if (operation.phase() != WarOperation.Phase.PAUSED) {
                data.putOperation(GameplaySupport.withRuntime(
                        operation, WarOperation.Phase.PAUSED, now, operation.runtime()));
            }
            return;
        }
        if (bosses.isEmpty()) {
            // If an actor is recorded but not found alive in the level, nothing is spawned, so a
            // second boss never appears while one is still listed.
            if (!operation.actors().isEmpty()) return;
            BlockPos position = operation.target().position().map(DimensionPos::blockPos).orElse(null);
            if (position == null || !level.isLoaded(position)) return;
            // A replacement spawns at the stored target position only when the actor list is
            // empty; it is tagged, made persistent and recorded as the sole actor.
            Mob replacement = TitanSpawner.spawn(level, position, defenders.getFirst());
            if (replacement == null) return;
            tagFinalBoss(replacement, operation.id());
            replacement.setPersistenceRequired();
            bosses.add(replacement);
            operation = GameplaySupport.withActors(operation, List.of(replacement.getUUID()), now);
            data.putOperation(operation);
            TitanSpawner.spectacle(level, replacement);
        }
        for (Mob boss : bosses) {
            boss.setInvulnerable(false);
            // An existing live target is kept; only a missing or dead one is replaced by the first
            // defender in UUID string order.
            if (boss.getTarget() == null || !boss.getTarget().isAlive()) {
                boss.setTarget(defenders.getFirst());
            }
        }
        if (operation.phase() == WarOperation.Phase.PAUSED) {
            data.putOperation(GameplaySupport.withRuntime(
                    operation, WarOperation.Phase.ACTIVE, now, operation.runtime()));
        }
    }

    /**
     * Same filter as spawnFinal: online, living, eligible members in the level within 224 blocks
     * of the anchor, sorted by UUID string.
     */
    private static List<ServerPlayer> finalDefenders(
            MinecraftServer server, CoalitionState coalition, StrongholdState stronghold, ServerLevel level) {
        return coalition.members().keySet().stream()
                .map(server.getPlayerList()::getPlayer)
                .filter(java.util.Objects::nonNull)
                .filter(LivingEntity::isAlive)
                .filter(ThreatManager::isEligiblePlayer)
                .filter(player -> player.level() == level
                        && player.blockPosition().distSqr(stronghold.anchor().blockPos()) <= 224.0 * 224.0)
                .sorted(Comparator.comparing(player -> player.getUUID().toString()))
                .toList();
    }

    private static void fortifyWarfront(MinecraftServer server, StrategicData data, UUID coalitionId, long now) {
        // Applies influence to the coalition's cell at its primary stronghold anchor. Unlike
        // placement, this does not require the stronghold to be active.
        CoalitionState coalition = data.coalition(coalitionId).orElse(null);
        StrongholdState stronghold = coalition == null ? null : coalition.primaryStrongholdId()
                .flatMap(data::stronghold).orElse(null);
        if (stronghold == null) return;
        WarfrontService.applyInfluence(
                WarfrontData.get(server),
                FrontCellKey.of(coalitionId, stronghold.anchor().dimension(), stronghold.anchor().blockPos()),
                -45.0,
                60.0,
                now);
    }

    /**
     * Prefers the theater in the primary stronghold's dimension, then the discovered theater whose
     * id string sorts first. Null means the disruption step is skipped.
     */
    private static TheaterState rewardTheater(StrategicData data, UUID coalitionId) {
        CoalitionState coalition = data.coalition(coalitionId).orElse(null);
        if (coalition != null) {
            StrongholdState stronghold = coalition.primaryStrongholdId()
                    .flatMap(data::stronghold)
                    .orElse(null);
            if (stronghold != null) {
                TheaterState preferred = data.theater(coalitionId, stronghold.anchor().dimension()).orElse(null);
                if (preferred != null) return preferred;
            }
        }
        return data.theaterSnapshot().values().stream()
                .filter(theater -> theater.coalitionId().equals(coalitionId) && theater.discovered())
                .sorted(Comparator.comparing(theater -> theater.id().toString()))
                .findFirst()
                .orElse(null);
    }

    /**
     * Site types without a campaign milestone map to null, which destroySite treats as no
     * milestone.
     */
    private static CampaignArc.Milestone milestone(StrategicSite.SiteType type) {
        return switch (type) {
            case WAR_CAMP -> CampaignArc.Milestone.WAR_CAMP_DESTROYED;
            case RELAY -> CampaignArc.Milestone.RELAY_DESTROYED;
            case SOVEREIGN_ANCHOR -> CampaignArc.Milestone.SOVEREIGN_ANCHOR_DESTROYED;
            default -> null;
        };
    }

    /**
     * Every coalition's cell at the position drops the site, since any coalition's front may have
     * referenced it.
     */
    private static void detachSite(MinecraftServer server, UUID siteId, DimensionPos position) {
        StrategicData data = StrategicData.get(server);
        WarfrontData warfront = WarfrontData.get(server);
        long now = server.overworld().getGameTime();
        for (CoalitionState coalition : data.coalitionSnapshot().values()) {
            WarfrontService.detachSite(
                    warfront,
                    FrontCellKey.of(coalition.id(), position.dimension(), position.blockPos()),
                    siteId,
                    now);
        }
    }

    private static void tagFinalBoss(Mob boss, UUID operationId) {
        // Clearing first leaves the mob with exactly one final tag, so finalOperationId cannot
        // read an older operation.
        clearFinalTag(boss);
        boss.addTag(FINAL_BOSS_TAG_PREFIX + operationId);
    }

    private static void clearFinalTag(net.minecraft.world.entity.Entity entity) {
        // Iterates a copy because removeTag changes the live tag set while looping.
        for (String tag : Set.copyOf(entity.entityTags())) {
            if (tag.startsWith(FINAL_BOSS_TAG_PREFIX)) entity.removeTag(tag);
        }
    }

    /**
     * The first tag with the prefix decides the result; if its suffix is not a valid UUID, empty
     * is returned even when a later tag would parse.
     */
    public static Optional<UUID> finalOperationId(net.minecraft.world.entity.Entity entity) {
        if (entity == null) return Optional.empty();
        for (String tag : entity.entityTags()) {
            if (!tag.startsWith(FINAL_BOSS_TAG_PREFIX)) continue;
            try {
                return Optional.of(UUID.fromString(tag.substring(FINAL_BOSS_TAG_PREFIX.length())));
            } catch (IllegalArgumentException ignored) {
                return Optional.empty();
            }
        }
        return Optional.empty();
    }

    private static Change change(
            Result result, CampaignArc campaign, WarOperation operation, boolean changed) {
        // Null campaign or operation become empty optionals, which is how failure paths report
        // that nothing was looked up.
        return new Change(result, Optional.ofNullable(campaign), Optional.ofNullable(operation), changed);
    }
}
