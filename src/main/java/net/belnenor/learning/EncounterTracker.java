package net.belnenor.learning;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.belnenor.Constants;
import net.belnenor.bloodline.Bloodline;
import net.belnenor.director.DirectorRuntime;
import net.belnenor.squad.SquadManager;
import net.belnenor.threat.ThreatManager;
import net.belnenor.warbrain.Warbrain;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Tracks the engagement sessions of learning bandits and turns their
 * outcomes into reward signals. A mob may be engaged with several players,
 * so sessions keep a victim book by UUID. The victim that took the most
 * damage produces the reward, and each victim's context is fixed at first
 * contact.
 */
public final class EncounterTracker {

    /** Sessions older than this are closed by the sweep. */
    private static final long SESSION_TTL_TICKS = 6000;

    /**
     * Holds the tactic, the bandit key and a fallback context for one mob. Its victim map is a
     * plain HashMap, unlike the session map.
     */
    private static final class Session {
        final String banditKey;
        final String tactic;
        final EncounterContext context;
        final long startedAt;
        final Map<UUID, Victim> victims = new HashMap<>();

        Session(String banditKey, String tactic, EncounterContext context,
                long startedAt) {
            this.banditKey = banditKey;
            this.tactic = tactic;
            this.context = context;
            this.startedAt = startedAt;
        }

        /**
         * Null when no victim was observed. On equal damage, HashMap iteration order decides which
         * victim is primary.
         */
        Map.Entry<UUID, Victim> primaryVictim() {
            return victims.entrySet().stream()
                    .max(Comparator.comparingDouble(e -> e.getValue().damage))
                    .orElse(null);
        }

        private static final class Victim {
            double maxHealth;
            double damage;
            boolean reachedPlayer;
            EncounterContext context;
        }
    }

    /**
     * Keyed by mob UUID, so a mob has at most one open session.
     */
    private static final Map<UUID, Session> SESSIONS = new ConcurrentHashMap<>();

    private EncounterTracker() {
    }

    public static void resetTransient() {
        SESSIONS.clear();
    }

    /** Drops the mob's session without recording it. */
    public static void cancel(Mob mob) {
        SESSIONS.remove(mob.getUUID());
    }

