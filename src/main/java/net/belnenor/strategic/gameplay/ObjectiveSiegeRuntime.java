/*
 * Runs objective sieges against a coalition's stronghold as WarOperation records held in
 * StrategicData, moving each one through timed preparing, probing, breaching and assaulting
 * phases. start checks the stronghold, nearby defenders and theater, reserves logistics, and
 * stores the new operation. tick, given the server, walks every non-terminal siege in creation
 * order: it pauses a siege when its anchor is unloaded or no defenders are near, spawns a tagged
 * mob wave at each phase change, and resolves it at the assault deadline. Spawned mobs carry a tag
 * holding the operation id, which restoreActor, onActorDeath and noteDefenderDamage read back to
 * find their siege. Each change builds a new WarOperation and writes it back with putOperation, so
 * tickOne and resolve re-read the stored copy before acting.
 */
package net.belnenor.strategic.gameplay;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.belnenor.learning.EncounterTracker;
import net.belnenor.squad.SquadManager;
import net.belnenor.strategic.CampaignArc;
import net.belnenor.strategic.CampaignService;
import net.belnenor.strategic.CoalitionState;
import net.belnenor.strategic.FrontCellKey;
import net.belnenor.strategic.LogisticsPool;
import net.belnenor.strategic.LogisticsService;
import net.belnenor.strategic.StrategicData;
import net.belnenor.strategic.StrategicService;
import net.belnenor.strategic.StrongholdState;
import net.belnenor.strategic.TheaterState;
import net.belnenor.strategic.WarOperation;
import net.belnenor.strategic.WarResources;
import net.belnenor.strategic.WarfrontData;
import net.belnenor.strategic.WarfrontService;
import net.belnenor.threat.ThreatManager;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.levelgen.Heightmap;

public final class ObjectiveSiegeRuntime {
  /**
   * Tag prefix for spawned siege mobs; the rest of the tag is the operation UUID as a string,
   * parsed back by operationIdOf.
   */
  public static final String ACTOR_TAG_PREFIX = "escalation.strategic_siege:";
  public static final String SUBPHASE_PREFIX = "siege_";
  /**
   * Phase lengths in game ticks, at 20 ticks per second: preparing 30 s, probing 45 s, breaching
   * 60 s, assaulting 120 s. duration maps each phase to one of these for its deadline.
   */
  public static final long PREPARING_TICKS = 600L;
  public static final long PROBING_TICKS = 900L;
  public static final long BREACHING_TICKS = 1_200L;
  public static final long ASSAULTING_TICKS = 2_400L;

  /**
   * Keys into the operation's runtime marker map. Values are game times, except the wave counter;
   * a logistics marker of zero or absent means the reservation has not been committed yet.
   */
  private static final String MARKER_PHASE_STARTED = "phase_started";
  private static final String MARKER_PAUSED_AT = "paused_at";
  private static final String MARKER_LOGISTICS_COMMITTED = "logistics_committed";
  private static final String MARKER_WAVE_INDEX = "wave_index";
  private static final String MARKER_STRONGHOLD_REVISION = "stronghold_revision";

  /**
   * Lower bound for the defender search radius; eligibleDefenders uses the larger of this and the
   * stronghold radius plus 64, so a stronghold of radius 150 is searched out to 214 blocks.
   */
  private static final double DEFENDER_RADIUS = 192.0D;
  /**
   * Upper bound passed to StrategicRules.scaledWaveSize, so no single wave asks for more than 32
   * mobs.
   */
  private static final int MAX_WAVE_SIZE = 32;

  private ObjectiveSiegeRuntime() {}

  /**
   * The first four values are timed phases that tick advances. WON, LOST and WITHDRAWN end the
   * siege. phaseOf and nextPhase convert to and from StrategicRules.SiegeStep with valueOf on the
   * name, so both enums must keep matching names.
   */
  public enum SiegePhase {
    PREPARING,
    PROBING,
    BREACHING,
    ASSAULTING,
    WON,
    LOST,
    WITHDRAWN;

    public boolean terminal() {
      return this == WON || this == LOST || this == WITHDRAWN;
    }
  }

  public enum Result {
    SUCCESS,
    NOT_FOUND,
    NOT_AUTHORIZED,
    ALREADY_ACTIVE,
    INVALID_STRONGHOLD,
    INVALID_THEATER,
    INSUFFICIENT_LOGISTICS,
    LOGISTICS_CONFLICT,
    INVALID_PHASE,
    NO_DEFENDERS,
    CAPACITY_REACHED,
    SCHEMA_TOO_NEW
  }

  /**
   * Outcome of start or withdraw. operation is empty on most early failures, spawned is 0 from
   * both entry points, and changed is true only on SUCCESS.
   */
  public record Change(
      Result result,
      Optional<WarOperation> operation,
      int spawned,
      boolean changed
  ) {}

  /**
   * Player entry point. It finds the stronghold's owning coalition, requires the player to be
   * allowed to manage it, and then delegates to the coalition overload. An unknown stronghold
   * returns NOT_FOUND before any permission or schema check.
   */
  public static Change start(
      MinecraftServer server,
      ServerPlayer actor,
      UUID strongholdId,
      long seed
  ) {
    StrategicData data = StrategicData.get(server);
    StrongholdState stronghold = data.stronghold(strongholdId).orElse(null);
    if (stronghold == null) {
      return change(Result.NOT_FOUND, null, 0, false);
    }
    CoalitionState coalition = data.coalition(stronghold.coalitionId()).orElse(null);
    if (coalition == null || !coalition.canManage(actor.getUUID())) {
      return change(Result.NOT_AUTHORIZED, null, 0, false);
    }
    return start(server, coalition.id(), strongholdId, seed);
  }

