/*
 * Runs the per-player night director on the server. Every 100 ticks `serverTick` detects dusk,
 * dawn and storm-start edges and ticks many per-player subsystems. At dusk it picks a plan for
 * each player, either from the general or from a learned bandit over plans the player's pressure
 * can afford. At dawn `scoreNight` turns the night's damage, death or probe objective into a score
 * that trains that bandit. Static maps hold each player's plan, night token, tallies, multi-act
 * sieges, pending ambushes and grave markers; they are mirrored into `DirectorRuntimeData` and
 * reloaded by `ensureRestored` once per server instance. Mobs spawned for an operation carry owner
 * and token tags, so only the current night's participants count toward its score.
 */
package net.belnenor.director;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.belnenor.Constants;
import net.belnenor.EscalationConfig;
import net.belnenor.behavior.ChestRaidGoal;
import net.belnenor.behavior.MinerBreakGoal;
import net.belnenor.behavior.ScoutGoal;
import net.belnenor.behavior.TitanSpawner;
import net.belnenor.behavior.WatcherGoal;
import net.belnenor.combat.CavalryGoal;
import net.belnenor.general.General;
import net.belnenor.hive.HiveMap;
import net.belnenor.learning.EncounterContext;
import net.belnenor.learning.HuntData;
import net.belnenor.learning.LearningData;
import net.belnenor.learning.ProfileData;
import net.belnenor.learning.SequenceLearner;
import net.belnenor.learning.Timings;
import net.belnenor.mob.MobClass;
import net.belnenor.packs.NemesisTaunts;
import net.belnenor.packs.PackData;
import net.belnenor.reward.Trophies;
import net.belnenor.simulacrum.CloneTracer;
import net.belnenor.sovereign.Scientist;
import net.belnenor.sovereign.Sovereign;
import net.belnenor.squad.SquadManager;
import net.belnenor.strategic.CoalitionState;
import net.belnenor.strategic.StrategicData;
import net.belnenor.strategic.StrongholdState;
import net.belnenor.threat.ThreatManager;
import net.belnenor.util.McRandom;
import net.belnenor.util.MindLog;
import net.belnenor.war.Campaign;
import net.belnenor.war.IntelWar;
import net.belnenor.war.WarCouncil;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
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
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

public final class DirectorRuntime {

    private static final Set<EventType> ENABLED = EnumSet.of(EventType.AMBUSH, EventType.SIEGE);
    /**
     * Work in `serverTick` runs only on ticks divisible by this; with a 24000-tick day each check
     * stands for 100 / 24000 ≈ 0.00417 days of pressure decay.
     */
    private static final int CHECK_INTERVAL = 100;
    /**
     * Time of day at which night starts; a dusk edge fires when one check sees a value below this
     * and the next sees 13000 or more, e.g. 12950 then 13050.
     */
    private static final long DUSK = 13000L;

    /**
     * -1 means no earlier sample, so the first check after a reset or restore cannot report a dusk
     * or dawn edge.
     */
    private static long lastTimeOfDay = -1;
    private static boolean wasThundering;

    /**
     * The server whose saved data the static maps mirror; `runtimeRestored` records that the maps
     * were loaded from that server's saved data.
     */
    private static MinecraftServer activeServer;
    private static boolean runtimeRestored;

    /**
     * Plan name chosen for each player tonight, such as "probe" or "siege"; a participant only
     * counts while its subject has an entry here.
     */
    private static final Map<UUID, String> TONIGHT = new HashMap<>();
    /**
     * Overworld clock time captured at dusk; it is written into participant mob tags, so mobs left
     * over from an earlier night carry a different token and stop counting.
     */
    private static final Map<UUID, Long> TONIGHT_TOKEN = new HashMap<>();
    /**
     * Damage dealt by current participants, summed per player and scored at dawn as damage / 16,
     * capped at 1.
     */
    private static final Map<UUID, Double> NIGHT_DAMAGE = new HashMap<>();
    /**
     * Probe objective per player; set to 1.0 when a probe participant reports, and used as the
     * whole score of a probe night.
     */
    private static final Map<UUID, Double> NIGHT_OBJECTIVE = new HashMap<>();
    /**
     * Players killed by a current participant tonight; adds 0.4 to a non-probe score and affects
     * siege outcomes.
     */
    private static final Set<UUID> NIGHT_DEATH = new HashSet<>();

    /**
     * Idempotent for the same server once restored. Switching to a different server first wipes
     * everything through `resetTransient`. All maps are then cleared and rebuilt from saved data,
     * so calling this before any read keeps the statics in step with the world being served.
     */
    static void ensureRestored(MinecraftServer server) {
        if (runtimeRestored && activeServer == server) {
            return;
        }
        if (activeServer != null && activeServer != server) {
            resetTransient();
        }
        activeServer = server;
        TONIGHT.clear();
        TONIGHT_TOKEN.clear();
        NIGHT_DAMAGE.clear();
        NIGHT_OBJECTIVE.clear();
        NIGHT_DEATH.clear();
        SIEGES.clear();
        PENDING_AMBUSH.clear();
        GRAVES.clear();
        QuietNights.resetTransient();
        SilentNight.resetTransient();
        BloodMoon.resetTransient();
        DirectorRuntimeData data = DirectorRuntimeData.get(server);
        lastTimeOfDay = data.lastTimeOfDay();
        wasThundering = data.wasThundering();
        BloodMoon.restoreRuntime(data.bloodMoonOmen(), data.bloodMoonActive());
        for (var entry : data.players().entrySet()) {
            UUID playerId = entry.getKey();
            DirectorRuntimeData.PlayerState state = entry.getValue();
            state.operation().ifPresent(operation -> {
                operation.plan().ifPresent(plan -> TONIGHT.put(playerId, plan));
                operation.token().ifPresent(token -> TONIGHT_TOKEN.put(playerId, token));
                // Zero tallies are not stored, so map presence matches what `snapshotPlayer` would
                // write back and an untouched player yields no operation entry.
                if (operation.damage() != 0.0D) {
                    NIGHT_DAMAGE.put(playerId, operation.damage());
                }
                if (operation.objective() != 0.0D) {
                    NIGHT_OBJECTIVE.put(playerId, operation.objective());
                }
                if (operation.death()) {
                    NIGHT_DEATH.add(playerId);
                }
            });
            state.siege().ifPresent(siege -> {
                // Saved sieges with a negative stage or an out-of-range variant are dropped,
                // because `tickSiege` indexes `SIEGE_VARIANTS` by the variant value.
                if (siege.stage() >= 0L
                        && siege.variant() >= 0L
                        && siege.variant() < SIEGE_VARIANTS.length) {
                    SIEGES.put(playerId, new long[] {
                        siege.stage(),
                        siege.nextAt(),
                        siege.bearing(),
                        siege.variant(),
                        siege.operation() ? 1L : 0L
                    });
                }
            });
            state.ambush().ifPresent(ambush -> {
                // Packs two flags into one value: 1 means a doubled ambush and 2 means the closer
                // howl already played, so a doubled ambush whose howl played is stored as 3.
                long mode = (ambush.doubled() ? 1L : 0L)
                        + (ambush.closerHowlPlayed() ? 2L : 0L);
                PENDING_AMBUSH.put(playerId, new long[] {
                    ambush.fireAt(),
                    ambush.threatHundredths(),
                    mode,
                    ambush.tellBearing(),
                    ambush.attackBearing()
                });
            });
            state.grave().ifPresent(grave -> {
                // An unparsable dimension or a negative expiry drops the grave instead of
                // restoring a marker for an unknown level.
                Identifier dimensionId = Identifier.tryParse(grave.dimension());
                if (dimensionId != null && grave.expiresAt() >= 0L) {
                    ResourceKey<Level> dimension =
                            ResourceKey.create(Registries.DIMENSION, dimensionId);
                    GRAVES.put(playerId, new GraveMarker(
                            dimension,
                            BlockPos.of(grave.position()),
                            grave.expiresAt()));
                }
            });
            state.quietUntil().ifPresent(until ->
                    QuietNights.restore(playerId, until));
            // Called for every saved player even when both values are absent, passing null for the
            // missing ones.
            SilentNight.restore(
                    playerId,
                    state.silentUntil().orElse(null),
                    state.lastSilent().orElse(null));
        }
        // Only set after every player has been loaded, so `persistPlayerState` stays a no-op and
        // cannot overwrite saved data with half-loaded maps.
        runtimeRestored = true;
    }