    /** Starts a session for the mob with the chosen tactic. */
    public static void begin(Mob mob, String tactic, EncounterContext context) {
        Identifier key = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType());
        // Replaces any earlier session of this mob, which is then discarded unrecorded. The bandit
        // key is the entity type id, for example "minecraft:zombie".
        SESSIONS.put(mob.getUUID(),
                new Session(key.toString(), tactic, context, mob.level().getGameTime()));
    }

    /** Forwards the hit to the director and, when a session exists, books it. */
    public static void onDamagedPlayer(Mob mob, Player player, float amount) {
        // The director hears about every hit, even when the mob has no session.
        DirectorRuntime.noteOperationDamage(mob, player, amount);
        Session s = SESSIONS.get(mob.getUUID());
        if (s == null) {
            return;
        }
        // The victim is registered here as well, so a hit counts even without an earlier targeting
        // call.
        Session.Victim victim = observeVictim(s, mob, player);
        victim.damage += amount;
        victim.reachedPlayer = true;
        SquadManager.recordMemberDamage(mob, player.getUUID(), amount);
        Bloodline.noteDamage(mob, player.getUUID(), amount);
        Warbrain.reportDamage(player.getUUID(), amount);
    }

    /** Registers the player as a victim of the mob's session; creative and spectator players are ignored. */
    public static void onTargetedPlayer(Mob mob, Player player) {
        if (player.isCreative() || player.isSpectator()) {
            return;
        }
        Session s = SESSIONS.get(mob.getUUID());
        if (s != null) {
            observeVictim(s, mob, player);
        }
    }

    private static Session.Victim observeVictim(Session session, Mob mob, Player player) {
        Session.Victim victim = session.victims.computeIfAbsent(player.getUUID(),
                id -> new Session.Victim());
        // The highest max health seen is kept, so the score's denominator never shrinks during the
        // engagement.
        victim.maxHealth = Math.max(victim.maxHealth, player.getMaxHealth());
        // The context is set only on the first observation of this player and never refreshed.
        if (victim.context == null) {
            victim.context = contextFor(mob, player);
        }
        return victim;
    }

    /** The first contact percept is frozen for the whole engagement. */
    private static EncounterContext contextFor(Mob mob, Player player) {
        // Counts the occupied armor slots. Three or more of the four make the context armored.
        int armorPieces = 0;
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD,
                EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            if (!player.getItemBySlot(slot).isEmpty()) {
                armorPieces++;
            }
        }
        // Surface height of the player's column, ignoring leaves. For example, a grounded player
        // at y 70 over a surface at 66 is ELEVATED, since 4 ≥ 3. Airborne takes precedence over
        // both height tests.
        double surface = mob.level().getHeightmapPos(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, player.blockPosition()).getY();
        EncounterContext.Vertical vertical =
                player.isFallFlying() || !player.onGround() ? EncounterContext.Vertical.AIRBORNE
                        : player.getY() - surface >= 3.0 ? EncounterContext.Vertical.ELEVATED
                        : surface - player.getY() >= 3.0 ? EncounterContext.Vertical.SUBTERRANEAN
                        : EncounterContext.Vertical.GROUND;
        // Terrain comes from the mob's view of the sky and is only OPEN or CAVE here, never BASE.
        // Sprinting or fall-flying counts as highly mobile.
        return new EncounterContext(
                mob.level().canSeeSky(mob.blockPosition())
                        ? EncounterContext.Terrain.OPEN : EncounterContext.Terrain.CAVE,
                mob.level().isBrightOutside(), armorPieces >= 3, vertical,
                player.isSprinting() || player.isFallFlying());
    }

    /**
     * Closes a session by death or evasion. If the source has an entity and
     * its responsible player is not the primary victim, the session is not
     * credited.
     */
    public static void end(Mob mob, boolean survived, DamageSource source) {
        // Removing the session first means it can be closed at most once, whichever path comes
        // first.
        Session s = SESSIONS.remove(mob.getUUID());
        if (s == null) {
            return;
        }
        Map.Entry<UUID, Session.Victim> primary = s.primaryVictim();
        if (primary == null) {
            return;
        }
        // Sources without an entity, such as falls, credit the primary victim. A source with an
        // entity credits it only when the responsible player is that victim.
        if (source.getEntity() != null) {
            ServerPlayer responsible = ThreatManager.responsiblePlayer(source);
            if (responsible == null || !primary.getKey().equals(responsible.getUUID())) {
                return;
            }
        }
        record(mob.level().getServer(), s, primary.getKey(), primary.getValue(),
                false, survived);
    }

    /** Credits only the session of the killing mob itself. */
    public static void onPlayerDeath(ServerPlayer player, DamageSource source) {
        MinecraftServer server = player.level().getServer();
        // Only a Mob as the source entity closes a session here. Other killers leave sessions to
        // end() or the sweep.
        if (!(source.getEntity() instanceof Mob killer)) {
            return;
        }
        // The killer's session is removed even when this player dealt no booked damage, and then
        // nothing is recorded.
        Session s = SESSIONS.remove(killer.getUUID());
        if (s == null) {
            return;
        }
        Session.Victim victim = s.victims.get(player.getUUID());
        if (victim != null && victim.damage > 0) {
            record(server, s, player.getUUID(), victim, true, true);
        }
    }

    /** Times out sessions whose mob vanished without a death message. */
    public static void sweep(MinecraftServer server) {
        long now = server.overworld().getGameTime();
        // Expired sessions are recorded and removed in one pass. Younger ones stay.
        SESSIONS.entrySet().removeIf(e -> {
            Session s = e.getValue();
            // 6000 ticks is the lifetime of an unclosed session.
            if (now - s.startedAt < SESSION_TTL_TICKS) {
                return false;
            }
            Map.Entry<UUID, Session.Victim> primary = s.primaryVictim();
            if (primary != null) {
                // A timed-out session counts as the mob having survived.
                record(server, s, primary.getKey(), primary.getValue(), false, true);
            }
            return true;
        });
    }

    private static void record(MinecraftServer server, Session s, UUID playerId,
                               Session.Victim victim, boolean playerKilled,
                               boolean mobSurvived) {
        // A run escape means the mob survived, the player was not killed, and the mob dealt under
        // half a point of damage.
        if (mobSurvived && !playerKilled && victim.damage < 0.5) {
            ProfileData profiles = ProfileData.get(server);
            profiles.profile(playerId).runEscapes++;
            profiles.markDirty();
        }
        double score = EncounterScore.score(victim.damage, victim.maxHealth,
                playerKilled, mobSurvived, victim.reachedPlayer);
        // The player's performance is the inverse of the mob's score.
        ThreatManager.recordPerformance(server, playerId, 1.0 - score);
        LearningData data = LearningData.get(server);
        // A victim context is normally present, since observeVictim sets it. The session context
        // is the fallback.
        EncounterContext context = victim.context == null ? s.context : victim.context;
        // The per-type bandit is always credited, and its keys are the ones Priors seeds.
        data.bandit(s.banditKey).record(s.tactic, context, score);
        data.markDirty();
        // Layered learning needs the player's level and coalition, so it runs only while the
        // player is online.
        ServerPlayer player = server.getPlayerList().getPlayer(playerId);
        if (player != null) {
            LayeredLearning.record(server, "approach:" + s.banditKey, player,
                    s.tactic, context, score);
        }

        Constants.LOG.debug("Encounter {} tactic={} ctx={} score={}",
                s.banditKey, s.tactic, context.key(), score);
    }
}