  /**
   * Checks run in a fixed order, and the first failure is returned with nothing changed: writable
   * schema, coalition and stronghold exist, stronghold active, owned and core-ready, no siege
   * already running, anchor loaded, at least one defender nearby, theater discovered, logistics
   * reserved.
   */
  public static Change start(
      MinecraftServer server,
      UUID coalitionId,
      UUID strongholdId,
      long seed
  ) {
    StrategicData data = StrategicData.get(server);
    if (!data.isWritableSchema()) {
      return change(Result.SCHEMA_TOO_NEW, null, 0, false);
    }
    CoalitionState coalition = data.coalition(coalitionId).orElse(null);
    StrongholdState stronghold = data.stronghold(strongholdId).orElse(null);
    if (coalition == null || stronghold == null) {
      return change(Result.NOT_FOUND, null, 0, false);
    }
    if (!stronghold.active()
        || !stronghold.coalitionId().equals(coalitionId)
        || !readyForSiege(stronghold)) {
      return change(Result.INVALID_STRONGHOLD, null, 0, false);
    }

    // Only one running siege per coalition; the existing one is returned so the caller can show
    // it.
    Optional<WarOperation> existing = activeSiege(data, coalitionId);
    if (existing.isPresent()) {
      return change(Result.ALREADY_ACTIVE, existing.get(), 0, false);
    }

    ServerLevel level = GameplaySupport.level(server, stronghold.anchor().dimension());
    if (level == null || !level.isLoaded(stronghold.anchor().blockPos())) {
      return change(Result.INVALID_STRONGHOLD, null, 0, false);
    }

    List<ServerPlayer> defenders = eligibleDefenders(server, coalition, stronghold);
    if (defenders.isEmpty()) {
      return change(Result.NO_DEFENDERS, null, 0, false);
    }

    long now = server.overworld().getGameTime();
    // When the coalition has no theater in this dimension, discovery is attempted at the anchor,
    // and the result may still be missing or undiscovered.
    TheaterState theater = data.theater(coalitionId, stronghold.anchor().dimension())
        .orElseGet(() -> TheatreRuntime.discover(
            data,
            coalitionId,
            stronghold.anchor().dimension(),
            stronghold.anchor().blockPos(),
            now));
    if (theater == null || !theater.discovered()) {
      return change(Result.INVALID_THEATER, null, 0, false);
    }

    // The id is generated before reserving, because the logistics reservation is keyed to it and a
    // later refund must use the same id.
    UUID operationId = UUID.randomUUID();
    WarResources cost = costFor(stronghold);
    LogisticsService.Change reservation = LogisticsService.reserve(
        data,
        theater.id(),
        operationId,
        cost,
        now);
    // INSUFFICIENT gets its own result; any other answer besides RESERVED or ALREADY_RESERVED is
    // reported as a conflict.
    if (reservation.result() == LogisticsPool.Result.INSUFFICIENT) {
      return change(Result.INSUFFICIENT_LOGISTICS, null, 0, false);
    }
    if (reservation.result() != LogisticsPool.Result.RESERVED
        && reservation.result() != LogisticsPool.Result.ALREADY_RESERVED) {
      return change(Result.LOGISTICS_CONFLICT, null, 0, false);
    }

    // Every defender present at the start gets a zero participation entry, in the UUID-sorted
    // order of eligibleDefenders.
    LinkedHashMap<UUID, WarOperation.Participation> participants = new LinkedHashMap<>();
    for (ServerPlayer defender : defenders) {
      participants.put(
          defender.getUUID(),
          new WarOperation.Participation(0.0D, 0.0D, 0L, false));
    }
    // The wave index starts at 0, and advance adds one per phase change, so probing is wave 1. The
    // stronghold revision is recorded at the moment the siege begins.
    LinkedHashMap<String, Long> markers = new LinkedHashMap<>();
    markers.put(MARKER_PHASE_STARTED, now);
    markers.put(MARKER_WAVE_INDEX, 0L);
    markers.put(MARKER_STRONGHOLD_REVISION, (long) stronghold.revision());
    // The first deadline is now plus PREPARING_TICKS; saturatedAdd caps the sum instead of letting
    // it wrap past Long.MAX_VALUE.
    WarOperation.RuntimeState runtime = new WarOperation.RuntimeState(
        subphase(SiegePhase.PREPARING),
        GameplaySupport.saturatedAdd(now, PREPARING_TICKS),
        0.0D,
        false,
        Map.copyOf(markers));
    WarOperation operation = new WarOperation(
        operationId,
        coalitionId,
        WarOperation.Type.OBJECTIVE_SIEGE,
        WarOperation.Phase.PREPARING,
        WarOperation.Outcome.PENDING,
        Optional.of(theater.id()),
        new WarOperation.Target(
            Optional.of(strongholdId),
            Optional.empty(),
            Optional.empty(),
            Optional.of(stronghold.anchor())),
        now,
        now,
        seed,
        Map.copyOf(participants),
        List.of(),
        cost,
        runtime,
        false);
    // If the operation cannot be stored, the reservation made above is refunded, so no logistics
    // stay held for an operation that does not exist.
    StrategicService.Result added = StrategicService.putOperation(data, operation);
    if (added != StrategicService.Result.SUCCESS) {
      LogisticsService.refund(data, theater.id(), operationId);
      return change(Result.CAPACITY_REACHED, operation, 0, false);
    }
    // Signals the preparing phase: stronghold alert set to WATCH, a coalition broadcast, and a
    // raid horn at the anchor.
    StrongholdRuntime.setAlert(data, strongholdId, StrongholdState.AlertLevel.WATCH);
    GameplaySupport.broadcast(
        server,
        coalition,
        "message.escalation.siege.preparing",
        stronghold.name());
    level.playSound(
        null,
        stronghold.anchor().blockPos(),
        SoundEvents.RAID_HORN.value(),
        SoundSource.HOSTILE,
        2.5F,
        0.75F);
    return change(Result.SUCCESS, operation, 0, true);
  }

  /**
   * Returns the first OBJECTIVE_SIEGE operation of the coalition whose phase is not terminal, in
   * the order coalitionOperations gives them.
   */
  public static Optional<WarOperation> activeSiege(StrategicData data, UUID coalitionId) {
    return GameplaySupport.coalitionOperations(data, coalitionId).stream()
        .filter(operation -> operation.type() == WarOperation.Type.OBJECTIVE_SIEGE)
        .filter(operation -> !operation.phase().terminal())
        .findFirst();
  }