    /**
     * Reverse of the restore loop for one player: it reads every map and the quiet and silent
     * trackers into a `PlayerState`, emitting an operation only when at least one night entry
     * exists.
     */
    private static DirectorRuntimeData.PlayerState snapshotPlayer(UUID playerId) {
        Optional<DirectorRuntimeData.Operation> operation = Optional.empty();
        if (TONIGHT.containsKey(playerId)
                || TONIGHT_TOKEN.containsKey(playerId)
                || NIGHT_DAMAGE.containsKey(playerId)
                || NIGHT_OBJECTIVE.containsKey(playerId)
                || NIGHT_DEATH.contains(playerId)) {
            operation = Optional.of(new DirectorRuntimeData.Operation(
                    Optional.ofNullable(TONIGHT.get(playerId)),
                    Optional.ofNullable(TONIGHT_TOKEN.get(playerId)),
                    NIGHT_DAMAGE.getOrDefault(playerId, 0.0D),
                    NIGHT_OBJECTIVE.getOrDefault(playerId, 0.0D),
                    NIGHT_DEATH.contains(playerId)));
        }
        long[] siege = SIEGES.get(playerId);
        // The array layout is stage, next-act time, bearing, variant, operation flag; arrays
        // shorter than five entries are not saved.
        Optional<DirectorRuntimeData.Siege> persistedSiege = siege != null && siege.length >= 5
                ? Optional.of(new DirectorRuntimeData.Siege(
                        (int) siege[0],
                        siege[1],
                        siege[2],
                        (int) siege[3],
                        siege[4] == 1L))
                : Optional.empty();
        long[] ambush = PENDING_AMBUSH.get(playerId);
        // Unpacks the mode bits; e.g. mode 3 gives doubled = true and howl played = true, while
        // mode 2 gives only howl played.
        Optional<DirectorRuntimeData.Ambush> persistedAmbush = ambush != null && ambush.length >= 5
                ? Optional.of(new DirectorRuntimeData.Ambush(
                        ambush[0],
                        ambush[1],
                        ambush[2] == 1L || ambush[2] == 3L,
                        ambush[2] >= 2L,
                        ambush[3],
                        ambush[4]))
                : Optional.empty();
        GraveMarker grave = GRAVES.get(playerId);
        // The dimension is stored as its identifier string and the position as a packed long,
        // matching what `ensureRestored` parses back.
        Optional<DirectorRuntimeData.Grave> persistedGrave = grave == null
                ? Optional.empty()
                : Optional.of(new DirectorRuntimeData.Grave(
                        grave.dimension().identifier().toString(),
                        grave.pos().asLong(),
                        grave.expiresAt()));
        return new DirectorRuntimeData.PlayerState(
                operation,
                persistedSiege,
                persistedAmbush,
                persistedGrave,
                Optional.ofNullable(QuietNights.quietUntil(playerId)),
                Optional.ofNullable(SilentNight.silentUntil(playerId)),
                Optional.ofNullable(SilentNight.lastSilent(playerId)));
    }

    /**
     * Collects every player that has any runtime entry, including those kept by `QuietNights` and
     * `SilentNight`, so `persistAll` snapshots all of them.
     */
    private static Set<UUID> activePlayerIds() {
        Set<UUID> ids = new HashSet<>();
        ids.addAll(TONIGHT.keySet());
        ids.addAll(TONIGHT_TOKEN.keySet());
        ids.addAll(NIGHT_DAMAGE.keySet());
        ids.addAll(NIGHT_OBJECTIVE.keySet());
        ids.addAll(NIGHT_DEATH);
        ids.addAll(SIEGES.keySet());
        ids.addAll(PENDING_AMBUSH.keySet());
        ids.addAll(GRAVES.keySet());
        QuietNights.collectPlayerIds(ids);
        SilentNight.collectPlayerIds(ids);
        return ids;
    }

    /**
     * Writes one player's snapshot straight into saved data; an empty snapshot removes the entry,
     * so finished operations do not linger on disk. It does nothing before restoration, which
     * keeps restore-time reads from clobbering saved data.
     */
    static void persistPlayerState(UUID playerId) {
        if (!runtimeRestored || activeServer == null) {
            return;
        }
        DirectorRuntimeData.PlayerState state = snapshotPlayer(playerId);
        DirectorRuntimeData data = DirectorRuntimeData.get(activeServer);
        if (state.isEmpty()) {
            data.remove(playerId);
        } else {
            data.put(playerId, state);
        }
    }

    /**
     * Stores the day-cycle samples and blood moon flags without touching player entries; like
     * `persistPlayerState` it waits for restoration.
     */
    static void persistGlobalState() {
        if (!runtimeRestored || activeServer == null) {
            return;
        }
        DirectorRuntimeData.get(activeServer).setGlobal(
                lastTimeOfDay,
                wasThundering,
                BloodMoon.persistedOmen(),
                BloodMoon.persistedActive());
    }

    /**
     * Rebuilds the full player map from the live statics and replaces the saved one, so any player
     * absent from `activePlayerIds` or with an empty snapshot is dropped from saved data.
     */
    public static void persistAll(MinecraftServer server) {
        ensureRestored(server);
        Map<UUID, DirectorRuntimeData.PlayerState> players = new HashMap<>();
        for (UUID playerId : activePlayerIds()) {
            DirectorRuntimeData.PlayerState state = snapshotPlayer(playerId);
            if (!state.isEmpty()) {
                players.put(playerId, state);
            }
        }
        DirectorRuntimeData.get(server).replace(
                players,
                lastTimeOfDay,
                wasThundering,
                BloodMoon.persistedOmen(),
                BloodMoon.persistedActive());
    }

    private DirectorRuntime() {
    }

    /**
     * Clears this class's maps and marks it unrestored, so the next `ensureRestored` reloads from
     * saved data; `QuietNights`, `SilentNight` and `BloodMoon` are reset by `ensureRestored`
     * instead.
     */
    public static void resetTransient() {
        lastTimeOfDay = -1;
        wasThundering = false;
        TONIGHT.clear();
        TONIGHT_TOKEN.clear();
        NIGHT_DAMAGE.clear();
        NIGHT_OBJECTIVE.clear();
        NIGHT_DEATH.clear();
        SIEGES.clear();
        PENDING_AMBUSH.clear();
        GRAVES.clear();
        activeServer = null;
        runtimeRestored = false;
    }

