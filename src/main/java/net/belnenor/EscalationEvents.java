/*
 * Server-side NeoForge event handlers that connect the Escalation subsystems to the running game.
 * Lifecycle events reset and persist shared state, and the post-tick handler drives subsystems on
 * fixed tick cadences. Entity, damage, death, block, explosion and interaction events feed threat,
 * squad, encounter, profile, strategic and titan logic. Work that needs an entity or block to have
 * settled is pushed to a later server task through nextServerTick, and each deferred body rechecks
 * that the player is still connected, the mob is still in its level or the block is still present.
 * Two static maps and a thread-local flag hold transient state and are cleared at server start and
 * stop.
 */
package net.belnenor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.belnenor.behavior.TitanState;
import net.belnenor.bloodline.Bloodline;
import net.belnenor.combat.Aquatics;
import net.belnenor.content.ContentKeys;
import net.belnenor.content.StrategicBlock;
import net.belnenor.director.Anomalies;
import net.belnenor.director.DirectorRuntime;
import net.belnenor.general.Fact;
import net.belnenor.general.General;
import net.belnenor.learning.EncounterTracker;
import net.belnenor.learning.ProfileData;
import net.belnenor.learning.Rumors;
import net.belnenor.learning.SequenceLearner;
import net.belnenor.learning.TrapMemory;
import net.belnenor.network.StrategicNetwork;
import net.belnenor.reward.DropScaling;
import net.belnenor.squad.SquadManager;
import net.belnenor.strategic.DimensionPos;
import net.belnenor.strategic.SettlementState;
import net.belnenor.strategic.StrategicData;
import net.belnenor.strategic.StrategicSite;
import net.belnenor.strategic.StrongholdState;
import net.belnenor.strategic.WarOperation;
import net.belnenor.strategic.WarfrontData;
import net.belnenor.strategic.gameplay.CounterwarRuntime;
import net.belnenor.strategic.gameplay.ObjectiveSiegeRuntime;
import net.belnenor.strategic.gameplay.SettlementRuntime;
import net.belnenor.strategic.gameplay.StrategicHooks;
import net.belnenor.strategic.gameplay.StrongholdRuntime;
import net.belnenor.threat.ThreatManager;
import net.belnenor.upgrade.AdaptiveEnhancements;
import net.belnenor.upgrade.MobUpgrader;
import net.belnenor.util.DeferredGoalMutation;
import net.belnenor.util.Fx;
import net.belnenor.util.MindLog;
import net.belnenor.util.WorldRules;
import net.belnenor.war.Campaign;
import net.belnenor.war.IntelWar;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.DifficultyChangeEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class EscalationEvents {
    /**
     * Wraps the action in a TickTask stamped one past the current tick count and hands it to the
     * server's task queue, so it runs later on the server thread instead of inside the event that
     * called it. Callers capture what they need first and recheck it inside the action, because
     * the entity, block or player may have changed or gone by then.
     */
    private static void nextServerTick(MinecraftServer server, Runnable action) {
        server.schedule(new TickTask(server.getTickCount() + 1, action));
    }

    /**
     * Runs before worlds load and clears the shared statics, so cooldowns, positions and the blast
     * flag from an earlier server in the same process are not carried into this one. The stopping
     * handler repeats the same four resets.
     */
    @SubscribeEvent static void onServerAboutToStart(ServerAboutToStartEvent event) {
        RuntimeLifecycle.resetTransient();
        GRAPPLE_COOLDOWN.clear();
        BOOSTING_BLAST.remove();
        LAST_STRATEGIC_POSITION.clear();
    }

    /**
     * Fetches the strategic and warfront saved data once the server is up. The returned values are
     * unused, so the calls matter only for whatever loading or creation they perform.
     */
    @SubscribeEvent static void onServerStarted(ServerStartedEvent event) {
        StrategicData.get(event.getServer());
        WarfrontData.get(event.getServer());
    }

    /**
     * Writes director, general and squad state out first, then performs the same transient resets
     * as onServerAboutToStart.
     */
    @SubscribeEvent static void onServerStopping(ServerStoppingEvent event) {
        DirectorRuntime.persistAll(event.getServer());
        General.persistAll(event.getServer());
        SquadManager.persistAll(event.getServer());
        RuntimeLifecycle.resetTransient();
        GRAPPLE_COOLDOWN.clear();
        BOOSTING_BLAST.remove();
        LAST_STRATEGIC_POSITION.clear();
    }

    /** Spawn reasons whose mobs are upgraded when their spawn is finalized. */
    private static final Set<EntitySpawnReason> UPGRADEABLE = EnumSet.of(
            EntitySpawnReason.NATURAL, EntitySpawnReason.CHUNK_GENERATION,
            EntitySpawnReason.SPAWNER, EntitySpawnReason.STRUCTURE, EntitySpawnReason.EVENT,
            EntitySpawnReason.REINFORCEMENT, EntitySpawnReason.PATROL, EntitySpawnReason.TRIAL_SPAWNER);

    /**
     * Runs after each server tick. The per-tick subsystems come first, and the rest are gated on
     * tickCount modulo a period: at 20 ticks per second, 20 is once a second, 40 every two
     * seconds, 100 every five, 600 every thirty and 1200 once a minute. Tick 0 satisfies every
     * gate at once.
     */
    @SubscribeEvent static void onServerTick(ServerTickEvent.Post event) {
        net.belnenor.util.FxWaves.tick(event.getServer());
        net.belnenor.util.PlayerMotion.tick(event.getServer());
        ThreatManager.serverTick(event.getServer());
        StrategicHooks.serverTick(event.getServer());
        DirectorRuntime.serverTick(event.getServer());
        net.belnenor.warbrain.Warbrain.tickAll(event.getServer());
        if (event.getServer().getTickCount() % 1200 == 0) EncounterTracker.sweep(event.getServer());
        if (event.getServer().getTickCount() % 30 == 0) SquadManager.auraTick(event.getServer());
        if (event.getServer().getTickCount() % 20 == 0) {
            SquadManager.volleyTick(event.getServer());
            // Samples each online player's dimension and block position once a second.
            // onPlayerChangedDimension reads this sample as the origin, so that origin can be up
            // to 20 ticks old.
            for (ServerPlayer player : event.getServer().getPlayerList().getPlayers())
                LAST_STRATEGIC_POSITION.put(player.getUUID(), DimensionPos.of(player.level().dimension(), player.blockPosition()));
        }
        // Every 40 ticks each player gets a ThreatLevelPayload carrying ThreatManager.threatLevel
        // narrowed to float, followed by a strategic HUD sync.
        if (event.getServer().getTickCount() % 40 == 0) for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
                    new net.belnenor.network.ThreatLevelPayload((float) ThreatManager.threatLevel(player)));
            StrategicNetwork.syncHud(player);
        }
        // 5s cadence
        if (event.getServer().getTickCount() % 100 == 0) {
            SquadManager.reattackTick(event.getServer());
            SquadManager.midFightTick(event.getServer());
            Rumors.tick(event.getServer());
            Anomalies.tick(event.getServer());
            IntelWar.tick(event.getServer());
            net.belnenor.hive.HiveMind.tick(event.getServer());
            net.belnenor.combat.CombatRing.sweep(event.getServer());
        }
        if (event.getServer().getTickCount() % 600 == 0) {
            // The thirty-second block does the heavier maintenance. CombatShields.sweep receives
            // the overworld game time as its clock, and generals and squads are persisted here as
            // well as at shutdown.
            MinecraftServer server = event.getServer();
            Bloodline.sweep();
            General.persistAll(server);
            SquadManager.persistAll(server);
            net.belnenor.combat.CombatShields.sweep(server.overworld().getGameTime());
            net.belnenor.war.WarCouncil.sweep(server);
            // bounded memory
            if (GRAPPLE_COOLDOWN.size() > 300) GRAPPLE_COOLDOWN.clear();
            // entity-count guard: count overworld monsters, reap idle strays far from every player
            int monsters = 0, reaped = 0;
            // Collects idle monsters: those with no target, no custom name and no precious tag,
            // and with no player in the same level within 200 blocks (a squared distance of
            // 40000). Only the overworld is scanned, and players in other dimensions never count
            // as near because their level differs.
            List<Monster> idle = new ArrayList<>();
            List<ServerPlayer> players = server.getPlayerList().getPlayers();
            for (Entity e : server.overworld().getAllEntities()) {
                if (!(e instanceof Monster m)) continue;
                monsters++;
                if (m.getTarget() != null || m.getCustomName() != null || isPrecious(m)) continue;
                boolean near = false;
                for (ServerPlayer p2 : players)
                    if (p2.level() == m.level() && p2.distanceToSqr(m) < 200 * 200) { near = true; break; }
                if (!near) idle.add(m);
            }
            // Reaping starts only when the overworld holds more than 700 monsters, and it removes
            // at most 40 idle ones per sweep, in iteration order. For example, with 760 monsters
            // and 90 idle strays, 40 go now and the rest are reconsidered 600 ticks later.
            if (monsters > 700)
                for (Monster m2 : idle) {
                    if (reaped >= 40) break;
                    // Each stray is detached from its squad, has its encounter cancelled and its
                    // bloodline record forgotten before it is discarded, so those registries are
                    // told while the entity still exists.
                    SquadManager.detach(m2); EncounterTracker.cancel(m2);
                    Bloodline.forget(m2); m2.discard(); reaped++;
                }
            // tick-health report
            float mspt = server.getCurrentSmoothedTickTime();
            // Logs the smoothed milliseconds per tick with an estimated TPS of min(20, 1000 /
            // max(1, mspt)). For example, 62.5 mspt gives 16.0 TPS, while 30 mspt gives 33.3,
            // which is capped to 20. The max(1, ...) keeps a near-zero reading from producing an
            // unbounded value.
            MindLog.log(server, "PERF", String.format(
                    "mspt=%.1f (tps~%.1f) monsters=%d reaped=%d players=%d",
                    mspt, Math.min(20.0, 1000.0 / Math.max(1f, mspt)), monsters, reaped,
                    server.getPlayerList().getPlayerCount()));
        }
    }

    /**
     * Returns true when any tag marks the mob as a veteran by prefix, holds one of the listed role
     * tags, or belongs to a counterwar operation or strategic siege by prefix. The reaper skips
     * every mob for which this is true.
     */
    private static boolean isPrecious(Mob m) {
        for (String tag : m.entityTags()) if (tag.startsWith("escalation.vet")
                || tag.equals("escalation.colossus") || tag.equals("escalation.captain")
                || tag.equals("escalation.warlord") || tag.equals("escalation.nemesis")
                || tag.equals("escalation.runner")
                || tag.startsWith("escalation.counterwar_operation:")
                || tag.startsWith("escalation.strategic_siege:")
                || tag.equals("escalation.probe") || tag.equals("escalation.watcher")) return true;
        return false;
    }

    /**
     * Maps an elite zombie's UUID to the game time at which it may grapple again. Entries are not
     * removed one by one; they go only in the wholesale clear once the map passes 300 entries,
     * which also lifts every pending cooldown.
     */
    private static final java.util.Map<UUID, Long> GRAPPLE_COOLDOWN = new java.util.HashMap<>();
    /**
     * Maps a player UUID to their last sampled dimension and block position. It is written once a
     * second, on login and after a dimension change, and the entry is removed on logout.
     */
    private static final java.util.Map<UUID, DimensionPos> LAST_STRATEGIC_POSITION = new java.util.HashMap<>();

    /**
     * Counts each shield block by an eligible player in their learning profile, marks the profile
     * data dirty, and feeds SHIELD into the sequence learner.
     */
    @SubscribeEvent static void onShieldBlock(net.neoforged.neoforge.event.entity.living.LivingShieldBlockEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !ThreatManager.isEligiblePlayer(player)) return;
        ProfileData profileData = ProfileData.get(player.level().getServer());
        profileData.profile(player.getUUID()).shieldBlocks++;
        profileData.markDirty();
        SequenceLearner.recordOutcome(player, "SHIELD");
    }

    /**
     * Deferred to a later server task, so the player has fully joined before their position is
     * recorded and StrategicHooks.onPlayerLogin runs.
     */
    @SubscribeEvent static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        nextServerTick(player.level().getServer(), () -> {
            // A null connection means the player disconnected before the task ran, so nothing is
            // recorded for them.
            if (player.connection == null) return;
            LAST_STRATEGIC_POSITION.put(player.getUUID(), DimensionPos.of(player.level().dimension(), player.blockPosition()));
            StrategicHooks.onPlayerLogin(player);
        });
    }
    /**
     * The origin is read now, before the task is queued, so it is the last once-a-second sample
     * from the previous dimension. After the hook runs, the new position replaces it. A player
     * with no sample yet gives a null origin.
     */
    @SubscribeEvent static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        DimensionPos origin = LAST_STRATEGIC_POSITION.get(player.getUUID());
        nextServerTick(player.level().getServer(), () -> {
            if (player.connection == null) return;
            StrategicHooks.onPlayerChangedDimension(player, origin);
            LAST_STRATEGIC_POSITION.put(player.getUUID(), DimensionPos.of(player.level().dimension(), player.blockPosition()));
        });
    }
    /**
     * Removing the entry keeps the map limited to online players; the next login or periodic
     * sample creates it again.
     */
    @SubscribeEvent static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        LAST_STRATEGIC_POSITION.remove(event.getEntity().getUUID());
    }

    // player tower-pillar learning
    @SubscribeEvent static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !ThreatManager.isEligiblePlayer(player)) return;
        BlockPos p = event.getPos();
        // A tower placement is a block in the player's own x/z column, at least one block below
        // their feet, placed while they are airborne. For example, a player jumping from y 64
        // places at y 63.
        if (p.getX() == player.blockPosition().getX() && p.getZ() == player.blockPosition().getZ()
                && p.getY() <= player.blockPosition().getY() - 1 && !player.onGround()) {
            ProfileData profileData = ProfileData.get(player.level().getServer());
            profileData.profile(player.getUUID()).towerPlacements++;
            profileData.markDirty();
            SequenceLearner.recordOutcome(player, "TOWER");
            net.belnenor.simulacrum.CloneTracer.noteTower(player);
        }
    }

    /**
     * Runs at LOWEST priority and ignores cancelled events, so only placements that survived every
     * other handler reach the strategic layer.
     */
    @SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.LOWEST)
    static void onStrategicBlockPlace(BlockEvent.EntityPlaceEvent event) {
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player)
                || !(event.getLevel() instanceof ServerLevel level)) return;
        if (!(event.getPlacedBlock().getBlock() instanceof StrategicBlock)) return;
        BlockPos position = event.getPos().immutable();
        BlockState expected = event.getPlacedBlock();
        // The position is made immutable before capture because the event's position object may be
        // reused. On the next tick the placement is reported only if a block of the same type is
        // still there, and the state found at that point is the one passed on.
        nextServerTick(level.getServer(), () -> {
            BlockState current = level.getBlockState(position);
            if (!current.is(expected.getBlock())) return;
            StrategicHooks.onStrategicBlockPlaced(player, position, current);
        });
    }

    /**
     * Handles every LivingDamageEvent.Post. Damage above zero that was actually inflicted on the
     * server goes to the strategic layer for any entity. The rest of the method applies only to
     * eligible players: a Mob source runs encounter tracking and the special hit effects. Any
     * other source, including a player, is charged to director operation damage using the causing
     * entity, or the direct entity when there is no causing entity.
     */
    @SubscribeEvent static void onDamage(LivingDamageEvent.Post event) {
        if (!event.getEntity().level().isClientSide() && event.getInflictedDamage() > 0)
            StrategicHooks.onLivingDamage(event.getEntity(), event.getSource(), event.getInflictedDamage());
        // mob -> player: encounter tracking and special hits
        if (event.getEntity() instanceof Player player) {
            if (!ThreatManager.isEligiblePlayer(player)) return;
            if (event.getSource().getEntity() instanceof Mob mob) {
                EncounterTracker.onDamagedPlayer(mob, player, event.getInflictedDamage());
                if (player instanceof ServerPlayer sp) {
                    net.belnenor.director.Tension.noteDamage(sp, event.getInflictedDamage());
                    // This is the Post event, so health already reflects this hit. For example, at
                    // 20 max health the window opens once health is 12 or less.
                    if (sp.getHealth() <= sp.getMaxHealth() * 0.60f) SequenceLearner.openWindow(sp);
                    // snipers: meaningfully elevated victims are knocked back, not merely hit
                    if (event.getSource().getDirectEntity() instanceof net.minecraft.world.entity.projectile.Projectile sniperShot
                            && sp.level() instanceof ServerLevel shotLevel) {
                        // Measures elevation against the MOTION_BLOCKING_NO_LEAVES heightmap at
                        // the player's column, so standing on a pillar or on leaves above the
                        // ground counts as elevated. Any projectile from a mob source qualifies.
                        BlockPos ground = shotLevel.getHeightmapPos(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                                sp.blockPosition());
                        // The knockback applies at 3 or more blocks above the heightmap position.
                        // For example, a player at y 71 over a heightmap position of y 67 is 4 up
                        // and gets pushed along the projectile's normalized horizontal direction
                        // at 0.75, with a 0.1 lift.
                        if (sp.getY() - ground.getY() >= 3.0) {
                            net.minecraft.world.phys.Vec3 v = sniperShot.getDeltaMovement().normalize();
                            sp.push(v.x * 0.75, 0.1, v.z * 0.75);
                            // Setting hurtMarked makes the server send the changed velocity to the
                            // client; without it the push would not reach the player's own
                            // movement.
                            sp.hurtMarked = true;
                        }
                    }
                }

                // grapple: elite zombies briefly pin the player
                if (mob instanceof net.minecraft.world.entity.monster.zombie.Zombie zombie
                        && MobUpgrader.isElite(zombie)
                        && zombie.level().getGameTime() >= GRAPPLE_COOLDOWN.getOrDefault(zombie.getUUID(), 0L)
                        && zombie.getRandom().nextFloat() < 0.35f) {
                    // The zombie's next allowed grapple is set 160 ticks ahead, measured against
                    // the level's game time. The 35% roll happens only after the cooldown has
                    // passed, and a failed roll sets no cooldown, so the zombie may try again on
                    // its next hit.
                    GRAPPLE_COOLDOWN.put(zombie.getUUID(), zombie.level().getGameTime() + 160);
                    ((ServerLevel) player.level()).sendParticles(ParticleTypes.SWEEP_ATTACK,
                            player.getX(), player.getY() + 1, player.getZ(), 2, 0.2, 0.2, 0.2, 0);
                    // Slowness with amplifier 3 and mining fatigue with amplifier 1 each last 20
                    // ticks, which is one second at the normal rate.
                    player.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 20, 3));
                    player.addEffect(new MobEffectInstance(MobEffects.MINING_FATIGUE, 20, 1));
                }
                // special attacks: knock-up slam, venom
                if (mob.entityTags().contains("escalation.colossus")) {
                    // Pushes the player straight away from the colossus in the horizontal plane.
                    // The offset is divided by its length and scaled to 2.2, with 0.9 upward; the
                    // 0.001 floor on the length avoids division by zero when both stand in the
                    // same column. For example, an offset of (3, 4) has length 5 and gives a push
                    // of (1.32, 0.9, 1.76).
                    double dx = player.getX() - mob.getX(), dz = player.getZ() - mob.getZ();
                    double d = Math.max(0.001, Math.sqrt(dx * dx + dz * dz));
                    player.push(dx / d * 2.2, 0.9, dz / d * 2.2); player.hurtMarked = true;
                    player.level().playSound(null, mob.getX(), mob.getY(), mob.getZ(),
                            SoundEvents.IRON_GOLEM_ATTACK, SoundSource.HOSTILE, 1.5f, 0.5f);
                }
                // Any mob tagged venomous adds Poison with amplifier 0 for 80 ticks on each hit
                // that lands.
                if (mob.entityTags().contains("escalation.venomous"))
                    player.addEffect(new MobEffectInstance(MobEffects.POISON, 80, 0));
                // drowned trident hit: pulls the player toward the thrower
                if (event.getSource().getDirectEntity() instanceof net.minecraft.world.entity.projectile.arrow.ThrownTrident
                        && mob instanceof net.minecraft.world.entity.monster.zombie.Drowned) {
                    // Uses the same normalization as the slam, but the offset points from the
                    // player to the drowned, so the 0.7 push drags the player toward the thrower.
                    double dx = mob.getX() - player.getX(), dz = mob.getZ() - player.getZ();
                    double d = Math.max(0.001, Math.sqrt(dx * dx + dz * dz));
                    player.push(dx / d * 0.7, 0.1, dz / d * 0.7); player.hurtMarked = true;
                }
            } else {
                // This branch runs for any source whose causing entity is not a Mob. A null
                // causing entity falls back to the direct entity, and if both are null nothing is
                // recorded.
                Entity attacker = event.getSource().getEntity() != null ? event.getSource().getEntity() : event.getSource().getDirectEntity();
                if (attacker != null)
                    net.belnenor.director.DirectorRuntime.noteOperationDamage(attacker, player, event.getInflictedDamage());
            }
        }
    }

    /**
     * Only NATURAL spawns can be vetoed, by the placement rules or by a silent night, and a vetoed
     * spawn returns before any upgrade. Spawn reasons listed in UPGRADEABLE are then upgraded,
     * with the second argument false only for EVENT spawns.
     */
    @SubscribeEvent static void onFinalizeSpawn(net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent event) {
        // natural spawns may be vetoed by placement rules or a silent night
        if (event.getSpawnType() == EntitySpawnReason.NATURAL
                && (net.belnenor.behavior.SpawnPlacement.shouldCancel(event.getEntity())
                || net.belnenor.director.SilentNight.suppressSpawn(event.getEntity()))) {
            event.setSpawnCancelled(true);
            return;
        }
        if (UPGRADEABLE.contains(event.getSpawnType()))
            MobUpgrader.upgrade(event.getEntity(), event.getSpawnType() != EntitySpawnReason.EVENT);
    }

    /** Reattach runtime state as entities join a server level, most of it one tick later. */
    @SubscribeEvent static void onEntityLoaded(net.neoforged.neoforge.event.entity.EntityJoinLevelEvent event) {
        // Anomaly state is restored immediately for any entity read from disk, ahead of the
        // deferred steps below.
        if (event.loadedFromDisk() && !event.getLevel().isClientSide())
            net.belnenor.director.Anomalies.restore(event.getEntity());
        // every joining mob is handed to the strategic layer once it has fully joined
        if (!event.getLevel().isClientSide() && event.getEntity() instanceof Mob strategicMob
                && event.getLevel() instanceof ServerLevel strategicLevel)
            nextServerTick(strategicLevel.getServer(), () -> {
                // By the time the task runs, the mob may have been removed or moved to another
                // level; either case skips the strategic hand-off.
                if (!strategicMob.isRemoved() && strategicMob.level() == strategicLevel)
                    StrategicHooks.onEntityLoaded(strategicMob);
            });
        // freshly spawned runners restore their rumor state next tick
        if (!event.loadedFromDisk() && !event.getLevel().isClientSide() && event.getEntity() instanceof Mob joined
                && joined.entityTags().contains("escalation.runner") && event.getLevel() instanceof ServerLevel joinedLevel)
            nextServerTick(joinedLevel.getServer(), () -> {
                // Only freshly spawned mobs with the runner tag take this path. Runners loaded
                // from disk go through the managed-mob branch below, which also calls
                // Rumors.restore if they qualify for that branch.
                if (!joined.isRemoved() && joined.level() == joinedLevel) Rumors.restore(joined);
            });
        // managed mobs loaded from disk rebuild their goals and runtime state next tick
        if (event.loadedFromDisk() && !event.getLevel().isClientSide() && event.getEntity() instanceof Mob mob
                && (net.belnenor.upgrade.MobUpgrader.eligible(mob)
                || net.belnenor.combat.CavalryGoal.isMount(mob))
                && event.getLevel() instanceof ServerLevel level) {
            // Disk-loaded mobs that the upgrader considers eligible, or that are cavalry mounts,
            // rebuild their goals one task later, after the same removed-or-moved check.
            nextServerTick(level.getServer(), () -> {
                if (mob.isRemoved() || mob.level() != level) return;
                // Migration runs ahead of every branch below, so it applies to mounts, titans and
                // ordinary mobs alike.
                net.belnenor.upgrade.MobUpgrader.migrateLegacyClassification(mob);
                if (mob instanceof net.minecraft.world.entity.PathfinderMob mount
                        && net.belnenor.combat.CavalryGoal.isMount(mob)) {
                    // A mount that is a PathfinderMob only gets its cavalry goal back and then
                    // returns; the titan, rumor and watcher steps do not apply to it.
                    net.belnenor.combat.CavalryGoal.install(mount);
                    return;
                }
                // titans other than the dedicated colossus type rebuild their colossus goals
                if (net.belnenor.behavior.TitanState.isTitan(mob)) {
                    // Titans whose registry id is not escalation:colossus get their colossus goals
                    // rebuilt by the upgrader; the dedicated type is skipped. Every titan then
                    // restores nemesis targeting and its council manifest, and returns before the
                    // rumor check.
                    Identifier typeId = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType());
                    if (!typeId.equals(Identifier.fromNamespaceAndPath("escalation", "colossus")))
                        net.belnenor.upgrade.MobUpgrader.restoreColossusGoals(mob);
                    net.belnenor.packs.Nemesis.restoreTargeting(mob);
                    net.belnenor.war.WarCouncil.restoreManifest(mob);
                    return;
                }
                // a mob without a live rumor lesson, or a watcher that can't be restored, is an orphan
                if (!net.belnenor.learning.Rumors.hasLiveLesson(mob)) {
                    mob.discard(); return;
                }
                // For pathfinding mobs the watcher restore also acts as a gate: a false result
                // discards the mob and ends the task, so the later restores never run for it.
                if (mob instanceof net.minecraft.world.entity.PathfinderMob pathfinder) {
                    if (!net.belnenor.behavior.WatcherGoal.restore(pathfinder)) { mob.discard(); return; }
                }
                // Behaviours are reinstalled only if an earlier install was recorded, using the
                // mob's current threat level and elite status.
                if (net.belnenor.behavior.BehaviorInstaller.wasInstalled(mob))
                    net.belnenor.behavior.BehaviorInstaller.restore(mob, net.belnenor.threat.ThreatManager.threatLevelFor(mob),
                            net.belnenor.upgrade.MobUpgrader.isElite(mob));
                if (mob instanceof net.minecraft.world.entity.PathfinderMob raider)
                    net.belnenor.behavior.ChestRaidGoal.restore(raider);
                // Every mob that survives the gates runs the remaining restores in a fixed order:
                // squad, nemesis targeting, council manifest, intel, then rumor state.
                SquadManager.restore(mob); net.belnenor.packs.Nemesis.restoreTargeting(mob);
                net.belnenor.war.WarCouncil.restoreManifest(mob); IntelWar.restore(mob);
                net.belnenor.learning.Rumors.restore(mob);
            });
        }
    }

    /** Detach or release squad state as mobs leave a server level. */
    @SubscribeEvent static void onEntityLeft(EntityLeaveLevelEvent event) {
        // Only server-side mobs are handled. A discard or a dimension change detaches the mob from
        // its squad. Any other reason, including death, unloading with its chunk or a null reason,
        // only releases the runtime object.
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof Mob mob)) return;
        Entity.RemovalReason reason = mob.getRemovalReason();
        if (reason == Entity.RemovalReason.DISCARDED || reason == Entity.RemovalReason.CHANGED_DIMENSION)
            SquadManager.detach(mob);
        else SquadManager.releaseRuntimeObject(mob);
    }

    /**
     * Runs for every entity on both sides after each tick, so each block checks for a server-side
     * Monster on its own. A staggered or sleeping colossus returns out of the whole method, which
     * also skips the nemesis residue and field-dressing blocks for that entity on that tick.
     */
    @SubscribeEvent static void onEntityTick(EntityTickEvent.Post event) {
        // Aquatic and adaptive enhancement ticks run for every server-side monster, tagged or not.
        if (event.getEntity() instanceof Monster swimmer && !swimmer.level().isClientSide()) {
            Aquatics.tick(swimmer); AdaptiveEnhancements.tick(swimmer);
        }
        // volatile: fizz warning
        if (event.getEntity() instanceof Monster vol && !vol.level().isClientSide() && vol.tickCount % 15 == 0
                && vol.entityTags().contains("escalation.volatile"))
            ((ServerLevel) vol.level()).sendParticles(ParticleTypes.SMOKE, vol.getX(), vol.getY() + 1.4, vol.getZ(), 2, 0.15, 0.3, 0.15, 0.01);

        // === Colossus heartbeat ===
        if (event.getEntity() instanceof Monster col && !col.level().isClientSide()
                && col.entityTags().contains("escalation.colossus")) {
            // Applies to any server-side Monster carrying the colossus tag. Stagger, recovery and
            // core timers advance first, so every later check in this tick sees their updated
            // state.
            ServerLevel level = (ServerLevel) col.level();
            TitanState.tickStagger(col);
            TitanState.tickRecover(col);
            // While the core is exposed, embers rise at 55% of body height on every third tick.
            if (TitanState.isCoreExposed(col) && col.tickCount % 3 == 0)
                Fx.embers(level, col.getX(), col.getY() + col.getBbHeight() * 0.55, col.getZ(), 4, 0.5);
            // Plating is granted when tickCore reports true; the tag check keeps the sound from
            // repeating while the tag is present.
            if (TitanState.tickCore(col) && !col.entityTags().contains("escalation.plated")) {
                col.addTag("escalation.plated");
                level.playSound(null, col.getX(), col.getY(), col.getZ(),
                        SoundEvents.WITHER_BREAK_BLOCK, SoundSource.HOSTILE, 2.0f, 1.1f);
            }
            // arm loss
            if (!col.entityTags().contains("escalation.arm_lost") && col.getHealth() < col.getMaxHealth() * 0.6f) {
                // Arm loss is one-way. The tag is added once health drops below 60% and is not
                // removed in this class, so healing back above the threshold does not replay it.
                // For example, at 300 max health it triggers below 180.
                col.addTag("escalation.arm_lost");
                if (col instanceof net.belnenor.behavior.TitanAnimated anim) anim.playTitanAnim("arm_limp");
                level.playSound(null, col.getX(), col.getY(), col.getZ(),
                        SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE, 3.5f, 0.2f);
            }
            // storm heal
            if (level.isThundering() && col.tickCount % 300 == 0 && col.getRandom().nextFloat() < 0.5f) {
                // During thunder, every 300 ticks a 50% roll summons a visual-only bolt on the
                // colossus and heals it by 12. If create returns null, both the heal and the
                // effects are skipped.
                LightningBolt bolt = EntityTypes.LIGHTNING_BOLT.create(level, EntitySpawnReason.EVENT);
                if (bolt != null) {
                    bolt.setVisualOnly(true);
                    bolt.snapTo(col.getX(), col.getY(), col.getZ());
                    level.addFreshEntity(bolt);
                    col.heal(12f);
                    Fx.embers(level, col.getX(), col.getY() + col.getBbHeight() * 0.6, col.getZ(), 30, 1.5);
                }
            }
            // stagger: frozen in a crouch
            if (TitanState.isStaggered(col)) {
                // While staggered, it is held crouched with navigation stopped and horizontal
                // velocity zeroed every tick. Only vertical motion is kept, so it can still fall.
                // The return skips all later behaviour for the tick.
                col.setPose(net.minecraft.world.entity.Pose.CROUCHING);
                col.getNavigation().stop();
                col.setDeltaMovement(0, col.getDeltaMovement().y, 0);
                if (col.tickCount % 8 == 0)
                    level.sendParticles(ParticleTypes.CRIT, col.getX(), col.getEyeY(), col.getZ(), 4, 0.8, 0.8, 0.8, 0.05);
                return;
            }
            // Leaving the crouch waits for the next tick count divisible by 20, so the pose can
            // last up to 19 ticks after the stagger ends.
            if (col.getPose() == net.minecraft.world.entity.Pose.CROUCHING && col.tickCount % 20 == 0)
                col.setPose(net.minecraft.world.entity.Pose.STANDING);
            // sleeping ancient: inert until an eligible player comes within 10 blocks
            if (TitanState.isSleeping(col)) {
                // A sleeping colossus groans every 60 ticks and does nothing else until an
                // eligible player comes within 10 blocks; it then wakes and targets that player.
                // Until that happens, the return skips every later step, including the aura and
                // the leash.
                col.getNavigation().stop();
                if (col.tickCount % 60 == 0)
                    level.playSound(null, col.getX(), col.getY(), col.getZ(),
                            SoundEvents.ZOMBIE_AMBIENT, SoundSource.HOSTILE, 2.0f, 0.2f);
                ServerPlayer near = ThreatManager.nearestEligiblePlayer(col, 10);
                if (near != null) { TitanState.wake(col); col.setTarget(near); }
                return;
            }
            // stage transitions: plating shatters; enrage roars and gains speed
            if (col.entityTags().contains("escalation.plated") && TitanState.stage(col) >= 2) {
                // Reaching stage 2 strips the plating, with a louder break sound and an explosion
                // burst at mid-height. A stagger in onTitanDamagePre also removes the tag, but
                // without these effects.
                col.removeTag("escalation.plated");
                level.playSound(null, col.getX(), col.getY(), col.getZ(),
                        SoundEvents.WITHER_BREAK_BLOCK, SoundSource.HOSTILE, 3.0f, 0.5f);
                level.sendParticles(ParticleTypes.EXPLOSION, col.getX(), col.getY() + col.getBbHeight() / 2,
                        col.getZ(), 6, 1.2, 2.0, 1.2, 0);
            }
            // Each enrage tag is added once, when stage(col) reaches its threshold of 3 or 4, and
            // is not cleared in this class, so the roar and the speed bonus happen one time per
            // entity.
            if (!col.entityTags().contains("escalation.enrage1") && TitanState.stage(col) >= 3) {
                col.addTag("escalation.enrage1");
                level.playSound(null, col.getX(), col.getY(), col.getZ(),
                        SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE, 4.0f, 0.3f);
            }
            if (!col.entityTags().contains("escalation.enrage2") && TitanState.stage(col) >= 4) {
                col.addTag("escalation.enrage2");
                AttributeInstance spd = col.getAttribute(Attributes.MOVEMENT_SPEED);
                // Stage 4 adds a 20% multiplier on base speed for any titan that is not a
                // ColossusEntity. With ADD_MULTIPLIED_BASE, a base speed of 0.25 gains 0.05 before
                // other modifiers.
                if (spd != null && !(col instanceof net.belnenor.entity.ColossusEntity))
                    spd.addTransientModifier(new AttributeModifier(
                            Identifier.fromNamespaceAndPath("escalation", "enrage_speed"),
                            0.20, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
                level.playSound(null, col.getX(), col.getY(), col.getZ(),
                        SoundEvents.ENDER_DRAGON_GROWL, SoundSource.HOSTILE, 4.0f, 0.25f);
            }
            // Once enrage1 is set, embers spread across a third of its width every sixth tick
            // until the entity dies.
            if (col.entityTags().contains("escalation.enrage1") && col.tickCount % 6 == 0)
                Fx.embers(level, col.getX(), col.getY() + col.getBbHeight() * 0.55, col.getZ(),
                        3, col.getBbWidth() * 0.35);
            // leash: beyond 34 blocks of its quarry, it speeds up to close the gap
            net.minecraft.world.entity.LivingEntity titanTarget = col.getTarget();
            // The leash modifier uses a fixed id and is reconciled every tick. It is added once
            // when the target is more than 34 blocks away (a squared distance above 1156), and
            // removed as soon as the target is closer or gone. At +40% of base, a base speed of
            // 0.25 gains 0.10.
            AttributeInstance leashAttr = col.getAttribute(Attributes.MOVEMENT_SPEED);
            Identifier leashId = Identifier.fromNamespaceAndPath("escalation", "titan_leash");
            if (leashAttr != null) {
                boolean far = titanTarget != null && col.distanceToSqr(titanTarget) > 34 * 34;
                boolean has = leashAttr.getModifier(leashId) != null;
                if (far && !has)
                    leashAttr.addTransientModifier(new AttributeModifier(leashId, 0.40,
                            AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
                else if (!far && has) leashAttr.removeModifier(leashId);
            }
            // collateral: walking through a dense trunk clears it (logs/leaves only)
            if (WorldRules.canGrief(level, col) && col.horizontalCollision && col.tickCount % 4 == 0) {
                // Every fourth tick, when griefing is allowed and it has bumped into something
                // horizontally, it scans a 3 by 3 area centred on the block it faces. The scan
                // runs from its feet up to its bounding-box height truncated to whole blocks.
                BlockPos front = col.blockPosition().relative(col.getDirection());
                int smashed = 0;
                for (BlockPos b : BlockPos.betweenClosed(front.offset(-1, 0, -1),
                        front.offset(1, (int) col.getBbHeight(), 1))) {
                    // At most six logs or leaves are broken per pass. Each one must pass
                    // canDestroy and drops as items, and 512 is passed to destroyBlock as its
                    // recursion-limit argument.
                    if (smashed >= 6) break;
                    BlockState bs = level.getBlockState(b);
                    if ((bs.is(BlockTags.LOGS) || bs.is(BlockTags.LEAVES))
                            && WorldRules.canDestroy(level, b, col)) {
                        level.destroyBlock(b, true, col, 512);
                        smashed++;
                    }
                }
                if (smashed > 0)
                    level.playSound(null, front, SoundEvents.WITHER_BREAK_BLOCK, SoundSource.HOSTILE, 1.5f, 0.7f);
            }
            // command aura: nearby allies gain speed and resistance
            if (col.tickCount % 60 == 0)
                for (Monster ally : level.getEntitiesOfClass(Monster.class,
                        col.getBoundingBox().inflate(24), m -> m != col)) {
                    ally.addEffect(new MobEffectInstance(MobEffects.SPEED, 100, 0));
                    ally.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 100, 0));
                }
            // broodmother: web entombment + spiderling calls below 60% health
            if (col.entityTags().contains("escalation.broodmother") && titanTarget != null) {
                // Every 400 ticks, a cobweb is placed in the target's own block, but only when
                // that block is air and canDestroy allows the colossus there.
                if (col.tickCount % 400 == 0) {
                    BlockPos web = titanTarget.blockPosition();
                    if (WorldRules.canDestroy(level, web, col)
                            && level.getBlockState(web).isAir())
                        level.setBlockAndUpdate(web, Blocks.COBWEB.defaultBlockState());
                }
                // When the tick count is 250 modulo 500 and health is below 60%, two cave spiders
                // spawn at its position as reinforcements aimed at its target. A spawn that
                // returns null is skipped.
                if (col.tickCount % 500 == 250 && col.getHealth() < col.getMaxHealth() * 0.6f)
                    for (int i = 0; i < 2; i++) {
                        net.minecraft.world.entity.monster.spider.CaveSpider ling =
                                net.minecraft.world.entity.EntityTypes.CAVE_SPIDER.spawn(level, col.blockPosition(), EntitySpawnReason.REINFORCEMENT);
                        if (ling != null && titanTarget instanceof net.minecraft.world.entity.LivingEntity lt2) ling.setTarget(lt2);
                    }
            }
            // leviathan: thrown-spear barrage while in water
            if (col.entityTags().contains("escalation.leviathan") && titanTarget != null
                    && col.tickCount % 300 == 0 && col.isInWater())
                for (int i = -1; i <= 1; i++) {
                    // In water, every 300 ticks three tridents are fired with aim offsets of -2, 0
                    // and +2 blocks on the x axis and 3 extra blocks of height, at speed 1.6 and
                    // inaccuracy 4. The separate check below plays one throw sound under the same
                    // condition.
                    net.minecraft.world.entity.projectile.arrow.ThrownTrident sp =
                            new net.minecraft.world.entity.projectile.arrow.ThrownTrident(level, col,
                                    new net.minecraft.world.item.ItemStack(Items.TRIDENT));
                    double dx = titanTarget.getX() - col.getX(), dy = titanTarget.getEyeY() - col.getEyeY(), dz = titanTarget.getZ() - col.getZ();
                    sp.shoot(dx + i * 2, dy + 3, dz, 1.6f, 4f);
                    level.addFreshEntity(sp);
                }
            if (col.entityTags().contains("escalation.leviathan") && titanTarget != null
                    && col.tickCount % 300 == 0 && col.isInWater())
                level.playSound(null, col.getX(), col.getY(), col.getZ(),
                        SoundEvents.TRIDENT_HIT, SoundSource.HOSTILE, 2.0f, 0.6f);
            // frustrated: it abandons the chase and walks toward the player's respawn point
            if (titanTarget instanceof ServerPlayer sp2 && col.tickCount % 100 == 0 && TitanState.isFrustrated(col)) {
                // Checked every 100 ticks when the target is a player. The respawn point must be
                // in this colossus's dimension and more than 12 blocks away (squared 144); only
                // then does it walk there at speed 1.1, warn the player and clear its frustration.
                // A nearby home or one in another dimension leaves frustration set.
                ServerPlayer.RespawnConfig cfg = sp2.getRespawnConfig();
                if (cfg != null && cfg.respawnData().globalPos().dimension() == level.dimension()) {
                    BlockPos home = cfg.respawnData().globalPos().pos();
                    if (col.blockPosition().distSqr(home) > 12 * 12) {
                        col.getNavigation().moveTo(home.getX(), home.getY(), home.getZ(), 1.1);
                        sp2.sendSystemMessage(net.minecraft.network.chat.Component.literal(
                                "\u00A74It has lost interest in the chase. It is walking toward your home."));
                        TitanState.clearFrustration(col);
                    }
                }
            }
            // ambient: footsteps, glowing eyes, roars
            boolean moving = col.getDeltaMovement().horizontalDistanceSqr() > 0.004;
            // The colossus counts as moving when its squared horizontal speed exceeds 0.004, about
            // 0.063 blocks per tick. While moving, footsteps, a shockwave and a gust play every 16
            // ticks.
            if (moving && col.tickCount % 16 == 0) {
                level.playSound(null, col.getX(), col.getY(), col.getZ(),
                        SoundEvents.RAVAGER_STEP, SoundSource.HOSTILE, 2.5f, 0.35f);
                level.playSound(null, col.getX(), col.getY(), col.getZ(),
                        SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 0.7f, 0.4f);
                Fx.shockwave(level, col.getX(), col.getY(), col.getZ(), 3.0);
                level.sendParticles(ParticleTypes.GUST, col.getX(), col.getY() + 0.2, col.getZ(),
                        1, 0, 0, 0, 0);
            }
            if (col.tickCount % 12 == 0) {
                double y = col.getEyeY();
                net.minecraft.world.phys.Vec3 look = col.getViewVector(1.0f);
                // For the eye glow, a horizontal vector perpendicular to the look direction,
                // scaled to 18% of body width, splits a point one block ahead of the centre into
                // two, one per eye. Both points are refreshed every 12 ticks.
                net.minecraft.world.phys.Vec3 side = new net.minecraft.world.phys.Vec3(-look.z, 0, look.x)
                        .normalize().scale(col.getBbWidth() * 0.18);
                var eye = new net.minecraft.core.particles.DustParticleOptions(0xFF1A00, 2.5f);
                level.sendParticles(eye, col.getX() + look.x + side.x, y, col.getZ() + look.z + side.z, 1, 0, 0, 0, 0);
                level.sendParticles(eye, col.getX() + look.x - side.x, y, col.getZ() + look.z - side.z, 1, 0, 0, 0, 0);
                level.sendParticles(ParticleTypes.ASH, col.getX(), col.getY() + col.getBbHeight() * 0.6,
                        col.getZ(), 4, col.getBbWidth() * 0.4, col.getBbHeight() * 0.35, col.getBbWidth() * 0.4, 0.01);
            }
            if (col.tickCount % 140 == 0) {
                // The roar cycles through three sounds by how many 140-tick periods have passed.
                // Tick 140 gives 1, the growl; 280 gives 2, the ravager roar; 420 gives 0, the
                // zombie groan.
                var roar = switch ((col.tickCount / 140) % 3) {
                    case 0 -> SoundEvents.ZOMBIE_AMBIENT;
                    case 1 -> SoundEvents.ENDER_DRAGON_GROWL;
                    default -> SoundEvents.RAVAGER_ROAR;
                };
                level.playSound(null, col.getX(), col.getY(), col.getZ(), roar, SoundSource.HOSTILE, 2.8f, 0.3f);
            }
        }
        // nemesis residue
        if (event.getEntity() instanceof Monster nem && !nem.level().isClientSide()
                && (nem.tickCount + nem.getId()) % 25 == 0 && net.belnenor.packs.Nemesis.is(nem))
            ((ServerLevel) nem.level()).sendParticles(new net.minecraft.core.particles.DustParticleOptions(0xB00000, 1.1f),
                    nem.getX(), nem.getY() + nem.getBbHeight() * 0.6, nem.getZ(), 2, 0.35, 0.5, 0.35, 0);
        // field-dressing: out-of-combat regeneration, scaled by threat
        if (event.getEntity() instanceof Monster monster && !monster.level().isClientSide()
                && (monster.tickCount + monster.getId()) % 80 == 0
                && monster.getHealth() < monster.getMaxHealth() && monster.hurtTime == 0
                && monster.getTarget() == null) {
            // Adding the entity id to tickCount staggers these checks, so monsters of the same age
            // do not all run on the same tick. Healing needs threat 30 or more and the mobRegen
            // option. At threat 30 it restores 1.1 health per 80 ticks; at threat 100 it restores
            // 2.5.
            double tl = ThreatManager.threatLevelFor(monster);
            if (tl >= 30 && EscalationConfig.mobRegen.getAsBoolean())
                monster.heal((float) (0.5 + tl / 50.0));
        }
    }

    // mob shield block: a mob may block a direct hit from its attacker
    @SubscribeEvent static void onMobShieldBlock(net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent e) {
        // Only direct hits count: the direct entity must be living and must be the same entity as
        // the source. This leaves out projectiles and other indirect damage. A successful
        // CombatShields.tryBlock cancels the incoming damage entirely.
        if (!(e.getEntity() instanceof Mob mob) || mob.level().isClientSide()) return;
        if (!(e.getSource().getDirectEntity() instanceof net.minecraft.world.entity.LivingEntity attacker)) return;
        if (attacker == e.getSource().getEntity() && net.belnenor.combat.CombatShields.tryBlock(mob, attacker))
            e.setCanceled(true);
    }

    // cold war: at threat 30+, monsters don't hurt each other
    @SubscribeEvent static void onIncomingDamage(net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent e) {
        // This is a second LivingIncomingDamageEvent handler. When the victim's threat level is 30
        // or more, damage whose source entity is a monster is cancelled, whatever the direct
        // cause.
        if (e.getEntity() instanceof Monster victim
                && e.getSource().getEntity() instanceof Monster
                && !victim.level().isClientSide() && ThreatManager.threatLevelFor(victim) >= 30)
            e.setCanceled(true);
    }
    /**
     * Target changes pass through here before they apply. At threat 45 or more, a monster choosing
     * another monster is cancelled and the method returns, so the squad and encounter hooks never
     * see that target.
     */
    @SubscribeEvent static void onChangeTarget(net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent event) {
        if (event.getEntity() instanceof Monster attacker && event.getNewAboutToBeSetTarget() instanceof Monster
                && attacker.level() instanceof ServerLevel && ThreatManager.threatLevelFor(attacker) >= 45) {
            event.setCanceled(true); return;
        }
        // Cleared (null) targets and client-side events stop here. Every other server-side mob
        // target is reported to the squad manager, and player targets also start encounter
        // tracking.
        if (!(event.getEntity() instanceof Mob mob) || event.getNewAboutToBeSetTarget() == null || mob.level().isClientSide()) return;
        SquadManager.onTargetAcquired(mob, event.getNewAboutToBeSetTarget());
        if (event.getNewAboutToBeSetTarget() instanceof Player player2) EncounterTracker.onTargetedPlayer(mob, player2);
    }

    // deadly progression: at high threat, a slice of every hit is armor-piercing
    @SubscribeEvent static void onPlayerDamagePre(LivingDamageEvent.Pre event) {
        // Compares the damage left after reductions with a share of the original amount, and
        // raises it to that share when reductions cut deeper. It never lowers damage, and it
        // applies only to eligible players hit by a monster source.
        if (!(event.getEntity() instanceof ServerPlayer player) || !ThreatManager.isEligiblePlayer(player)) return;
        if (!(event.getSource().getEntity() instanceof Monster)) return;
        double tl = ThreatManager.threatLevel(player);
        if (tl < 40) return;
        // 25% true damage at T40 -> 45% at T100
        float pierce = (float) (0.25 + (tl - 40) / 60.0 * 0.20);
        // At threat 70 the share is 0.25 + 30/60 × 0.20 = 0.35, so a 10-damage hit reduced to 2 by
        // armour is raised to 3.5. There is no clamp here, so threat above 100 keeps raising the
        // share, for example to 0.55 at 130.
        float floor = event.getOriginalDamage() * pierce;
        if (event.getNewDamage() < floor) event.setNewDamage(floor);
    }

    // === Titan hit accounting: plating, headshots, stagger, core, and ranged hate ===
    // Environmental damage (falls, walls, cramming, cacti, berries, drowning, freezing) is ignored.
    @SubscribeEvent static void onTitanDamagePre(net.neoforged.neoforge.event.entity.living.LivingDamageEvent.Pre event) {
        // Applies to server-side titans only, before the damage lands.
        if (!(event.getEntity() instanceof Mob titan) || titan.level().isClientSide()
                || !TitanState.isTitan(titan)) return;
        net.minecraft.world.damagesource.DamageSource src = event.getSource();
        // titans don't hurt each other, and falling blocks don't hurt titans
        if ((src.getEntity() instanceof Mob other && TitanState.isTitan(other))
                || src.getDirectEntity() instanceof net.minecraft.world.entity.item.FallingBlockEntity) {
            // Damage from another titan or from any falling block entity is zeroed. The method
            // returns before the wake call, so such hits neither wake the titan nor build stagger
            // or hate.
            event.setNewDamage(0); return;
        }
        // Listed environmental types are zeroed and return early in the same way, so they also
        // leave the titan asleep and its counters untouched.
        if (src.is(net.minecraft.tags.DamageTypeTags.IS_FALL)
                || src.is(net.minecraft.world.damagesource.DamageTypes.IN_WALL)
                || src.is(net.minecraft.world.damagesource.DamageTypes.CRAMMING)
                || src.is(net.minecraft.world.damagesource.DamageTypes.CACTUS)
                || src.is(net.minecraft.world.damagesource.DamageTypes.SWEET_BERRY_BUSH)
                || src.is(net.minecraft.world.damagesource.DamageTypes.DROWN)
                || src.is(net.minecraft.world.damagesource.DamageTypes.FREEZE)) { event.setNewDamage(0); return; }
        float damage = event.getNewDamage();
        TitanState.wake(titan); // any real hit wakes it
        // Multipliers apply in sequence to the amount left after reductions: plating ×0.45,
        // exposed core ×2.5, then headshot or recovery ×1.5. For example, a 10-damage headshot on
        // an exposed core becomes 25 and then 37.5, while a plated body shot becomes 4.5.
        if (titan.entityTags().contains("escalation.plated")) damage *= 0.45f;
        // headshot or recovering: +50%; exposed core: 2.5x
        boolean headshot = src.getDirectEntity() instanceof net.minecraft.world.entity.projectile.Projectile p
                && p.getY() > titan.getEyeY() - titan.getBbHeight() * 0.2;
        // The headshot flag was set just above for any projectile positioned higher than eye level
        // minus a fifth of body height. For a titan 8 blocks tall with eyes 7 blocks above its
        // feet, that line sits 5.4 above its feet.
        boolean recovering = TitanState.isRecovering(titan);
        if (TitanState.isCoreExposed(titan)) {
            damage *= 2.5f;
            ((ServerLevel) titan.level()).sendParticles(ParticleTypes.CRIT,
                    titan.getX(), titan.getY() + titan.getBbHeight() * 0.55, titan.getZ(), 20, 0.6, 0.6, 0.6, 0.3);
        }
        if (headshot || recovering) {
            damage *= 1.5f;
            // Stagger builds from the already multiplied amount, and only on headshots or while
            // recovering. When accumulateStagger reports true, the core is exposed for 140 ticks
            // and the plating tag is dropped.
            if (TitanState.accumulateStagger(titan, damage)) {
                TitanState.exposeCore(titan, 140);
                titan.removeTag("escalation.plated"); // stagger shatters the plating too
                titan.level().playSound(null, titan.getX(), titan.getY(), titan.getZ(),
                        SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE, 3.0f, 0.25f);
                ((ServerLevel) titan.level()).sendParticles(ParticleTypes.CRIT,
                        titan.getX(), titan.getEyeY(), titan.getZ(), 30, 1, 1, 1, 0.3);
            }
        }
        // ranged damage builds hate: past 25, the titan is forced into a charge
        if (src.getDirectEntity() instanceof net.minecraft.world.entity.projectile.Projectile
                && TitanState.addRangedHate(titan, damage) > 25f) {
            // Ranged hate adds the final multiplied damage of every projectile hit. Once the
            // running total passes 25, it resets and the titan's UUID joins
            // TitanChargeGoal.FORCED.
            TitanState.clearRangedHate(titan);
            net.belnenor.behavior.TitanChargeGoal.FORCED.add(titan.getUUID());
        }
        // The adjusted amount replaces the event's damage; the zeroing branches returned before
        // reaching this point.
        event.setNewDamage(damage);
    }

    // === Spike Brute retaliation: thorns the player who strikes it ===
    @SubscribeEvent static void onSpikedRetaliation(net.neoforged.neoforge.event.entity.living.LivingDamageEvent.Post event) {
        // Thorns answer only a hit whose direct entity is an eligible player, so arrows and other
        // projectiles are not punished. The player takes 2 thorns damage attributed to the spiked
        // mob.
        if (event.getEntity() instanceof Mob spiked && spiked.entityTags().contains("escalation.spiked")
                && event.getSource().getDirectEntity() instanceof Player attacker
                && net.belnenor.threat.ThreatManager.isEligiblePlayer(attacker)
                && !attacker.level().isClientSide()) {
            attacker.hurtServer((ServerLevel) attacker.level(),
                    attacker.damageSources().thorns(spiked), 2.0f);
        }
        // Separately from the thorns, any server-side mob hurt by a responsible player is revealed
        // to that player's trap memory. The clone tracer hears only about attacks where the player
        // is the source entity itself, flagged as ranged when a projectile delivered the hit.
        ServerPlayer aggressor = responsiblePlayer(event.getSource());
        // a mob hurt by a player is revealed to that player's trap memory
        if (event.getEntity() instanceof Mob masked && !masked.level().isClientSide() && aggressor != null) {
            net.belnenor.learning.TrapMemory.reveal(masked, aggressor);
            if (event.getSource().getEntity() == aggressor)
                net.belnenor.simulacrum.CloneTracer.noteAttack(aggressor, event.getSource().getDirectEntity() instanceof net.minecraft.world.entity.projectile.Projectile);
        }
    }

    // === Volatile death: small counter-damage blast ===
    @SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.LOWEST)
    static void onVolatileDeath(LivingDeathEvent event) {
        // Runs at LOWEST priority and skips cancelled deaths, so a creeper saved by the
        // HIGHEST-priority bluff handler does not explode here. The 1.6-strength blast uses
        // ExplosionInteraction.NONE, so it hurts entities without breaking blocks.
        if (event.getEntity() instanceof Mob mob
                && mob.entityTags().contains("escalation.volatile")
                && !mob.level().isClientSide() && !event.isCanceled())
            mob.level().explode(mob, mob.getX(), mob.getY() + 0.5, mob.getZ(),
                    1.6f, net.minecraft.world.level.Level.ExplosionInteraction.NONE);
    }

    // === Bluff creeper: 20% it won't die ===
    @SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.HIGHEST)
    static void onCreeperBluff(LivingDeathEvent event) {
        // Qualifies only server-side creepers that are not ignited, have not bluffed before, were
        // killed by an eligible player, and stand at threat 40 or more.
        if (!(event.getEntity() instanceof net.minecraft.world.entity.monster.Creeper creeper)
                || creeper.level().isClientSide() || creeper.isIgnited()
                || creeper.entityTags().contains("escalation.bluffed")) return;
        if (!(event.getSource().getEntity() instanceof Player attacker)
                || !net.belnenor.threat.ThreatManager.isEligiblePlayer(attacker)) return;
        if (net.belnenor.threat.ThreatManager.threatLevelFor(creeper) < 40) return;
        // On a 20% roll, the death is cancelled, the creeper is left at 2 health, tagged so it
        // cannot bluff again, and ignited.
        if (creeper.getRandom().nextFloat() < 0.20f) {
            event.setCanceled(true);
            creeper.addTag("escalation.bluffed"); // once only
            creeper.setHealth(2.0f);
            ((ServerLevel) creeper.level()).sendParticles(ParticleTypes.LARGE_SMOKE,
                    creeper.getX(), creeper.getY() + 0.5, creeper.getZ(), 8, 0.3, 0.3, 0.3, 0.02);
            creeper.ignite(); // it kamikazes anyway
        }
    }

    // === Titan death execution ===
    @SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.LOWEST)
    static void onTitanDeath(LivingDeathEvent event) {
        // LOWEST priority together with the cancellation check means a death vetoed by an earlier
        // handler produces no effects and no rewards.
        if (!(event.getEntity() instanceof Mob titan) || titan.level().isClientSide()
                || event.isCanceled() || !TitanState.isTitan(titan)) return;
        ServerLevel level = (ServerLevel) titan.level();
        // Sixteen soul bursts are stacked evenly from the feet to the top of the bounding box, one
        // every height/16.
        for (int i = 0; i < 16; i++)
            level.sendParticles(ParticleTypes.SOUL, titan.getX(),
                    titan.getY() + i * titan.getBbHeight() / 16, titan.getZ(), 6, 0.6, 0.2, 0.6, 0.04);
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, titan.getX(), titan.getY() + 1, titan.getZ(), 3, 1.5, 1.5, 1.5, 0);
        level.playSound(null, titan.getX(), titan.getY(), titan.getZ(),
                SoundEvents.WITHER_DEATH, SoundSource.HOSTILE, 4.0f, 0.4f);
        level.playSound(null, titan.getX(), titan.getY(), titan.getZ(),
                SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 3.0f, 0.3f);
        // followers lose their orders
        for (Monster follower : level.getEntitiesOfClass(Monster.class,
                titan.getBoundingBox().inflate(40), m -> m != titan)) {
            // Every other monster within 40 blocks of the titan's box loses its target and its
            // last attacker, whether or not it followed the titan.
            follower.setTarget(null);
            follower.setLastHurtByMob(null);
        }
        // Kill rewards go to the player that ThreatManager holds responsible. If there is none,
        // nothing is recorded.
        ServerPlayer slayer = responsiblePlayer(event.getSource());
        if (slayer != null) {
            ProfileData profileData = ProfileData.get(level.getServer());
            ProfileData.Profile profile = profileData.profile(slayer.getUUID());
            profile.titanKills++;
            profileData.markDirty();
            // first ancient earns the heart (+2 hearts, permanent); thereafter only a receipt
            if (profile.titanKills == 1) {
                // Only the slayer's first titan kill, counted after the increment, grants the
                // heart: a permanent ADD_VALUE modifier of 4 max health, which is two hearts. It
                // is skipped if that id is already present. Permanent modifiers are saved with the
                // player, unlike the transient ones used on titans.
                AttributeInstance hp = slayer.getAttribute(Attributes.MAX_HEALTH);
                Identifier heartId = Identifier.fromNamespaceAndPath("escalation", "colossus_heart");
                if (hp != null && hp.getModifier(heartId) == null) {
                    hp.addPermanentModifier(new AttributeModifier(heartId, 4.0, AttributeModifier.Operation.ADD_VALUE));
                    slayer.sendSystemMessage(net.minecraft.network.chat.Component.literal(
                            "\u00A76You consume the Colossus Heart. Your body will never be the same. \u00A7c(+2 hearts, permanent)"));
                }
            } else {
                // Later kills only report the running total from the profile.
                slayer.sendSystemMessage(net.minecraft.network.chat.Component.literal(
                        "\u00A77The colossus falls. (" + profile.titanKills + " slain)"));
            }
        }
    }

    @SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.LOWEST)
    static void onDeath(LivingDeathEvent event) {
        // The strategic layer hears about every server-side death that was not cancelled. The
        // remaining steps split between eligible player deaths and server-side mob deaths.
        if (!event.isCanceled() && !event.getEntity().level().isClientSide())
            StrategicHooks.onLivingDeath(event.getEntity(), event.getSource());
        if (event.getEntity() instanceof ServerPlayer player) {
            if (!ThreatManager.isEligiblePlayer(player)) return;
            ThreatManager.onPlayerDeath(player, event.getSource());
            EncounterTracker.onPlayerDeath(player, event.getSource());
            net.belnenor.director.Tension.noteDeath(player);
            // When a monster kills the player, nemesis promotion and bloodline updates are
            // deferred through DeferredGoalMutation. When the step runs, the victim is looked up
            // again by UUID, and the step is dropped if that player is offline by then.
            if (event.getSource().getEntity() instanceof Mob killer && killer instanceof Monster) {
                MinecraftServer server = player.level().getServer();
                UUID victimId = player.getUUID();
                DeferredGoalMutation.schedule(killer, liveKiller -> {
                    ServerPlayer liveVictim = server.getPlayerList().getPlayer(victimId);
                    if (liveVictim == null) return;
                    net.belnenor.packs.Nemesis.promote(liveKiller, liveVictim);
                    Bloodline.onPlayerKilled(liveKiller, liveVictim);
                });
            }
        } else if (event.getEntity() instanceof Mob mob && !mob.level().isClientSide()) {
            // An animal's death credits its killer, or the direct entity when there is no causing
            // entity, with 0.5 progress toward the BASE_HARMED goal fact.
            if (mob instanceof Animal) {
                Entity attacker = event.getSource().getEntity() != null ? event.getSource().getEntity() : event.getSource().getDirectEntity();
                if (attacker != null) General.noteGoalProgress(attacker, Fact.BASE_HARMED, .5);
            }
            // Every server-side mob death closes its encounter and leaves its squad. Only monsters
            // also feed trap memory, and warlords are additionally reported to the strategic
            // layer.
            EncounterTracker.end(mob, false, event.getSource());
            SquadManager.onMemberRemoved(mob, event.getSource());
            if (mob instanceof Monster) TrapMemory.recordDeath(mob, event.getSource());
            net.belnenor.learning.Rumors.onRunnerDeath(mob);
            // a warlord's death is reported to the strategic layer
            if (mob.entityTags().contains("escalation.warlord"))
                StrategicHooks.onWarlordDefeated(mob, event.getSource());
            net.belnenor.war.WarCouncil.onDeath(mob, event.getSource());
            IntelWar.onProbeDeath(mob, event.getSource()); Bloodline.onDeath(mob, event.getSource());
            ServerPlayer killer = responsiblePlayer(event.getSource());
            // Monster kills with a responsible player add the victim's max health to the killer's
            // ranged or melee total, chosen by whether a projectile delivered the blow. For
            // example, a 20-health zombie shot by an arrow adds 20 to rangedDamage.
            if (killer != null && mob instanceof Monster) {
                ProfileData profileData = ProfileData.get(killer.level().getServer());
                ProfileData.Profile profile = profileData.profile(killer.getUUID());
                if (event.getSource().getDirectEntity() instanceof Projectile) profile.rangedDamage += mob.getMaxHealth();
                else profile.meleeDamage += mob.getMaxHealth();
                profileData.markDirty();
                net.belnenor.threat.RegionHeat.recordKill(killer);
            }
        }
    }

    /**
     * Per-thread flag that is set only while a boosted replacement explosion is being created, so
     * the ExplosionEvent.Start that the replacement raises is recognised and passed through.
     */
    private static final ThreadLocal<Boolean> BOOSTING_BLAST = ThreadLocal.withInitial(() -> Boolean.FALSE);

    // creeper explosions above 100% of their stamped percent are cancelled and replaced by a
    // larger one; the flag keeps the replacement from being boosted again
    @SubscribeEvent static void onExplosionStart(ExplosionEvent.Start event) {
        // Client-side explosions and the replacement blast itself return here. Only explosions
        // whose direct source is a creeper go on.
        if (BOOSTING_BLAST.get() || event.getLevel().isClientSide()) return;
        if (!(event.getExplosion().getDirectSourceEntity() instanceof net.minecraft.world.entity.monster.Creeper creeper)) return;
        // Reads the percentage from the first escalation.blast: tag. A non-numeric suffix leaves
        // the value at 0, and so does having no tag, so neither case changes the explosion.
        int pct = 0;
        for (String tag : creeper.entityTags())
            if (tag.startsWith("escalation.blast:")) {
                try { pct = Integer.parseInt(tag.substring("escalation.blast:".length())); }
                catch (NumberFormatException ignored) {}
                break;
            }
        // Only percentages above 100 replace the blast; at 100 or below, the original explosion
        // runs unchanged.
        if (pct <= 100) return;
        event.setCanceled(true);
        net.minecraft.world.phys.Vec3 center = event.getExplosion().center();
        // The replacement keeps the original centre and scales the radius: a blast of radius 3
        // tagged 150 becomes radius 4.5. It uses ExplosionInteraction.MOB, and the finally block
        // clears the flag even if explode throws.
        float radius = event.getExplosion().radius() * pct / 100f;
        BOOSTING_BLAST.set(true);
        try {
            ((ServerLevel) event.getLevel()).explode(creeper, center.x, center.y, center.z,
                    radius, net.minecraft.world.level.Level.ExplosionInteraction.MOB);
        } finally {
            BOOSTING_BLAST.set(false);
        }
    }

    // phantom decoys: an ArmorStand killed by a monster is reported to the decoy registry
    @SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.LOWEST)
    static void onDecoyBurned(LivingDeathEvent event) {
        // A server-side armour stand killed by a monster is passed to Decoys.onBurn together with
        // its killer. Any other death of an armour stand is ignored.
        if (!(event.getEntity() instanceof net.minecraft.world.entity.decoration.ArmorStand stand)
                || stand.level().isClientSide()) return;
        if (event.getSource().getEntity() instanceof Mob killer && killer instanceof Monster)
            net.belnenor.war.Decoys.onBurn(stand, killer);
    }

    /// Anomaly props can't be interacted with.
    @SubscribeEvent static void onAnomalyPropInteract(
            net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.EntityInteract event) {
        // Interacting with an anomaly prop entity is cancelled with a FAIL result, so the target
        // receives no interaction.
        if (net.belnenor.director.Anomalies.isProp(event.getTarget())) {
            event.setCanceled(true);
            event.setCancellationResult(net.minecraft.world.InteractionResult.FAIL);
        }
    }

    @SubscribeEvent static void onStrategicBlockUse(
            net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.RightClickBlock event) {
        // Only server-side right-clicks that are not already cancelled, made by a player in a
        // ServerLevel, are dispatched here, based on the block at the clicked position.
        if (event.isCanceled() || event.getLevel().isClientSide()
                || !(event.getEntity() instanceof ServerPlayer player)
                || !(event.getLevel() instanceof ServerLevel level)) return;
        BlockPos position = event.getPos().immutable();
        BlockState state = level.getBlockState(position);
        boolean handled = false;
        if (state.is(ContentKeys.block(ContentKeys.WAR_TABLE)))
            handled = StrategicNetwork.openWarTable(player, position);
        else if (state.is(ContentKeys.block(ContentKeys.WARNING_BELL)))
            handled = useWarningBell(player, level, position, event.getItemStack());
        else if (state.is(ContentKeys.block(ContentKeys.REPAIR_SCAFFOLD)))
            handled = useRepairScaffold(player, position, event.getItemStack());
        else if (state.is(ContentKeys.block(ContentKeys.RALLY_BANNER)))
            handled = plantFalseOrders(player, position, event.getItemStack());
        // A handled click is cancelled with SUCCESS_SERVER, so no further block use happens for
        // it. Only openWarTable and plantFalseOrders can return false; the bell and scaffold
        // handlers return true on every path.
        if (handled) {
            event.setCanceled(true);
            event.setCancellationResult(net.minecraft.world.InteractionResult.SUCCESS_SERVER);
        }
    }

    /// The bell briefs on a plain click. Sneaking inside a settlement liberates it, or with war
    /// supplies evacuates it to the coalition's primary stronghold; inside a stronghold it starts
    /// a siege.
    private static boolean useWarningBell(
            ServerPlayer player, ServerLevel level, BlockPos position, ItemStack held) {
        // The bell rings on every use. A plain click briefs the player. Sneaking first looks for a
        // settlement containing the bell and, if there is none, a stronghold.
        level.playSound(null, position, SoundEvents.BELL_BLOCK, SoundSource.BLOCKS, 1.6f, .75f);
        if (!player.isShiftKeyDown()) { StrategicHooks.sendBriefing(player); return true; }
        StrategicData data = StrategicData.get(level.getServer());
        String dimension = level.dimension().identifier().toString();
        SettlementState settlement = SettlementRuntime.containing(data, dimension, position).orElse(null);
        if (settlement != null) {
            if (held.is(ContentKeys.item(ContentKeys.WAR_SUPPLIES))) {
                var coalition = data.coalitionForMember(player.getUUID()).orElse(null);
                var stronghold = coalition == null ? null
                        : coalition.primaryStrongholdId().flatMap(data::stronghold).orElse(null);
                // With war supplies, evacuation targets the anchor of the primary stronghold of
                // the player's coalition. No coalition, no primary id or an unknown stronghold
                // yields a local INVALID_DESTINATION change that reports changed as false, so
                // nothing is consumed.
                var evacuation = stronghold == null
                        ? new SettlementRuntime.Change(SettlementRuntime.Result.INVALID_DESTINATION, Optional.of(settlement), 0, false)
                        : SettlementRuntime.evacuate(level.getServer(), settlement.id(), stronghold.anchor(), player, 4);
                if (evacuation.changed()) consumeStrategicItem(player, held);
                player.sendSystemMessage(Component.translatable("message.escalation.interaction.evacuation",
                        formatStrategicResult(evacuation.result())));
            } else {
                // Without supplies, a sneaking click liberates the settlement instead, and no item
                // is consumed.
                var liberation = SettlementRuntime.liberate(level.getServer(), settlement.id(), player);
                player.sendSystemMessage(Component.translatable("message.escalation.interaction.liberation",
                        formatStrategicResult(liberation.result())));
            }
            return true;
        }
        StrongholdState stronghold = StrongholdRuntime.containing(data, dimension, position).orElse(null);
        // Outside both a settlement and a stronghold, sneaking falls back to the briefing. Inside
        // a stronghold, it asks StrategicHooks to start an objective siege and reports the result.
        if (stronghold == null) { StrategicHooks.sendBriefing(player); return true; }
        ObjectiveSiegeRuntime.Change siege = StrategicHooks.startObjectiveSiege(player, stronghold.id());
        player.sendSystemMessage(Component.translatable("message.escalation.interaction.siege",
                formatStrategicResult(siege.result())));
        return true;
    }

    /// The repair scaffold first restores recorded stronghold damage within 8 blocks, otherwise
    /// repairs the nearest damaged objective within 8 blocks.
    private static boolean useRepairScaffold(ServerPlayer player, BlockPos position, ItemStack held) {
        // War supplies are required for any repair. Without them, the click still counts as
        // handled and only the message is sent.
        if (!held.is(ContentKeys.item(ContentKeys.WAR_SUPPLIES))) {
            player.sendSystemMessage(Component.translatable(
                    "message.escalation.interaction.repair_requires_supplies"));
            return true;
        }
        var server = player.level().getServer();
        StrategicData data = StrategicData.get(server);
        String dimension = player.level().dimension().identifier().toString();
        // The stronghold is found from the clicked block, but the 8-block radius below is measured
        // from the player's own block position (a squared distance of 64 or less).
        var stronghold = StrongholdRuntime.containing(data, dimension, position).orElse(null);
        if (stronghold == null) {
            player.sendSystemMessage(Component.translatable("message.escalation.interaction.nothing_to_repair"));
            return true;
        }
        // Unrestored damage records in this dimension take precedence, and the one nearest the
        // player is restored through the server-level runtime.
        var restorable = stronghold.damageLedger().stream()
                .filter(record -> !record.restored()
                        && record.position().dimension().equals(dimension)
                        && player.blockPosition().distSqr(record.position().blockPos()) <= 64.0)
                .min(Comparator.comparingDouble(record ->
                        player.blockPosition().distSqr(record.position().blockPos())))
                .orElse(null);
        // The two branches produce Change values of different types, so only the changed flag and
        // the result are kept, with the result held as Object and later turned into text.
        Object result;
        boolean changed;
        if (restorable != null) {
            StrongholdRuntime.Change repair =
                    StrongholdRuntime.restoreMutation(server, stronghold.id(), restorable.id(), player);
            changed = repair.changed();
            result = repair.result();
        } else {
            // When no record is restorable, the nearest objective below its max integrity within
            // the same radius is repaired against the data store, with the argument 40.
            var objective = stronghold.objectives().stream()
                    .filter(value -> value.integrity() < value.maxIntegrity()
                            && value.position().dimension().equals(dimension)
                            && player.blockPosition().distSqr(value.position().blockPos()) <= 64.0)
                    .min(Comparator.comparingDouble(value ->
                            player.blockPosition().distSqr(value.position().blockPos())))
                    .orElse(null);
            if (objective == null) {
                player.sendSystemMessage(Component.translatable("message.escalation.interaction.nothing_to_repair"));
                return true;
            }
            StrongholdRuntime.Change repair = StrongholdRuntime.repairObjective(
                    data, stronghold.id(), objective.id(), player, 40);
            changed = repair.changed();
            result = repair.result();
        }
        // Supplies are spent only when the runtime reports a change; an attempt that changes
        // nothing costs nothing.
        if (changed) consumeStrategicItem(player, held);
        player.sendSystemMessage(Component.translatable("message.escalation.interaction.repair",
                formatStrategicResult(result)));
        return true;
    }

    /// False orders must be planted at the target site of the coalition's active operation.
    private static boolean plantFalseOrders(ServerPlayer player, BlockPos position, ItemStack held) {
        // Returns false only when the held item is not false orders. That leaves the click
        // unhandled, so normal block use continues.
        if (!held.is(ContentKeys.item(ContentKeys.FALSE_ORDERS))) return false;
        StrategicData data = StrategicData.get(player.level().getServer());
        var coalition = data.coalitionForMember(player.getUUID()).orElse(null);
        if (coalition == null) {
            player.sendSystemMessage(Component.translatable("message.escalation.interaction.no_false_orders_mission"));
            return true;
        }
        WarOperation operation = CounterwarRuntime.current(data, coalition.id()).orElse(null);
        // Orders are accepted only while the coalition's current operation is a PLANT_FALSE_ORDERS
        // operation in the ACTIVE phase. Otherwise the player gets the same no-mission message as
        // a player with no coalition.
        if (operation == null || operation.type() != WarOperation.Type.PLANT_FALSE_ORDERS
                || operation.phase() != WarOperation.Phase.ACTIVE) {
            player.sendSystemMessage(Component.translatable("message.escalation.interaction.no_false_orders_mission"));
            return true;
        }
        StrategicSite target = operation.target().siteId().flatMap(data::site).orElse(null);
        String dimension = player.level().dimension().identifier().toString();
        // The clicked block must be exactly the target site's position in the same dimension. A
        // missing site also counts as the wrong relay.
        if (target == null || !target.position().dimension().equals(dimension)
                || !target.position().blockPos().equals(position)) {
            player.sendSystemMessage(Component.translatable("message.escalation.interaction.wrong_relay"));
            return true;
        }
        // Progress is credited to the player with the arguments 1.0 and 0L and stamped with the
        // overworld game time. The item is spent only when this reports a change.
        CounterwarRuntime.Change planted = CounterwarRuntime.progress(
                data, operation.id(), player.getUUID(), 1.0,
                0L, player.level().getServer().overworld().getGameTime());
        if (planted.changed()) consumeStrategicItem(player, held);
        player.sendSystemMessage(Component.translatable("message.escalation.interaction.false_orders",
                formatStrategicResult(planted.result())));
        return true;
    }

    private static void consumeStrategicItem(ServerPlayer player, ItemStack held) {
        // Creative-mode players (instabuild) keep the item; every other player loses one from the
        // held stack.
        if (!player.getAbilities().instabuild) held.shrink(1);
    }

    private static String formatStrategicResult(Object result) {
        // Turns an enum-like result into sentence case: INVALID_DESTINATION becomes "Invalid
        // destination". A null result prints as "Null".
        String text = String.valueOf(result).toLowerCase(java.util.Locale.ROOT).replace('_', ' ');
        return text.isEmpty() ? "unknown" : Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    // breaking a strategic block or a legacy black banner is reported once the block is gone
    @SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.LOWEST)
    static void onBlockBreak(net.neoforged.neoforge.event.level.block.BreakBlockEvent event) {
        // LOWEST priority and the cancellation check mean only breaks that survived other handlers
        // are considered, and only those by eligible players in a ServerLevel.
        if (event.isCanceled() || !(event.getPlayer() instanceof ServerPlayer breaker)
                || !ThreatManager.isEligiblePlayer(breaker)
                || !(event.getLevel() instanceof ServerLevel level)) return;
        BlockState previous = event.getState();
        // The broken state is captured now, before it is gone. Only a black banner or a
        // StrategicBlock goes further.
        boolean banner = previous.is(net.minecraft.world.level.block.Blocks.BANNER.pick(net.minecraft.world.item.DyeColor.BLACK));
        boolean strategic = previous.getBlock() instanceof StrategicBlock;
        if (!banner && !strategic) return;
        BlockPos position = event.getPos().immutable();
        nextServerTick(level.getServer(), () -> {
            // On the next tick, if the same block type is still at the position, the break did not
            // happen and nothing is reported. Otherwise the strategic layer is told, and for a
            // black banner the campaign is told as well.
            if (level.getBlockState(position).is(previous.getBlock())) return;
            StrategicHooks.onStrategicBlockBroken(breaker, position, previous);
            if (banner) Campaign.onBannerBroken(level, position, breaker);
        });
    }

    @SubscribeEvent static void onExperienceDrop(
            net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent event) {
        // Experience is rescaled only for mobs killed by an eligible attacking player; other
        // deaths keep the amount the event already carries.
        if (event.getEntity() instanceof Mob mob && event.getAttackingPlayer() != null
                && ThreatManager.isEligiblePlayer(event.getAttackingPlayer()))
            event.setDroppedExperience(DropScaling.scaleExperience(mob, event.getDroppedExperience()));
    }

    @SubscribeEvent static void onDrops(net.neoforged.neoforge.event.entity.living.LivingDropsEvent event) {
        // illusion props never drop loot
        if (net.belnenor.director.Anomalies.isProp(event.getEntity())) {
            // Anomaly props drop nothing, whatever killed them, and the method returns before any
            // bonus drops are added.
            event.getDrops().clear(); return;
        }
        // Bonus drops need the MOB_DROPS game rule to be on and a responsible player; otherwise
        // the drop list is left as it is.
        if (event.getEntity() instanceof Mob mob && mob.level() instanceof ServerLevel level
                && Boolean.TRUE.equals(level.getGameRules().get(GameRules.MOB_DROPS))) {
            ServerPlayer killer = responsiblePlayer(event.getSource());
            if (killer != null) DropScaling.addBonusDrops(mob, event.getDrops());
        }
    }

    private static ServerPlayer responsiblePlayer(net.minecraft.world.damagesource.DamageSource source) {
        // Delegates to ThreatManager, so every handler here uses the same rule for which player is
        // credited with damage or a kill.
        return net.belnenor.threat.ThreatManager.responsiblePlayer(source);
    }

    @SubscribeEvent static void onDifficultyChange(DifficultyChangeEvent event) {
        // With blockPeaceful enabled, a switch to Peaceful is reverted on a later server task:
        // difficulty is forced to Easy and every player is told. The change event that follows
        // carries EASY, so it does not trigger this handler again.
        if (event.getDifficulty() == Difficulty.PEACEFUL && EscalationConfig.blockPeaceful.getAsBoolean()) {
            net.minecraft.server.MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server != null) nextServerTick(server, () -> {
                server.setDifficulty(Difficulty.EASY, true);
                server.getPlayerList().broadcastSystemMessage(net.minecraft.network.chat.Component.literal(
                        "\u00A77[Escalation] The dark does not negotiate. Peaceful is unavailable (set to Easy)."), false);
            });
        }
    }

    @SubscribeEvent static void onRegisterCommands(net.neoforged.neoforge.event.RegisterCommandsEvent event) {
        // Registers the command tree on the dispatcher that the event supplies, then logs one
        // line.
        net.belnenor.command.EscalationCommand.register(event.getDispatcher());
        net.belnenor.Constants.LOG.info("Escalation commands registered (player war commands; operator test commands)");
    }
}