  /**
   * Resolves a tagged entity to its stored operation; client-side entities, or ids with no stored
   * operation, give empty.
   */
  public static Optional<WarOperation> operationOf(Entity entity) {
    return operationIdOf(entity).flatMap(id -> {
      if (entity.level() instanceof ServerLevel level) {
        return StrategicData.get(level.getServer()).operation(id);
      }
      return Optional.empty();
    });
  }

  /**
   * Only the first tag with the prefix counts. If its suffix is not a valid UUID, the result is
   * empty, and later tags are not tried.
   */
  public static Optional<UUID> operationIdOf(Entity entity) {
    if (entity == null) {
      return Optional.empty();
    }
    for (String tag : entity.entityTags()) {
      if (!tag.startsWith(ACTOR_TAG_PREFIX)) {
        continue;
      }
      try {
        return Optional.of(UUID.fromString(tag.substring(ACTOR_TAG_PREFIX.length())));
      } catch (IllegalArgumentException ignored) {
        return Optional.empty();
      }
    }
    return Optional.empty();
  }

  /**
   * Removes older siege tags first so a mob belongs to at least one operation at most. The tag set
   * is copied before removal so it is not modified while being iterated. Persistence stops the mob
   * despawning while its siege runs.
   */
  public static void tagActor(Mob actor, UUID operationId) {
    for (String tag : Set.copyOf(actor.entityTags())) {
      if (tag.startsWith(ACTOR_TAG_PREFIX)) {
        actor.removeTag(tag);
      }
    }
    actor.addTag(ACTOR_TAG_PREFIX + operationId);
    actor.setPersistenceRequired();
  }

  /**
   * Reattaches a loaded siege mob to its operation. If the operation is gone, is not a siege, or
   * has ended, the mob is untagged, detached from squad and encounter tracking, and discarded.
   * Returns true only when the objective goal was installed on a PathfinderMob.
   */
  public static boolean restoreActor(Mob actor) {
    UUID operationId = operationIdOf(actor).orElse(null);
    if (operationId == null || !(actor.level() instanceof ServerLevel level)) {
      return false;
    }
    StrategicData data = StrategicData.get(level.getServer());
    if (!data.isWritableSchema()) {
      return false;
    }
    WarOperation operation = data.operation(operationId).orElse(null);
    if (operation == null
        || operation.type() != WarOperation.Type.OBJECTIVE_SIEGE
        || operation.phase().terminal()) {
      clearActorTag(actor);
      SquadManager.detach(actor);
      EncounterTracker.cancel(actor);
      actor.discard();
      return false;
    }
    if (actor instanceof PathfinderMob pathfinder) {
      SiegeObjectiveGoal.install(pathfinder, operationId);
      return true;
    }
    return false;
  }

  /**
   * Works on a snapshot list sorted by creation time and then by id string, so sieges are
   * processed in a repeatable order even though tickOne rewrites the stored operations as it goes.
   */
  public static void tick(MinecraftServer server) {
    StrategicData data = StrategicData.get(server);
    if (!data.isWritableSchema()) {
      return;
    }
    long now = server.overworld().getGameTime();
    List<WarOperation> operations = data.operationSnapshot().values().stream()
        .filter(operation -> operation.type() == WarOperation.Type.OBJECTIVE_SIEGE)
        .filter(operation -> !operation.phase().terminal())
        .sorted(Comparator.comparingLong(WarOperation::createdAt)
            .thenComparing(operation -> operation.id().toString()))
        .toList();
    for (WarOperation snapshot : operations) {
      tickOne(server, data, snapshot, now);
    }
  }

  /**
   * Runs one step of one siege: resolve as lost if its target vanished, pause if it cannot run,
   * resume if it was paused, update progress, then switch phase and spawn a wave once the deadline
   * passes.
   */
  private static void tickOne(
      MinecraftServer server,
      StrategicData data,
      WarOperation snapshot,
      long now
  ) {
    // An earlier tickOne call or an event handler may already have replaced this operation since
    // the snapshot, so the stored copy is used when present.
    WarOperation operation = data.operation(snapshot.id()).orElse(snapshot);
    StrongholdState stronghold = operation.target().strongholdId()
        .flatMap(data::stronghold)
        .orElse(null);
    CoalitionState coalition = data.coalition(operation.coalitionId()).orElse(null);
    // A missing coalition or stronghold, or an inactive stronghold, ends the siege as a loss.
    if (stronghold == null || coalition == null || !stronghold.active()) {
      resolve(server, data, operation, false, now);
      return;
    }
    ServerLevel level = GameplaySupport.level(server, stronghold.anchor().dimension());
    List<ServerPlayer> defenders = eligibleDefenders(server, coalition, stronghold);
    boolean canRun = level != null
        && level.isLoaded(stronghold.anchor().blockPos())
        && !defenders.isEmpty();
    // While paused, the assault bar is paused, spawned mobs drop their targets, and the alert
    // falls back to WATCH. The deadline is left unchanged here, and resume shifts it later.
    if (!canRun) {
      AssaultBarManager.pause(operation.id());
      pause(data, operation, now);
      if (level != null) {
        for (UUID actorId : operation.actors()) {
          if (level.getEntity(actorId) instanceof Mob actor) {
            actor.setTarget(null);
          }
        }
      }
      StrongholdRuntime.setAlert(data, stronghold.id(), StrongholdState.AlertLevel.WATCH);
      return;
    }
    // Resuming pushes the deadline back by the paused time before the deadline check below runs.
    if (operation.phase() == WarOperation.Phase.PAUSED) {
      operation = resume(data, operation, now);
      GameplaySupport.broadcast(
          server,
          coalition,
          "message.escalation.siege.resumed",
          stronghold.name());
    }
    SiegePhase phase = phaseOf(operation);
    if (phase.terminal()) {
      return;
    }
    // The bar is updated every running step, before the defeat check, so it reflects the current
    // state even on the step that resolves the siege.
    AssaultBarManager.update(server, operation, stronghold, defenders, now);

    // A defeated stronghold ends the siege as a loss before any deadline is considered.
    if (stronghold.defeated()) {
      resolve(server, data, operation, false, now);
      return;
    }
    // Progress never drops. With stored progress 0.3 and stronghold integrity 0.6, it becomes
    // max(0.3, 0.4) = 0.4; a stored 0.5 would stay 0.5.
    operation = addPresence(operation, defenders, now);
    double objectiveProgress = Math.max(
        operation.runtime().progress(),
        1.0D - stronghold.integrityFraction());
    operation = withProgress(operation, objectiveProgress, now);
    data.putOperation(operation);

    // Until the phase deadline passes, the step only records presence and progress.
    if (now < operation.runtime().phaseDeadline()) {
      return;
    }

    // Holding out through the whole assault phase counts as a coalition victory.
    if (phase == SiegePhase.ASSAULTING) {
      resolve(server, data, operation, true, now);
      return;
    }

    // Advances, stores, and raises the alert to ALERT for probing or SIEGE for later phases, then
    // spawns the new phase's wave. The broadcast key is built from the phase name, for example
    // message.escalation.siege.phase.breaching.
    SiegePhase next = nextPhase(phase);
    operation = advance(operation, next, now);
    data.putOperation(operation);
    StrongholdRuntime.setAlert(
        data,
        stronghold.id(),
        next == SiegePhase.PROBING
            ? StrongholdState.AlertLevel.ALERT
            : StrongholdState.AlertLevel.SIEGE);
    int spawned = spawnWave(server, data, operation, stronghold, defenders, next, now);
    GameplaySupport.broadcast(
        server,
        coalition,
        "message.escalation.siege.phase." + next.name().toLowerCase(Locale.ROOT),
        stronghold.name(),
        spawned);
  }