    /**
     * Entry point called every server tick; it restores state first, then does real work only on
     * every 100th tick. Per player the order matters: dawn scoring runs before dusk planning, and
     * the night token is set before planning so operation spawns can be tagged.
     */
    public static void serverTick(MinecraftServer server) {
        ensureRestored(server);
        if (server.getTickCount() % CHECK_INTERVAL != 0) {
            return;
        }

        DirectorData data = DirectorData.get(server);
        // Fraction of a day represented by one check, used to age pressure and grace in
        // `DirectorState.tick`.
        double daysElapsed = CHECK_INTERVAL / 24000.0;

        long timeOfDay = server.overworld().getOverworldClockTime() % 24000L;
        // The dawn edge is any drop in time of day, e.g. 23950 then 50, so setting the clock
        // backwards also counts as dawn.
        boolean duskEdge = lastTimeOfDay >= 0 && lastTimeOfDay < DUSK && timeOfDay >= DUSK;
        boolean dawnEdge = lastTimeOfDay >= 0 && timeOfDay < lastTimeOfDay;
        // The edges are computed before the sample is overwritten; reversing these steps would
        // make every edge false.
        lastTimeOfDay = timeOfDay;

        boolean thundering = server.overworld().isThundering();
        boolean stormEdge = thundering && !wasThundering;
        wasThundering = thundering;

        // Total days since world start as a fraction, used for season, blood moon rolls and dawn
        // and dusk hooks.
        double worldDay = server.overworld().getOverworldClockTime() / 24000.0;
        if (dawnEdge) {
            BloodMoon.dawnEnd(server, data);
            BloodMoon.dawnRoll(server, worldDay);
        }
        if (duskEdge) {
            BloodMoon.duskBegin(server);
        }
        // Runs every check, after the dawn and dusk transitions, so waves see tonight's blood moon
        // state.
        BloodMoon.waveTick(server);

        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Spectators and creative players gain no pressure, plans or spawns.
            if (player.isSpectator() || player.isCreative()) {
                continue;
            }
            DirectorState state = data.state(player.getUUID());
            double threatLevel = ThreatManager.threatLevel(player);

            // Pressure input is threat scaled by season and sovereign pressure; e.g. threat 50
            // with factors 1.2 and 0.9 feeds 54.
            state.tick(threatLevel * Season.factor(worldDay) * Sovereign.pressureFactor(
                    server, player.getUUID()), daysElapsed);
            Tension.tick(player);
            // Because only multiples of 100 reach this point, this fires on every fourth check.
            if (server.getTickCount() % 400 == 0) {
                Anomalies.maybe(player, threatLevel, worldDay);
                Trophies.tick(player, state);
            }
            // Only a storm's first check can roll this, with AMBUSH as the sole allowed event; the
            // ambush runs at once and is not an operation, so it is never scored.
            if (stormEdge && ThreatManager.threatLevel(player) >= 20.0D) {
                EventType roll = state.rollDusk(threatLevel, new McRandom(player.getRandom()),
                        EnumSet.of(EventType.AMBUSH));
                if (roll == EventType.AMBUSH) {
                    runAmbush(player, threatLevel, false);
                }
            }

            // Needs a tick divisible by both 100 and 160, so it fires every 800 ticks, one check
            // in eight.
            if (server.getTickCount() % 160 == 0) {
                Dread.ambientTick(player, threatLevel);
            }
            Timings.tick(player, state, threatLevel);
            SequenceLearner.pollTick(player);
            CloneTracer.tick(player);
            tickPendingAmbush(player);
            General.tick(server, player, threatLevel);
            Intrusion.tick(player, threatLevel);
            Sovereign.tickTellReaction(server, player);
            Scientist.tick(server, player);
            // Fires on every eighth check.
            if (server.getTickCount() % 800 == 0) {
                NemesisTaunts.tick(player, threatLevel);
            }

            if (dawnEdge) {
                // Scoring runs before the dawn hooks of `SilentNight` and `Sovereign` and clears
                // last night's plan, tallies and token first.
                scoreNight(server, player);
                SilentNight.onDawn(player, state);
                Sovereign.dawnTick(server, player, state, threatLevel, worldDay);
            }

            /*
             * Strategic sieges are scheduled by the coalition layer. Keep
             * the older one-player scheduler available for players without an
             * active coalition stronghold, but never allow the two systems
             * to compete for the same player.
             */
            boolean strategicSieges = usesStrategicSieges(server, player);
            // Switching to strategic sieges discards any running one-player siege and saves that,
            // so both schedulers cannot drive the same player.
            if (strategicSieges) {
                if (SIEGES.remove(player.getUUID()) != null) {
                    persistPlayerState(player.getUUID());
                }
            } else {
                tickSiege(server, player, threatLevel);
            }

            if (duskEdge) {
                // The absolute clock time differs every night, giving each night a distinct token;
                // it is saved before any spawn below calls `markOperationParticipant`, which reads
                // it.
                TONIGHT_TOKEN.put(player.getUUID(), server.overworld().getOverworldClockTime());
                persistPlayerState(player.getUUID());
                double day = server.overworld().getOverworldClockTime() / 24000.0;
                visitGrave(player, threatLevel);
                // A distant roaming titan tagged as a mirage, rolled at a 0.5% chance only above
                // threat 95 and placed 150 blocks out.
                if (threatLevel >= 95.0 && player.getRandom().nextFloat() < 0.005f) {
                    Mob mirage = spawnTitanNear(player, 150, true, false);
                    if (mirage != null) {
                        mirage.addTag("escalation.mirage");
                    }
                }
                // A roaming titan 90–129 blocks away at a 0.5% chance above threat 90; 40% of
                // those that spawn are tagged as sleeping.
                if (threatLevel >= 90 && player.getRandom().nextFloat() < 0.005f) {
                    Mob wanderer = spawnTitanNear(player, 90 + player.getRandom().nextInt(40), true, false);
                    if (wanderer != null && player.getRandom().nextFloat() < 0.4f) {
                        wanderer.addTag("escalation.sleeping");
                    }
                }
                SilentNight.maybeBegin(player, threatLevel);
                Campaign.patrolTick(player, threatLevel);
                Sovereign.duskTick(server, player, state, threatLevel, worldDay);
                // The watcher is spawned without operation tags, so it never adds to tonight's
                // score.
                if (threatLevel >= 40 && player.getRandom().nextFloat() < 0.30f
                        && EscalationConfig.dread.getAsBoolean() && !SilentNight.isSilent(player)) {
                    spawnWatcher(player, false);
                }
                // A silent night records "rest" and skips siege and planning for this player.
                if (SilentNight.isSilent(player)) {
                    TONIGHT.put(player.getUUID(), "rest");
                    persistPlayerState(player.getUUID());
                    continue;
                }
                // When a scheduled siege falls due but the player now uses strategic sieges, a
                // normal plan replaces it.
                if (state.consumeDueSiege(day)) {
                    if (strategicSieges) {
                        planNight(server, player, state, threatLevel, day);
                        continue;
                    }
                    // A due one-player siege starts at its slow pace as an operation and is
                    // recorded as "siege" for dawn scoring.
                    beginSiege(player, threatLevel, false, true);
                    TONIGHT.put(player.getUUID(), "siege");
                    persistPlayerState(player.getUUID());
                    continue;
                }
                planNight(server, player, state, threatLevel, day);
            }
        }
        if (dawnEdge) {
            // At dawn, night entries of players who are offline or not eligible are dropped;
            // `GRAVES` is not pruned here, so a grave persists across absence until it expires or
            // is visited.
            Set<UUID> online = server.getPlayerList().getPlayers().stream()
                    .filter(ThreatManager::isEligiblePlayer)
                    .map(Player::getUUID)
                    .collect(Collectors.toSet());
            TONIGHT.keySet().removeIf(id -> !online.contains(id));
            TONIGHT_TOKEN.keySet().removeIf(id -> !online.contains(id));
            NIGHT_DAMAGE.keySet().removeIf(id -> !online.contains(id));
            NIGHT_OBJECTIVE.keySet().removeIf(id -> !online.contains(id));
            NIGHT_DEATH.removeIf(id -> !online.contains(id));
            PENDING_AMBUSH.keySet().removeIf(id -> !online.contains(id));
            SIEGES.keySet().removeIf(id -> !online.contains(id));
            General.retainPlayers(server, online);
        }
        // Director state is marked dirty and the whole runtime written back on every check, so a
        // restart resumes from at most 100 ticks ago.
        data.markDirty();
        persistAll(server);
    }

    /**
     * True only when the player belongs to a coalition whose primary stronghold exists and is
     * active.
     */
    private static boolean usesStrategicSieges(MinecraftServer server, ServerPlayer player) {
        StrategicData data = StrategicData.get(server);
        CoalitionState coalition = data.coalitionForMember(player.getUUID()).orElse(null);
        return coalition != null
                && coalition.primaryStrongholdId()
                        .flatMap(data::stronghold)
                        .filter(StrongholdState::active)
                        .isPresent();
    }

    /**
     * Picks and starts tonight's plan. A general-composed plan wins outright; otherwise the bandit
     * chooses among plans the player's pressure can afford. A probe is forced after five days
     * without one, and each plan spends pressure and grace before anything spawns.
     */
    private static void planNight(MinecraftServer server, ServerPlayer player,
                                  DirectorState state, double threatLevel, double day) {
        // Below threat 12 no plan is stored, so dawn scoring returns early for this player.
        if (threatLevel < 12) {
            return;
        }
        String composed = General.tryPlan(server, player, state, threatLevel, day);
        if (composed != null) {
            TONIGHT.put(player.getUUID(), composed);
            persistPlayerState(player.getUUID());
            return;
        }
        // "rest" is always affordable, so the bandit always has at least one arm; e.g. pressure 30
        // and threat 40 allow rest, probe, ambush and double.
        List<String> affordable = new ArrayList<>();
        affordable.add("rest");
        if (state.pressure() >= 5.0) {
            affordable.add("probe");
        }
        if (state.pressure() >= 15.0) {
            affordable.add("ambush");
        }
        if (state.pressure() >= 28.0) {
            affordable.add("double");
        }
        // siege_buildup additionally needs threat 35, sieges enabled, no strategic sieges and a
        // non-regroup day.
        if (state.pressure() >= 70.0 && threatLevel >= 35
                && EscalationConfig.sieges.getAsBoolean()
                && !usesStrategicSieges(server, player) && !Season.isRegroup(day)) {
            affordable.add("siege_buildup");
        }

        // `Tension` may edit the affordable list before the bandit sees it.
        Tension.shapePlans(player, affordable);

        EncounterContext context = new EncounterContext(
                EncounterContext.Terrain.OPEN, false, threatLevel > 50);
        // Each player has a separate bandit keyed by "director:" plus their UUID; the same key is
        // used when the outcome is recorded at dawn.
        String plan = LearningData.get(server).bandit("director:" + player.getUUID()).select(
                affordable, context, new McRandom(player.getRandom()));

        HuntData huntData = HuntData.get(server);
        HuntData.Hunt hunt = huntData.hunt(player.getUUID());
        // If more than five days have passed since the last probe and probing is affordable, the
        // bandit's choice is overridden.
        if (day - hunt.lastProbeDay > 5.0 && affordable.contains("probe")) {
            plan = "probe";
        }
        if (plan.equals("probe")) {
            hunt.lastProbeDay = day;
            huntData.markDirty();
        }
        // The plan is stored even if the spend below fails, so the night is still scored at dawn
        // under that plan.
        TONIGHT.put(player.getUUID(), plan);
        persistPlayerState(player.getUUID());
        MindLog.log(server, "DIRECTOR", String.format(
                "tonight=%s (tl=%.0f pressure=%.0f affordable=%s)",
                plan, threatLevel, state.pressure(), affordable));

        switch (plan) {
            // Rest costs no pressure and grants 0.4 days of grace.
            case "rest" -> state.spend(0.0, 0.4);
            case "probe" -> {
                // Spawning happens only when `spend` succeeds; the probe mobs are tagged as
                // participants of tonight's operation.
                if (state.spend(5.0, 0.2)) {
                    spawnProbe(player, true);
                }
            }
            case "ambush" -> {
                if (state.spend(15.0, EventType.AMBUSH.graceDays)) {
                    scheduleAmbush(player, threatLevel, false);
                }
            }
            case "double" -> {
                if (state.spend(28.0, EventType.AMBUSH.graceDays)) {
                    scheduleAmbush(player, threatLevel, true);
                }
            }
            case "siege_buildup" -> {
                // Success schedules the siege 0.9 days ahead, so it is due by the next dusk check
                // one day later, and requests quiet nights for the same 21600 game ticks.
                if (state.spend(EventType.SIEGE.cost, EventType.SIEGE.graceDays)) {
                    state.scheduleSiege(day + 0.9);
                    QuietNights.maybeBegin(player, player.level().getGameTime() + (long) (0.9 * 24000.0));
                    player.sendSystemMessage(Component.literal(
                            "§4The night stirs. Something is massing beyond the dark — they come at next nightfall."));
                }
            }
            default -> {
            }
        }
    }

    /**
     * Closes a player's night. It clears every night entry first and saves that, so a crash cannot
     * score twice. It then adjusts sovereign respect and siege rewards, computes a 0–1 score, and
     * trains the player's bandit.
     */
    private static void scoreNight(MinecraftServer server, ServerPlayer player) {
        String plan = TONIGHT.remove(player.getUUID());
        TONIGHT_TOKEN.remove(player.getUUID());
        double damage = NIGHT_DAMAGE.getOrDefault(player.getUUID(), 0.0);
        double objective = NIGHT_OBJECTIVE.getOrDefault(player.getUUID(), 0.0);
        boolean death = NIGHT_DEATH.remove(player.getUUID());
        // Dying during a siege night establishes a campaign against the player.
        if ("siege".equals(plan) && death) {
            Campaign.establish(player);
        }
        NIGHT_DAMAGE.remove(player.getUUID());
        NIGHT_OBJECTIVE.remove(player.getUUID());
        persistPlayerState(player.getUUID());
        // Nights without a plan (low threat or no dusk seen) still clear their tallies but are not
        // scored.
        if (plan == null) {
            return;
        }
        // Surviving a siege grants 1.5 days of quiet and raises sovereign respect by 0.15; any
        // operation death lowers it by 0.15.
        if (plan.equals("siege") && !death) {
            DirectorData data = DirectorData.get(server);
            data.state(player.getUUID()).grantQuiet(1.5);
            data.markDirty();
            player.sendSystemMessage(Component.literal(
                    "§7You held. The dark withdraws to lick its wounds — for a while."));
            Sovereign.noteRespect(server, player.getUUID(), 0.15);
        }
        if (death) {
            Sovereign.noteRespect(server, player.getUUID(), -0.15);
        }

        // Probe nights score only on the objective (0 or 1). Other plans score damage / 16 plus
        // 0.4 for a death, capped at 1: 8 damage alone gives 0.5, while 12 damage and a death give
        // 0.75 + 0.4, capped to 1.0.
        double score = plan.equals("probe")
                ? objective
                : Math.min(1.0, Math.min(1.0, damage / 16.0) + (death ? 0.4 : 0.0));
        MindLog.log(server, "NIGHT", String.format(
                "%s: plan=%s dmg=%.1f died=%s score=%.2f stress=%.2f",
                player.getName().getString(), plan, damage, death, score, Tension.stressOf(player)));
        Sovereign.onNightScored(server, player, score, death);
        General.score(server, player, score);
        EncounterContext context = new EncounterContext(
                EncounterContext.Terrain.OPEN, false, ThreatManager.threatLevel(player) > 50);
        LearningData learning = LearningData.get(server);
        /*
         * siege_buildup has no direct reward of its own: the later
         * siege reports its outcome under that arm.
         */
        if (!plan.equals("siege_buildup")) {
            // A siege's result is credited to the siege_buildup arm that scheduled it.
            String learnedArm = plan.equals("siege") ? "siege_buildup" : plan;
            learning.bandit("director:" + player.getUUID()).record(learnedArm, context, score);
        }
        // Every scored night multiplies all arms by 0.995, so older results weigh less.
        learning.bandit("director:" + player.getUUID()).decayAll(0.995);
        learning.markDirty();
    }

    /**
     * Spawns two scout zombies, each 40 blocks away at an independent random angle on the topmost
     * motion-blocking surface, and returns how many appeared (0–2). Null spawns are skipped.
     */
    private static int spawnProbe(ServerPlayer player, boolean operation) {
        ServerLevel level = player.level();
        int spawned = 0;
        for (int i = 0; i < 2; i++) {
            double angle = player.getRandom().nextDouble() * Math.PI * 2;
            BlockPos pos = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    new BlockPos((int) (player.getX() + Math.cos(angle) * 40),
                            0, (int) (player.getZ() + Math.sin(angle) * 40)));
            Mob mob = (Mob) EntityTypes.ZOMBIE.spawn(level, pos, EntitySpawnReason.EVENT);
            if (mob == null) {
                continue;
            }
            if (operation) {
                markOperationParticipant(mob, player);
            }
            MobClass.SCOUT.apply(mob, 1);
            // Priority 0 puts the scout goal ahead of the mob's other goals; the cast relies on a
            // zombie being a `PathfinderMob`.
            mob.goalSelector.addGoal(0, new ScoutGoal((PathfinderMob) mob));
            mob.setTarget(player);
            mob.setPersistenceRequired();
            IntelWar.track(mob, player);
            spawned++;
        }
        return spawned;
    }

    /**
     * Each row is one siege's ordered acts; `tickSiege` runs one act per step, so the second row
     * ends after two acts.
     */
    private static final String[][] SIEGE_VARIANTS = {
        {"probe", "breach", "assault"},
        {"breach", "assault"},
        {"probe", "assault", "breach"},
        {"breach", "probe", "assault"}
    };
    /**
     * Per-player siege progress as {stage, game time of next act, bearing in degrees, variant row,
     * 1 if an operation}.
     */
    private static final Map<UUID, long[]> SIEGES = new HashMap<>();
    /**
     * Tags holding a participant's subject UUID and night token; the text after the prefix is
     * parsed back by the checks below.
     */
    private static final String OP_OWNER_PREFIX = "escalation.operation_owner:";
    private static final String OP_TOKEN_PREFIX = "escalation.operation_token:";
    /**
     * Adds damage to the victim's nightly total only when the attacker carries the victim's owner
     * tag and tonight's token.
     */
    public static void noteOperationDamage(Entity attacker, Player victim, double amount) {
        if (attacker.level().getServer() != null) {
            ensureRestored(attacker.level().getServer());
        }
        if (isCurrentOperationParticipant(attacker, victim.getUUID())) {
            NIGHT_DAMAGE.merge(victim.getUUID(), amount, Double::sum);
            persistPlayerState(victim.getUUID());
        }
    }

    public static void noteOperationDeath(ServerPlayer victim, DamageSource source) {
        if (victim.level().getServer() != null) {
            ensureRestored(victim.level().getServer());
        }
        // The causing entity (e.g. a shooter) is preferred over the direct one, so kills through
        // projectiles or other intermediaries are matched against the causer's tags.
        Entity attacker = source.getEntity() != null ? source.getEntity() : source.getDirectEntity();
        if (attacker != null && isCurrentOperationParticipant(attacker, victim.getUUID())) {
            NIGHT_DEATH.add(victim.getUUID());
            persistPlayerState(victim.getUUID());
        }
    }

    /**
     * Always hands the mob to the subject's squad, but only tags it when a night token exists;
     * untagged mobs never count toward scoring. Old owner and token tags are removed first, so a
     * re-marked mob carries exactly one of each.
     */
    public static void markOperationParticipant(Mob mob, ServerPlayer subject) {
        if (subject.level().getServer() != null) {
            ensureRestored(subject.level().getServer());
        }
        SquadManager.claimFor(mob, subject.getUUID());
        Long token = TONIGHT_TOKEN.get(subject.getUUID());
        if (token == null) {
            return;
        }
        // Iterates over a copy because tags are removed while looping.
        for (String tag : Set.copyOf(mob.entityTags())) {
            if (tag.startsWith(OP_OWNER_PREFIX) || tag.startsWith(OP_TOKEN_PREFIX)) {
                mob.removeTag(tag);
            }
        }
        mob.addTag(OP_OWNER_PREFIX + subject.getUUID());
        mob.addTag(OP_TOKEN_PREFIX + token);
    }

    /**
     * Replaces the projectile's operation tags with the source's, so hits from a participant's
     * projectile pass the same owner and token check.
     */
    public static void copyOperationIdentity(Entity source, Entity projectile) {
        for (String tag : Set.copyOf(projectile.entityTags())) {
            if (tag.startsWith(OP_OWNER_PREFIX) || tag.startsWith(OP_TOKEN_PREFIX)) {
                projectile.removeTag(tag);
            }
        }
        for (String tag : source.entityTags()) {
            if (tag.startsWith(OP_OWNER_PREFIX) || tag.startsWith(OP_TOKEN_PREFIX)) {
                projectile.addTag(tag);
            }
        }
    }

    /**
     * Returns the subject of a participant only while it still belongs to that subject's current
     * night; a malformed owner tag yields null.
     */
    public static UUID currentOperationOwner(Entity participant) {
        if (participant.level().getServer() != null) {
            ensureRestored(participant.level().getServer());
        }
        UUID owner = null;
        for (String tag : participant.entityTags()) {
            if (!tag.startsWith(OP_OWNER_PREFIX)) {
                continue;
            }
            try {
                // If several owner tags exist, the last one read is used.
                owner = UUID.fromString(tag.substring(OP_OWNER_PREFIX.length()));
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }
        return owner != null && isCurrentOperationParticipant(participant, owner) ? owner : null;
    }

    /**
     * A report counts only when the owner's plan tonight is "probe"; it sets the objective to 1.0,
     * giving the probe a full score at dawn.
     */
    public static void noteProbeReport(Entity participant) {
        UUID owner = currentOperationOwner(participant);
        if (owner != null && "probe".equals(TONIGHT.get(owner))) {
            NIGHT_OBJECTIVE.put(owner, 1.0);
            persistPlayerState(owner);
        }
    }

    /**
     * True only when the subject has a plan and token tonight and the mob's tags name that subject
     * and that token; a mob tagged with last night's token 120000 while tonight's is 144000 fails.
     */
    private static boolean isCurrentOperationParticipant(Entity mob, UUID subject) {
        if (!TONIGHT.containsKey(subject)) {
            return false;
        }
        Long expectedToken = TONIGHT_TOKEN.get(subject);
        if (expectedToken == null) {
            return false;
        }
        UUID owner = null;
        Long token = null;
        for (String tag : mob.entityTags()) {
            try {
                if (tag.startsWith(OP_OWNER_PREFIX)) {
                    owner = UUID.fromString(tag.substring(OP_OWNER_PREFIX.length()));
                } else if (tag.startsWith(OP_TOKEN_PREFIX)) {
                    token = Long.parseLong(tag.substring(OP_TOKEN_PREFIX.length()));
                }
            } catch (IllegalArgumentException ignored) {
                return false;
            }
        }
        return subject.equals(owner) && expectedToken.equals(token);
    }

    public static String currentPlan(ServerPlayer player) {
        if (player.level().getServer() != null) {
            ensureRestored(player.level().getServer());
        }
        // "-" marks a player with no plan tonight.
        return TONIGHT.getOrDefault(player.getUUID(), "-");
    }

    /**
     * Starts a one-player siege at stage 0 with a random variant and bearing; the first act runs
     * 60 ticks later when fast, otherwise 200.
     */
    private static void beginSiege(ServerPlayer player, double threatLevel, boolean fast,
            boolean operation) {
        if (player.level().getServer() != null) {
            ensureRestored(player.level().getServer());
        }
        player.sendSystemMessage(Component.literal("§4It begins. Hold the line."));
        player.level().playSound(null, player.getX() + 30, player.getY() + 15, player.getZ() + 30,
                SoundEvents.ENDER_DRAGON_GROWL, SoundSource.HOSTILE, 2.0f, 0.35f);
        int variant = player.getRandom().nextInt(SIEGE_VARIANTS.length);
        long bearing = player.getRandom().nextInt(360);
        long now = player.level().getGameTime();
        SIEGES.put(player.getUUID(), new long[]{0, now + (fast ? 60 : 200), bearing,
                variant, operation ? 1L : 0L});
        persistPlayerState(player.getUUID());
    }

    /**
     * Runs at most one act per check once its time arrives, then waits 600–1399 ticks for the
     * next. The final act may add a titan, and the entry is removed after the last act.
     */
    private static void tickSiege(MinecraftServer server, ServerPlayer player, double threatLevel) {
        long[] siege = SIEGES.get(player.getUUID());
        if (siege == null) {
            return;
        }
        long now = player.level().getGameTime();
        if (now < siege[1]) {
            return;
        }
        String[] acts = SIEGE_VARIANTS[(int) siege[3]];
        // Handles a saved stage already past the end of its variant by discarding the siege.
        if (siege[0] >= acts.length) {
            SIEGES.remove(player.getUUID());
            persistPlayerState(player.getUUID());
            return;
        }
        switch (acts[(int) siege[0]]) {
            case "probe" -> spawnProbe(player, siege[4] == 1L);
            case "breach" -> spawnBreachTeam(player, threatLevel, siege[2], siege[4] == 1L);
            // The assault is a siege-flavored ambush at threat +10, capped at 100.
            case "assault" -> runAmbush(player, Math.min(100, threatLevel + 10), true, siege[4] == 1L);
            default -> { }
        }
        siege[0]++;
        siege[1] = now + 600 + player.getRandom().nextInt(800);
        if (siege[0] >= acts.length) {
            // At threat 90 or more, a 50% chance adds a titan 40 blocks away that targets the
            // player.
            if (threatLevel >= 90 && player.getRandom().nextFloat() < 0.5f) {
                spawnTitanNear(player, 40, false, siege[4] == 1L);
                player.sendSystemMessage(Component.literal(
                        "§4The ground shakes. They brought something bigger."));
            }
            SIEGES.remove(player.getUUID());
        }
        persistPlayerState(player.getUUID());
    }

    /**
     * Sends two miner zombies and a creeper toward the player's nearest remembered door, or wall,
     * within 48 blocks. Without either it uses the given bearing. Spawns are spread 0.15 rad
     * (about 8.6°) apart at 26–33 blocks, and it returns how many appeared.
     */
    private static int spawnBreachTeam(ServerPlayer player, double threatLevel, long bearingDeg,
            boolean operation) {
        ServerLevel level = player.level();
        double angle = Math.toRadians(bearingDeg);
        HiveMap hive = HiveMap.get(level.getServer());
        long now = level.getGameTime();
        HiveMap.Obs known = hive.nearest(player.getUUID(),
                HiveMap.PoiType.DOOR, player.blockPosition(), 48, now);
        if (known == null) {
            known = hive.nearest(player.getUUID(), HiveMap.PoiType.WALL,
                    player.blockPosition(), 48, now);
        }
        // `atan2` of the z and x offsets gives the angle from the player toward the known point,
        // so the team spawns on that side.
        if (known != null) {
            angle = Math.atan2(known.blockPos().getZ() - player.getZ(),
                    known.blockPos().getX() - player.getX());
        }
        List<Mob> team = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            int dist = 26 + player.getRandom().nextInt(8);
            BlockPos pos = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    new BlockPos((int) (player.getX() + Math.cos(angle + i * 0.15) * dist), 0,
                            (int) (player.getZ() + Math.sin(angle + i * 0.15) * dist)));
            EntityType<? extends Mob> type = i == 2 ? EntityTypes.CREEPER : EntityTypes.ZOMBIE;
            Mob mob = (Mob) type.spawn(level, pos, EntitySpawnReason.EVENT);
            if (mob == null) {
                continue;
            }
            if (operation) {
                markOperationParticipant(mob, player);
            }
            mob.setPersistenceRequired();
            mob.setTarget(player);
            if (mob instanceof Zombie zombie) {
                // Miner level is threat / 25 with a floor of 2, and break strength is 2 + threat /
                // 30; threat 80 gives level 3 and strength 4.
                MobClass.MINER.apply(zombie, Math.max(2, (int) (threatLevel / 25)));
                zombie.goalSelector.addGoal(2, new MinerBreakGoal(zombie, 2 + (int) (threatLevel / 30)));
            }
            team.add(mob);
        }
        // The squad is formed from whatever spawned, possibly fewer than three.
        SquadManager.form(team, player.getUUID());
        return team.size();
    }

    /**
     * Places one silent zombie 46–55 blocks away with the watcher goal bound to the player;
     * returns false when the spawn fails, since a null does not match the `instanceof` check.
     */
    private static boolean spawnWatcher(ServerPlayer player, boolean operation) {
        ServerLevel level = player.level();
        double angle = player.getRandom().nextDouble() * Math.PI * 2;
        int distance = 46 + player.getRandom().nextInt(10);
        BlockPos pos = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                new BlockPos((int) (player.getX() + Math.cos(angle) * distance), 0,
                        (int) (player.getZ() + Math.sin(angle) * distance)));
        Mob watcher = (Mob) EntityTypes.ZOMBIE.spawn(level, pos, EntitySpawnReason.EVENT);
        if (!(watcher instanceof PathfinderMob pathMob)) {
            return false;
        }
        watcher.setSilent(true);
        watcher.setPersistenceRequired();
        WatcherGoal.install(pathMob, player.getUUID());
        if (operation) {
            markOperationParticipant(watcher, player);
        }
        return true;
    }

    /**
     * A roaming titan is spawned without a target; otherwise it is aimed at the player. Returns
     * the titan or null.
     */
    private static Mob spawnTitanNear(ServerPlayer player, int distance, boolean roaming,
            boolean operation) {
        ServerLevel level = player.level();
        double angle = player.getRandom().nextDouble() * Math.PI * 2;
        BlockPos pos = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                new BlockPos((int) (player.getX() + Math.cos(angle) * distance), 0,
                        (int) (player.getZ() + Math.sin(angle) * distance)));
        Mob titan = TitanSpawner.spawn(level, pos, roaming ? null : player);
        if (titan != null) {
            if (operation) {
                markOperationParticipant(titan, player);
            }
            TitanSpawner.spectacle(level, titan);
        }
        return titan;
    }

    /**
     * A death spot kept for one player: the level, block position, and the game time after which
     * the marker lapses.
     */
    private record GraveMarker(ResourceKey<Level> dimension, BlockPos pos, long expiresAt) {
    }

    private static final Map<UUID, GraveMarker> GRAVES = new HashMap<>();

    /**
     * Records only deaths at least 64 blocks from the level's respawn position, and only when no
     * grave is already held, so the first such death is kept. The marker lasts 48000 ticks (two
     * days).
     */
    public static void recordDeath(ServerPlayer player) {
        ServerLevel level = player.level();
        ensureRestored(level.getServer());
        long now = level.getGameTime();
        BlockPos pos = player.blockPosition();
        if (pos.distSqr(level.getRespawnData().pos()) < 64 * 64d) {
            return;
        }
        if (GRAVES.containsKey(player.getUUID())) {
            return;
        }
        GRAVES.put(player.getUUID(), new GraveMarker(level.dimension(), pos, now + 48000));
        persistPlayerState(player.getUUID());
    }

    /**
     * Checked at dusk. Expired graves are discarded, and graves in another dimension wait. A
     * player within 48 blocks also leaves the grave untouched. Otherwise 2–3 zombies rise within
     * two blocks of the spot and the grave is consumed.
     */
    private static void visitGrave(ServerPlayer player, double threatLevel) {
        if (!EscalationConfig.graveMarkers.getAsBoolean()) {
            return;
        }
        GraveMarker grave = GRAVES.get(player.getUUID());
        if (grave == null) {
            return;
        }
        ServerLevel level = player.level();
        if (level.getGameTime() > grave.expiresAt()) {
            GRAVES.remove(player.getUUID());
            persistPlayerState(player.getUUID());
            return;
        }
        if (!level.dimension().equals(grave.dimension())) {
            return;
        }
        if (player.blockPosition().distSqr(grave.pos()) < 48 * 48d) {
            return;
        }
        int count = 2 + player.getRandom().nextInt(2);
        for (int i = 0; i < count; i++) {
            Zombie mob = (Zombie) EntityTypes.ZOMBIE.spawn(level,
                    grave.pos().offset(player.getRandom().nextInt(5) - 2, 0, player.getRandom().nextInt(5) - 2),
                    EntitySpawnReason.EVENT);
            if (mob != null) {
                mob.setPersistenceRequired();
            }
        }
        GRAVES.remove(player.getUUID());
        persistPlayerState(player.getUUID());
    }

    public static boolean isAmbushPending(ServerPlayer player) {
        if (player.level().getServer() != null) {
            ensureRestored(player.level().getServer());
        }
        return PENDING_AMBUSH.containsKey(player.getUUID());
    }

    /**
     * Per-player scheduled ambush as {fire time, threat × 100, mode bits, tell bearing, attack
     * bearing}.
     */
    private static final Map<UUID, long[]> PENDING_AMBUSH = new HashMap<>();

    /**
     * Announces an ambush with a far roar toward the tell bearing and fires it 600–1099 ticks
     * later. Threat is kept in hundredths so it fits the long array; 47.25 is stored as 4725.
     */
    private static void scheduleAmbush(ServerPlayer player, double threatLevel, boolean isDouble) {
        ServerLevel level = player.level();
        ensureRestored(level.getServer());
        // `Sovereign` returns two bearings, the tell and the attack; when they differ the roar
        // points away from where the attack will come.
        long[] bearings = Sovereign.shapeAmbushBearings(level.getServer(),
                player, player.getRandom().nextInt(360));
        long fireAt = level.getGameTime() + 600 + player.getRandom().nextInt(500);
        PENDING_AMBUSH.put(player.getUUID(), new long[]{fireAt, (long) (threatLevel * 100),
                isDouble ? 1L : 0L, bearings[0], bearings[1]});
        persistPlayerState(player.getUUID());

        double angle = Math.toRadians(bearings[0]);
        level.playSound(null, player.getX() + Math.cos(angle) * 60,
                player.getY() + 6, player.getZ() + Math.sin(angle) * 60,
                SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE, 2.2f, 0.4f);
        Sovereign.noteTellPlayed(level.getServer(), player, bearings[0]);
        MindLog.log(level.getServer(), "MASK",
                "ambush scheduled: tell@" + bearings[0] + "° attack@" + bearings[1] + "°"
                        + (bearings[0] != bearings[1] ? " (DECEPTION)" : ""));
    }

    /**
     * While waiting, the first check with fewer than 600 ticks left plays a closer roar on the
     * tell bearing and sets the howl bit (0 becomes 2, 1 becomes 3). When due, the entry is
     * removed and saved before spawning, so a restart cannot fire it twice.
     */
    private static void tickPendingAmbush(ServerPlayer player) {
        long[] pending = PENDING_AMBUSH.get(player.getUUID());
        if (pending == null) {
            return;
        }
        long now = player.level().getGameTime();
        if (now < pending[0]) {
            if (pending[0] - now < 600 && pending[2] < 2L) {
                pending[2] = pending[2] == 1L ? 3L : 2L;
                persistPlayerState(player.getUUID());
                double angle = Math.toRadians(pending[3]);
                player.level().playSound(null, player.getX() + Math.cos(angle) * 35,
                        player.getY() + 4, player.getZ() + Math.sin(angle) * 35,
                        SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE, 1.6f, 0.5f);
            }
            return;
        }
        PENDING_AMBUSH.remove(player.getUUID());
        persistPlayerState(player.getUUID());
        double threatLevel = pending[1] / 100.0;
        // The main wave comes from the attack bearing as an operation; a doubled ambush adds a
        // second wave there at 60% threat, at least 15, so threat 50 gives 30.
        runAmbush(player, threatLevel, false, (double) pending[4], true);
        if (pending[2] == 1L || pending[2] == 3L) {
            runAmbush(player, Math.max(15, threatLevel * 0.6), false, (double) pending[4], true);
        }
    }

    /**
     * Immediate ambush that is not an operation, so its mobs are never tagged or scored.
     */
    public static int forceAmbush(ServerPlayer player, double threatLevel) {
        return runAmbush(player, threatLevel, false);
    }

    /**
     * The exec methods spawn as operation participants; they are tagged only if the player has a
     * night token.
     */
    public static boolean execProbe(ServerPlayer player) {
        return spawnProbe(player, true) > 0;
    }

    public static boolean execWatcher(ServerPlayer player) {
        return spawnWatcher(player, true);
    }

    public static boolean execBreach(ServerPlayer player, double threatLevel) {
        return spawnBreachTeam(player, threatLevel, player.getRandom().nextInt(360), true) > 0;
    }

    public static int execAmbush(ServerPlayer player, double threatLevel,
            boolean siegeFlavored) {
        return runAmbush(player, threatLevel, siegeFlavored, true);
    }

    public static void execScheduledAmbush(ServerPlayer player, double threatLevel) {
        scheduleAmbush(player, threatLevel, false);
    }

    /**
     * Starts a fast siege that is not an operation and reports 1 regardless of what later spawns.
     */
    public static int forceSiege(ServerPlayer player, double threatLevel) {
        beginSiege(player, threatLevel, true, false);
        return 1;
    }

    private static int runAmbush(ServerPlayer player, double threatLevel, boolean operation) {
        return runAmbush(player, threatLevel, false, null, operation);
    }

    private static int runAmbush(ServerPlayer player, double threatLevel, boolean siege,
            boolean operation) {
        return runAmbush(player, threatLevel, siege, null, operation);
    }

    /**
     * Spawns an ambush squad around the player and returns how many units appeared. Pack strength
     * raises threat, threat sets the target count, and the player's habits pick mob types. The
     * squad gets a captain or, for strong sieges, a warlord.
     */
    private static int runAmbush(ServerPlayer player, double threatLevel, boolean siege,
                                 Double bearingDeg, boolean operation) {
        ServerLevel level = player.level();
        RandomSource random = player.getRandom();

        PackData packData = PackData.get(level.getServer());
        PackData.Pack pack = packData.packFor(player.getUUID(), new McRandom(random));
        // A pack met for the first time announces itself and is saved as met; a pack with earlier
        // defeats announces its return.
        if (!pack.met()) {
            player.sendSystemMessage(
                    Component.literal("§4" + pack.name() + "§c have caught your scent."));
            packData.update(player.getUUID(), new PackData.Pack(
                    pack.name(), pack.strength(), pack.defeats(), true));
        } else if (pack.defeats() > 0) {
            player.sendSystemMessage(Component.literal(
                    "§7" + pack.name() + " have returned — harder than before."));
        }
        // Pack strength multiplies threat, capped at 100; e.g. 60 with strength 0.25 becomes 75.
        threatLevel = Math.min(100, threatLevel * (1.0 + pack.strength()));

        // Target count is 3 + threat / 25 plus any intel bonus, at least 2; threat 75 with no
        // bonus gives 6.
        int count = Math.max(2, 3 + (int) (threatLevel / 25)
                + IntelWar.consumeEventBonus(level.getServer(), player.getUUID()));
        double baseAngle = bearingDeg != null
                ? Math.toRadians(bearingDeg)
                : random.nextDouble() * Math.PI * 2;

        List<Mob> squad = new ArrayList<>();
        int spawned = 0;
        // Allows three attempts per wanted unit, so rejected spots cannot loop forever; the loop
        // can end with fewer than `count`.
        for (int i = 0; i < count * 3 && spawned < count; i++) {
            // Spreads units evenly by the number already spawned, e.g. 60° apart for 6, plus up to
            // ±0.5 rad of jitter around the base angle.
            double angle = baseAngle + (Math.PI * 2 / count) * spawned
                    + (random.nextDouble() - 0.5);
            int distance = 32 + random.nextInt(16);
            int x = (int) (player.getX() + Math.cos(angle) * distance);
            int z = (int) (player.getZ() + Math.sin(angle) * distance);

            BlockPos pos = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    new BlockPos(x, 0, z));
            // Spots more than 24 blocks above or below the player are skipped, which keeps spawns
            // off cliffs and out of caves far from the fight.
            if (Math.abs(pos.getY() - player.getY()) > 24) {
                continue;
            }

            ProfileData.Profile profile =
                    ProfileData.get(level.getServer()).profile(player.getUUID());
            // Each attempt draws one of four slots and adapts it to the player's profile, e.g. a
            // ranged-favoring player gets a zombie instead of a skeleton in slot 0.
            EntityType<? extends Mob> type = switch (random.nextInt(4)) {
                case 0 -> profile.prefersRanged() ? EntityTypes.ZOMBIE : EntityTypes.SKELETON;
                case 1 -> threatLevel > 40 ? EntityTypes.CREEPER : EntityTypes.ZOMBIE;
                case 2 -> profile.towerHabit() ? EntityTypes.SPIDER
                        : profile.prefersMelee() ? EntityTypes.SKELETON : EntityTypes.ZOMBIE;
                default -> profile.waterHabit() && spawned == 0 ? EntityTypes.DROWNED : EntityTypes.ZOMBIE;
            };

            // Above threat 60 a 10% chance makes a skeleton-on-spider pair that counts as one
            // unit, with both in the squad; if either fails to spawn the attempt falls through to
            // a normal spawn.
            if (threatLevel >= 60.0D && random.nextFloat() < 0.1f) {
                Mob steed = (Mob) EntityTypes.SPIDER.spawn(level, pos, EntitySpawnReason.EVENT);
                Mob rider = (Mob) EntityTypes.SKELETON.spawn(level, pos, EntitySpawnReason.EVENT);
                if (steed != null && rider != null) {
                    if (operation) {
                        markOperationParticipant(steed, player);
                        markOperationParticipant(rider, player);
                    }
                    rider.startRiding(steed);
                    steed.setPersistenceRequired();
                    rider.setPersistenceRequired();
                    steed.setTarget(player);
                    rider.setTarget(player);
                    squad.add(steed);
                    squad.add(rider);
                    spawned++;
                    MindLog.log(level.getServer(), "SPAWN", "JOCKEY deployed (skeleton on spider)");
                    continue;
                }
            }
            // Above threat 65 a 10% chance makes a horse and matching rider; only the rider joins
            // the squad, while the horse runs the cavalry goal.
            if (threatLevel >= 65.0D && random.nextFloat() < 0.1f) {
                boolean bones = random.nextBoolean();
                Mob steed = (Mob) (bones ? EntityTypes.SKELETON_HORSE : EntityTypes.ZOMBIE_HORSE)
                        .spawn(level, pos, EntitySpawnReason.EVENT);
                Mob rider = (Mob) (bones ? EntityTypes.SKELETON : EntityTypes.ZOMBIE)
                        .spawn(level, pos, EntitySpawnReason.EVENT);
                if (steed != null && rider != null) {
                    if (operation) {
                        markOperationParticipant(steed, player);
                        markOperationParticipant(rider, player);
                    }
                    rider.startRiding(steed);
                    steed.setPersistenceRequired();
                    rider.setPersistenceRequired();
                    rider.setTarget(player);
                    CavalryGoal.install((PathfinderMob) steed);
                    squad.add(rider);
                    spawned++;
                    MindLog.log(level.getServer(), "SPAWN",
                            "CAVALRY deployed (" + (bones ? "skeleton" : "zombie") + " rider)");
                    continue;
                }
            }
            Mob mob = (Mob) type.spawn(level, pos, EntitySpawnReason.EVENT);
            if (mob == null) {
                continue;
            }
            if (operation) {
                markOperationParticipant(mob, player);
            }
            mob.setPersistenceRequired();
            mob.setTarget(player);
            // Siege-flavored pathfinding mobs may also raid chests and are given animals as a
            // low-priority target.
            if (siege && mob instanceof PathfinderMob pathMob) {
                if (EscalationConfig.chestTheft.getAsBoolean()) {
                    ChestRaidGoal.installPersistent(pathMob, 6);
                }
                pathMob.targetSelector.addGoal(5,
                        new NearestAttackableTargetGoal<>(pathMob, Animal.class, true));
            }
            squad.add(mob);
            spawned++;
        }

        SquadManager.form(squad, player.getUUID());
        if (!squad.isEmpty()) {
            // A siege ambush at threat 60 or more makes its first unit a warlord; other squads get
            // a captain.
            if (siege && threatLevel >= 60.0D) {
                WarCouncil.manifestWarlord(player, squad.getFirst(),
                        level.getGameTime() / 24000.0);
            } else {
                WarCouncil.assignCaptain(player, squad, threatLevel);
            }
        }
        if (spawned > 0) {
            Constants.LOG.debug("Ambush: {} mobs on {} (TL {})",
                    spawned, player.getName().getString(), threatLevel);
        }
        return spawned;
    }
}