  /**
   * A siege that is already paused keeps its first paused_at time, so repeated pauses do not
   * shorten the shift that resume applies.
   */
  private static void pause(StrategicData data, WarOperation operation, long now) {
    if (operation.phase() == WarOperation.Phase.PAUSED) {
      return;
    }
    LinkedHashMap<String, Long> markers = new LinkedHashMap<>(operation.runtime().markers());
    markers.put(MARKER_PAUSED_AT, now);
    WarOperation.RuntimeState runtime = new WarOperation.RuntimeState(
        operation.runtime().subphase(),
        operation.runtime().phaseDeadline(),
        operation.runtime().progress(),
        operation.runtime().rewardClaimed(),
        Map.copyOf(markers));
    data.putOperation(GameplaySupport.withRuntime(
        operation,
        WarOperation.Phase.PAUSED,
        now,
        runtime));
  }

  /**
   * Example: paused at 1000, resumed at 1300, deadline 1500 becomes 1800. A missing paused_at
   * gives a zero shift, and a paused time later than now is clamped to zero. The phase returns to
   * PREPARING if the subphase still reads as preparing, otherwise to ACTIVE.
   */
  private static WarOperation resume(
      StrategicData data,
      WarOperation operation,
      long now
  ) {
    LinkedHashMap<String, Long> markers = new LinkedHashMap<>(operation.runtime().markers());
    long pausedAt = markers.getOrDefault(MARKER_PAUSED_AT, now);
    markers.remove(MARKER_PAUSED_AT);
    // The phase deadline is pushed back by the time spent paused.
    long pauseDuration = Math.max(0L, now - pausedAt);
    long deadline = GameplaySupport.saturatedAdd(
        operation.runtime().phaseDeadline(),
        pauseDuration);
    WarOperation.RuntimeState runtime = new WarOperation.RuntimeState(
        operation.runtime().subphase(),
        deadline,
        operation.runtime().progress(),
        operation.runtime().rewardClaimed(),
        Map.copyOf(markers));
    WarOperation resumed = GameplaySupport.withRuntime(
        operation,
        phaseOf(operation) == SiegePhase.PREPARING
            ? WarOperation.Phase.PREPARING
            : WarOperation.Phase.ACTIVE,
        now,
        runtime);
    data.putOperation(resumed);
    return resumed;
  }

  /**
   * Builds the runtime for the next phase: new subphase, deadline now plus that phase's duration,
   * phase start stamped, and wave index incremented. Progress is kept. The result is not stored,
   * so the caller must put it.
   */
  private static WarOperation advance(
      WarOperation operation,
      SiegePhase next,
      long now
  ) {
    LinkedHashMap<String, Long> markers = new LinkedHashMap<>(operation.runtime().markers());
    markers.put(MARKER_PHASE_STARTED, now);
    markers.put(
        MARKER_WAVE_INDEX,
        markers.getOrDefault(MARKER_WAVE_INDEX, 0L) + 1L);
    WarOperation.RuntimeState runtime = new WarOperation.RuntimeState(
        subphase(next),
        GameplaySupport.saturatedAdd(now, duration(next)),
        operation.runtime().progress(),
        operation.runtime().rewardClaimed(),
        Map.copyOf(markers));
    return GameplaySupport.withRuntime(
        operation,
        next == SiegePhase.PREPARING
            ? WarOperation.Phase.PREPARING
            : WarOperation.Phase.ACTIVE,
        now,
        runtime);
  }

  /**
   * Returns how many mobs actually spawned. It returns 0 without spawning when there is no
   * theater, when the logistics commit fails, or when the level is missing. The first wave commits
   * the reservation made at start, and later waves skip the commit because the marker is set.
   */
  private static int spawnWave(
      MinecraftServer server,
      StrategicData data,
      WarOperation operation,
      StrongholdState stronghold,
      List<ServerPlayer> defenders,
      SiegePhase phase,
      long now
  ) {
    if (operation.theaterId().isEmpty()) {
      return 0;
    }
    WarOperation current = operation;
    if (current.runtime().markers().getOrDefault(MARKER_LOGISTICS_COMMITTED, 0L) == 0L) {
      LogisticsService.Change commit = LogisticsService.commit(
          data,
          current.theaterId().get(),
          current.id());
      // A failed commit spawns nothing, and the marker stays unset, so the next phase change tries
      // the commit again.
      if (commit.result() != LogisticsPool.Result.COMMITTED
          && commit.result() != LogisticsPool.Result.ALREADY_COMMITTED) {
        return 0;
      }
      LinkedHashMap<String, Long> markers = new LinkedHashMap<>(current.runtime().markers());
      // Zero means "not committed", so the marker must never be stored as zero.
      markers.put(MARKER_LOGISTICS_COMMITTED, now == 0L ? 1L : now);
      WarOperation.RuntimeState runtime = new WarOperation.RuntimeState(
          current.runtime().subphase(),
          current.runtime().phaseDeadline(),
          current.runtime().progress(),
          current.runtime().rewardClaimed(),
          Map.copyOf(markers));
      // The committed marker is stored right away, so a failure later in this method cannot cause
      // a second commit or a refund of resources already spent.
      current = GameplaySupport.operation(
          current,
          current.phase(),
          current.outcome(),
          now,
          current.participants(),
          current.actors(),
          runtime,
          current.effectsApplied());
      data.putOperation(current);
    }

    ServerLevel level = GameplaySupport.level(server, stronghold.anchor().dimension());
    if (level == null) {
      return 0;
    }
    // Base size per phase before scaling: 4, 7, then 11. Preparing never spawns.
    int waveBaseline = switch (phase) {
      case PROBING -> 4;
      case BREACHING -> 7;
      case ASSAULTING -> 11;
      default -> 0;
    };
    CoalitionState coalition = data.coalition(current.coalitionId()).orElse(null);
    // Newcomers are left out of wave scaling; if the coalition record is missing, every defender
    // counts. At least one participant is always used, so a group of only newcomers still gets a
    // baseline wave.
    List<ServerPlayer> veterans = coalition == null
        ? defenders
        : defenders.stream()
            .filter(player -> !coalition.newcomer(player.getUUID(), now))
            .toList();
    int scalingParticipants = Math.max(1, veterans.size());
    int count = scaledWaveSize(waveBaseline, scalingParticipants);
    ArrayList<UUID> actors = new ArrayList<>(current.actors());
    RandomSource random = level.getRandom();
    // Every mob in this wave starts on the same randomly chosen target. That target falls back to
    // any defender when there are no veterans. The caller only spawns with defenders present, so
    // the pool is never empty here.
    List<ServerPlayer> targetPool = veterans.isEmpty() ? defenders : veterans;
    ServerPlayer initialTarget = targetPool.get(random.nextInt(targetPool.size()));
    int spawned = 0;
    // Indexes with no loaded spawn spot, or whose spawn returns null, are skipped, so fewer mobs
    // than count can spawn.
    for (int index = 0; index < count; index++) {
      BlockPos position = spawnPosition(level, stronghold, random, index);
      if (position == null) {
        continue;
      }
      EntityType<? extends Mob> type = actorType(phase, index);
      Mob actor = type.spawn(level, position, EntitySpawnReason.EVENT);
      if (actor == null) {
        continue;
      }
      tagActor(actor, current.id());
      actor.setTarget(initialTarget);
      if (actor instanceof PathfinderMob pathfinder) {
        SiegeObjectiveGoal.install(pathfinder, current.id());
      }
      actors.add(actor.getUUID());
      spawned++;
    }
    // The actor list and the bar are updated, and the horn sounds, only when at least one mob
    // spawned; the assault horn is pitched lower.
    if (spawned > 0) {
      WarOperation updated = GameplaySupport.withActors(current, actors, now);
      data.putOperation(updated);
      AssaultBarManager.update(server, updated, stronghold, defenders, now);
      level.playSound(
          null,
          stronghold.anchor().blockPos(),
          SoundEvents.RAID_HORN.value(),
          SoundSource.HOSTILE,
          3.0F,
          phase == SiegePhase.ASSAULTING ? 0.55F : 0.7F);
    }
    return spawned;
  }

  /**
   * Searches for a surface spot outside the stronghold radius for one wave member, or returns null
   * when no attempt lands in a loaded column.
   */
  private static BlockPos spawnPosition(
      ServerLevel level,
      StrongholdState stronghold,
      RandomSource random,
      int ordinal
  ) {
    BlockPos anchor = stronghold.anchor().blockPos();
    // Golden-angle spacing spreads successive spawns around the stronghold.
    double baseAngle = ordinal * 2.399963229728653D + random.nextDouble() * 0.35D;
    // Up to six attempts along the same angle, each 4 blocks further out. For a radius of 16, the
    // distances are 28, 32, 36, 40, 44 and 48, and each attempt must be loaded before the surface
    // height is read.
    for (int attempt = 0; attempt < 6; attempt++) {
      double radius = stronghold.radius() + 12.0D + attempt * 4.0D;
      int x = anchor.getX() + (int) Math.round(Math.cos(baseAngle) * radius);
      int z = anchor.getZ() + (int) Math.round(Math.sin(baseAngle) * radius);
      BlockPos probe = new BlockPos(x, anchor.getY(), z);
      if (!level.isLoaded(probe)) {
        continue;
      }
      int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
      BlockPos result = new BlockPos(x, y, z);
      if (level.isLoaded(result)) {
        return result;
      }
    }
    return null;
  }

  /**
   * The phase and index choose the mob type. Breaching: indexes 0, 4 and 8 are creepers, 3 and 9
   * are skeletons, and the rest are zombies. Assaulting: multiples of 5 are creepers, other even
   * indexes are skeletons, and odd ones are zombies.
   */
  private static EntityType<? extends Mob> actorType(SiegePhase phase, int index) {
    return switch (phase) {
      case PROBING -> index % 3 == 0 ? EntityTypes.SKELETON : EntityTypes.ZOMBIE;
      case BREACHING -> index % 4 == 0
          ? EntityTypes.CREEPER
          : index % 3 == 0 ? EntityTypes.SKELETON : EntityTypes.ZOMBIE;
      case ASSAULTING -> index % 5 == 0
          ? EntityTypes.CREEPER
          : index % 2 == 0 ? EntityTypes.SKELETON : EntityTypes.ZOMBIE;
      default -> EntityTypes.ZOMBIE;
    };
  }

  /**
   * Removes the dead mob from the operation's actor list. If a coalition member is responsible,
   * that member gets one unit in the same participation slot that noteDefenderDamage fills with
   * damage.
   */
  public static void onActorDeath(Mob actor, DamageSource source) {
    UUID operationId = operationIdOf(actor).orElse(null);
    if (operationId == null || !(actor.level() instanceof ServerLevel level)) {
      return;
    }
    StrategicData data = StrategicData.get(level.getServer());
    if (!data.isWritableSchema()) {
      return;
    }
    WarOperation operation = data.operation(operationId).orElse(null);
    if (operation == null
        || operation.type() != WarOperation.Type.OBJECTIVE_SIEGE
        || operation.phase().terminal()) {
      return;
    }
    long now = level.getServer().overworld().getGameTime();
    ArrayList<UUID> actors = new ArrayList<>(operation.actors());
    actors.remove(actor.getUUID());
    WarOperation updated = GameplaySupport.withActors(operation, actors, now);
    ServerPlayer responsible = ThreatManager.responsiblePlayer(source);
    CoalitionState coalition = data.coalition(operation.coalitionId()).orElse(null);
    if (responsible != null && coalition != null && coalition.contains(responsible.getUUID())) {
      updated = GameplaySupport.addParticipation(
          updated,
          responsible.getUUID(),
          1.0D,
          0.0D,
          0L,
          false,
          now);
    }
    data.putOperation(updated);
    // Clearing every spawned mob during the assault phase wins the siege early, without waiting
    // for the deadline.
    if (phaseOf(updated) == SiegePhase.ASSAULTING && actors.isEmpty()) {
      resolve(level.getServer(), data, updated, true, now);
    }
  }

  /**
   * Credits a coalition member for damage dealt to a mob carrying a siege tag. Negative amounts
   * count as zero, and ended operations are ignored.
   */
  public static void noteDefenderDamage(
      LivingEntity victim,
      DamageSource source,
      double amount
  ) {
    UUID operationId = operationIdOf(victim).orElse(null);
    ServerPlayer player = ThreatManager.responsiblePlayer(source);
    if (operationId == null || player == null || !(victim.level() instanceof ServerLevel level)) {
      return;
    }
    StrategicData data = StrategicData.get(level.getServer());
    if (!data.isWritableSchema()) {
      return;
    }
    WarOperation operation = data.operation(operationId).orElse(null);
    CoalitionState coalition = operation == null
        ? null
        : data.coalition(operation.coalitionId()).orElse(null);
    if (operation == null
        || coalition == null
        || !coalition.contains(player.getUUID())
        || operation.phase().terminal()) {
      return;
    }
    data.putOperation(GameplaySupport.addParticipation(
        operation,
        player.getUUID(),
        Math.max(0.0D, amount),
        0.0D,
        0L,
        false,
        level.getServer().overworld().getGameTime()));
  }

  /**
   * Cancels a running siege for a player who can manage its coalition. Logistics are refunded only
   * if they were never committed, because spent resources stay spent. The operation is marked
   * WITHDRAWN and CANCELLED with effects flagged as applied, so resolve will not apply campaign or
   * front effects later.
   */
  public static Change withdraw(
      MinecraftServer server,
      ServerPlayer actor,
      UUID operationId
  ) {
    StrategicData data = StrategicData.get(server);
    if (!data.isWritableSchema()) {
      return change(Result.SCHEMA_TOO_NEW, null, 0, false);
    }
    WarOperation operation = data.operation(operationId).orElse(null);
    if (operation == null) {
      return change(Result.NOT_FOUND, null, 0, false);
    }
    CoalitionState coalition = data.coalition(operation.coalitionId()).orElse(null);
    if (coalition == null || !coalition.canManage(actor.getUUID())) {
      return change(Result.NOT_AUTHORIZED, operation, 0, false);
    }
    if (operation.type() != WarOperation.Type.OBJECTIVE_SIEGE
        || operation.phase().terminal()) {
      return change(Result.INVALID_PHASE, operation, 0, false);
    }
    long now = server.overworld().getGameTime();
    if (operation.theaterId().isPresent()
        && operation.runtime().markers().getOrDefault(MARKER_LOGISTICS_COMMITTED, 0L) == 0L) {
      LogisticsService.refund(data, operation.theaterId().get(), operation.id());
    }
    WarOperation withdrawn = GameplaySupport.operation(
        operation,
        WarOperation.Phase.WITHDRAWN,
        WarOperation.Outcome.CANCELLED,
        now,
        operation.participants(),
        operation.actors(),
        new WarOperation.RuntimeState(
            subphase(SiegePhase.WITHDRAWN),
            now,
            operation.runtime().progress(),
            operation.runtime().rewardClaimed(),
            operation.runtime().markers()),
        true);
    data.putOperation(withdrawn);
    operation.target().strongholdId().ifPresent(id ->
        StrongholdRuntime.setAlert(data, id, StrongholdState.AlertLevel.CALM));
    // Uses the pre-withdraw copy, whose actor list is unchanged, to discard the loaded mobs and
    // close the assault bar.
    cleanupActors(server, operation);
    AssaultBarManager.finish(operation.id());
    return change(Result.SUCCESS, withdrawn, 0, true);
  }

  /**
   * The objective goal may act only while the operation is ACTIVE and in breaching or assaulting.
   * Paused, preparing, probing and finished sieges all turn it off.
   */
  static boolean canRunObjectiveGoal(PathfinderMob actor, UUID operationId) {
    if (!(actor.level() instanceof ServerLevel level)) {
      return false;
    }
    WarOperation operation = StrategicData.get(level.getServer()).operation(operationId)
        .orElse(null);
    if (operation == null || operation.phase() != WarOperation.Phase.ACTIVE) {
      return false;
    }
    SiegePhase phase = phaseOf(operation);
    return phase == SiegePhase.BREACHING || phase == SiegePhase.ASSAULTING;
  }

  /**
   * Raises stored progress to match stronghold damage, using the same never-decreasing max rule as
   * tickOne. It does nothing if the operation or stronghold is gone or the siege has ended.
   */
  static void noteObjectiveDamage(MinecraftServer server, UUID operationId) {
    StrategicData data = StrategicData.get(server);
    WarOperation operation = data.operation(operationId).orElse(null);
    if (operation == null || operation.phase().terminal()) {
      return;
    }
    StrongholdState stronghold = operation.target().strongholdId()
        .flatMap(data::stronghold)
        .orElse(null);
    if (stronghold == null) {
      return;
    }
    data.putOperation(withProgress(
        operation,
        Math.max(operation.runtime().progress(), 1.0D - stronghold.integrityFraction()),
        server.overworld().getGameTime()));
  }

  /**
   * A null operation reads as WITHDRAWN. Otherwise StrategicRules.siegeStep combines the subphase
   * text with the lifecycle flags, and the step's name is mapped back to SiegePhase.
   */
  public static SiegePhase phaseOf(WarOperation operation) {
    if (operation == null) {
      return SiegePhase.WITHDRAWN;
    }
    StrategicRules.SiegeStep phase = StrategicRules.siegeStep(
        operation.runtime().subphase(),
        operation.phase() == WarOperation.Phase.PREPARING,
        operation.phase() == WarOperation.Phase.COMPLETE,
        operation.phase() == WarOperation.Phase.FAILED,
        operation.phase() == WarOperation.Phase.WITHDRAWN);
    return SiegePhase.valueOf(phase.name());
  }

  /**
   * A null phase is treated as PREPARING before StrategicRules picks the following step.
   */
  public static SiegePhase nextPhase(SiegePhase phase) {
    StrategicRules.SiegeStep step = StrategicRules.nextSiegeStep(
        StrategicRules.SiegeStep.valueOf(
            (phase == null ? SiegePhase.PREPARING : phase).name()));
    return SiegePhase.valueOf(step.name());
  }

  public static int scaledWaveSize(int baseline, int activeParticipants) {
    return StrategicRules.scaledWaveSize(baseline, activeParticipants, MAX_WAVE_SIZE);
  }

  /**
   * The cost grows with the count of required objectives and the stronghold radius; a null
   * stronghold is priced as one objective at radius 16.
   */
  public static WarResources costFor(StrongholdState stronghold) {
    int required = stronghold == null
        ? 1
        : (int) stronghold.objectives().stream()
            .filter(StrongholdState.Objective::required)
            .count();
    int radius = stronghold == null ? 16 : stronghold.radius();
    return StrategicRules.siegeCost(required, radius);
  }

  /**
   * Collects whether at least one enabled war table, war standard and ward exists; disabled
   * objectives do not count, and StrategicRules decides which combination is ready.
   */
  public static boolean readyForSiege(StrongholdState stronghold) {
    if (stronghold == null || !stronghold.active()) {
      return false;
    }
    boolean table = false;
    boolean standard = false;
    boolean ward = false;
    for (StrongholdState.Objective objective : stronghold.objectives()) {
      if (objective.disabled()) {
        continue;
      }
      if (objective.type() == StrongholdState.ObjectiveType.WAR_TABLE) {
        table = true;
      }
      if (objective.type() == StrongholdState.ObjectiveType.WAR_STANDARD) {
        standard = true;
      }
      if (objective.type() == StrongholdState.ObjectiveType.WARD) {
        ward = true;
      }
    }
    return StrategicRules.siegeCoreReady(table, standard, ward);
  }

  /**
   * Online, living, ThreatManager-eligible coalition members in the anchor's level and within the
   * search radius. Offline members map to null and are dropped. Sorting by UUID string fixes the
   * order of participants and of the random target pick.
   */
  private static List<ServerPlayer> eligibleDefenders(
      MinecraftServer server,
      CoalitionState coalition,
      StrongholdState stronghold
  ) {
    ServerLevel level = GameplaySupport.level(server, stronghold.anchor().dimension());
    if (level == null) {
      return List.of();
    }
    double radius = Math.max(DEFENDER_RADIUS, stronghold.radius() + 64.0D);
    double radiusSqr = radius * radius;
    return coalition.members().keySet().stream()
        .map(server.getPlayerList()::getPlayer)
        .filter(Objects::nonNull)
        .filter(LivingEntity::isAlive)
        .filter(ThreatManager::isEligiblePlayer)
        .filter(player -> player.level() == level && player.blockPosition()
            .distSqr(stronghold.anchor().blockPos()) <= radiusSqr)
        .sorted(Comparator.comparing(player -> player.getUUID().toString()))
        .toList();
  }

  /**
   * Adds 20 active ticks to each present defender per call, creating an entry for anyone who was
   * not recorded before.
   */
  private static WarOperation addPresence(
      WarOperation operation,
      List<ServerPlayer> defenders,
      long now
  ) {
    WarOperation updated = operation;
    for (ServerPlayer defender : defenders) {
      updated = GameplaySupport.addParticipation(
          updated,
          defender.getUUID(),
          0.0D,
          0.0D,
          20L,
          false,
          now);
    }
    return updated;
  }

  /**
   * Only progress and the update time change; the result is not stored, so the caller must put it.
   */
  private static WarOperation withProgress(
      WarOperation operation,
      double progress,
      long now
  ) {
    WarOperation.RuntimeState runtime = new WarOperation.RuntimeState(
        operation.runtime().subphase(),
        operation.runtime().phaseDeadline(),
        progress,
        operation.runtime().rewardClaimed(),
        operation.runtime().markers());
    return GameplaySupport.operation(
        operation,
        operation.phase(),
        operation.outcome(),
        now,
        operation.participants(),
        operation.actors(),
        runtime,
        operation.effectsApplied());
  }

  /**
   * Ends the siege once. An operation already terminal in storage is left alone, so a second call,
   * such as from a mob death after the deadline, changes nothing.
   */
  private static void resolve(
      MinecraftServer server,
      StrategicData data,
      WarOperation operation,
      boolean coalitionVictory,
      long now
  ) {
    WarOperation current = data.operation(operation.id()).orElse(operation);
    if (current.phase().terminal()) {
      return;
    }
    CoalitionState coalition = data.coalition(current.coalitionId()).orElse(null);
    StrongholdState stronghold = current.target().strongholdId()
        .flatMap(data::stronghold)
        .orElse(null);
    if (current.theaterId().isPresent()
        && current.runtime().markers().getOrDefault(MARKER_LOGISTICS_COMMITTED, 0L) == 0L) {
      LogisticsService.refund(data, current.theaterId().get(), current.id());
    }

    // Defenders near the stronghold at the end have the last participation flag set to true, with
    // their damage, objective and tick counts kept; members not nearby keep their previous entry.
    LinkedHashMap<UUID, WarOperation.Participation> participation =
        new LinkedHashMap<>(current.participants());
    if (coalition != null && stronghold != null) {
      for (ServerPlayer defender : eligibleDefenders(server, coalition, stronghold)) {
        WarOperation.Participation prior = participation.getOrDefault(
            defender.getUUID(),
            new WarOperation.Participation(0.0D, 0.0D, 0L, false));
        participation.put(
            defender.getUUID(),
            new WarOperation.Participation(
                prior.damage(),
                prior.objective(),
                prior.activeTicks(),
                true));
      }
    }

    SiegePhase terminal = coalitionVictory ? SiegePhase.WON : SiegePhase.LOST;
    // Terminal runtime: progress forced to 1.0 and the deadline set to now, whether the siege was
    // won or lost.
    WarOperation.RuntimeState runtime = new WarOperation.RuntimeState(
        subphase(terminal),
        now,
        1.0D,
        current.runtime().rewardClaimed(),
        current.runtime().markers());
    WarOperation resolved = GameplaySupport.operation(
        current,
        coalitionVictory ? WarOperation.Phase.COMPLETE : WarOperation.Phase.FAILED,
        coalitionVictory
            ? WarOperation.Outcome.COALITION_VICTORY
            : WarOperation.Outcome.HORDE_VICTORY,
        now,
        Map.copyOf(participation),
        current.actors(),
        runtime,
        true);
    data.putOperation(resolved);
    // Campaign and warfront effects apply only if the operation had not already applied them. The
    // resolved record above is stored with the flag set, so these run at most once per operation.
    if (!current.effectsApplied()) {
      CampaignService.record(
          data,
          current.coalitionId(),
          CampaignArc.Milestone.FIRST_SIEGE_RESOLVED,
          1,
          now);
      CampaignRuntime.advanceEligible(data, current.coalitionId(), now);
      if (stronghold != null) {
        WarfrontService.applyInfluence(
            WarfrontData.get(server),
            FrontCellKey.of(
                current.coalitionId(),
                stronghold.anchor().dimension(),
                stronghold.anchor().blockPos()),
            coalitionVictory ? -22.0D : 28.0D,
            coalitionVictory ? 30.0D : -18.0D,
            now);
      }
    }
    // A win calms the stronghold, while a loss leaves it on ALERT.
    if (stronghold != null) {
      StrongholdRuntime.setAlert(
          data,
          stronghold.id(),
          coalitionVictory ? StrongholdState.AlertLevel.CALM : StrongholdState.AlertLevel.ALERT);
    }
    cleanupActors(server, current);
    AssaultBarManager.finish(current.id());
    if (coalition != null) {
      // If the stronghold record is gone, the broadcast uses the literal name Stronghold.
      GameplaySupport.broadcast(
          server,
          coalition,
          coalitionVictory
              ? "message.escalation.siege.defended"
              : "message.escalation.siege.objectives_lost",
          stronghold == null ? "Stronghold" : stronghold.name());
    }
  }

  /**
   * The dimension is taken from the target position, then from the stronghold anchor. Only mobs
   * currently loaded in that level are reached; a tagged mob that loads later is discarded by
   * restoreActor, because its operation is terminal.
   */
  private static void cleanupActors(MinecraftServer server, WarOperation operation) {
    String dimension = operation.target().position()
        .map(value -> value.dimension())
        .orElseGet(() -> operation.target().strongholdId()
            .flatMap(StrategicData.get(server)::stronghold)
            .map(value -> value.anchor().dimension())
            .orElse(""));
    ServerLevel level = GameplaySupport.level(server, dimension);
    if (level == null) {
      return;
    }
    for (UUID id : operation.actors()) {
      if (level.getEntity(id) instanceof Mob actor) {
        clearActorTag(actor);
        actor.discard();
      }
    }
  }

  /**
   * Iterates over a copy of the tags so removing them does not modify the set being looped over.
   */
  private static void clearActorTag(Mob actor) {
    for (String tag : Set.copyOf(actor.entityTags())) {
      if (tag.startsWith(ACTOR_TAG_PREFIX)) {
        actor.removeTag(tag);
      }
    }
  }

  /**
   * Example: BREACHING becomes siege_breaching; the Locale.ROOT lowercasing keeps the text
   * independent of the server's locale.
   */
  private static String subphase(SiegePhase phase) {
    return SUBPHASE_PREFIX + phase.name().toLowerCase(Locale.ROOT);
  }

  /**
   * Terminal phases have zero length.
   */
  private static long duration(SiegePhase phase) {
    return switch (phase) {
      case PREPARING -> PREPARING_TICKS;
      case PROBING -> PROBING_TICKS;
      case BREACHING -> BREACHING_TICKS;
      case ASSAULTING -> ASSAULTING_TICKS;
      case WON, LOST, WITHDRAWN -> 0L;
    };
  }

  /**
   * A null operation becomes an empty Optional in the returned Change.
   */
  private static Change change(
      Result result,
      WarOperation operation,
      int spawned,
      boolean changed
  ) {
    return new Change(result, Optional.ofNullable(operation), spawned, changed);
  }
}
