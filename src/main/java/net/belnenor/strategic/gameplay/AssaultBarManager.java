/*
 * Keeps one server boss bar per siege operation and one per player fighting a horde. Each bar is
 * owned by a State that caches what the bar currently shows. Update calls sync the bar's viewers
 * and tracked attackers, sample attacker health, then re-render the title, progress and colour,
 * and only changed values are pushed to the bar. Two reverse maps, from attacker id to owning
 * operation or player, let onMobDeath drop a dead mob from whichever bar tracks it without
 * scanning every bar. finish, finishPack and resetTransient detach players and clear the matching
 * reverse entries; every map here is a plain static HashMap.
 */
package net.belnenor.strategic.gameplay;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.belnenor.strategic.StrongholdState;
import net.belnenor.strategic.WarOperation;
import net.belnenor.warbrain.Warbrain;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/**
 * Manages the boss bars shown for stronghold sieges and horde assaults, including their viewers,
 * tracked attackers, titles, progress and colours.
 */
public final class AssaultBarManager {
    /**
     * Per-bar record. The displayed* fields and visible mirror what was last sent to the bar so
     * the apply methods can skip redundant updates; the siege and pack fields are inputs read by
     * renderSiege or renderPack respectively.
     */
    private static final class State {
        final ServerBossEvent bar;
        final Set<UUID> viewers = new HashSet<>();
        final Map<UUID, Participant> participants = new HashMap<>();
        String displayedTitle;
        /**
         * Starts at 1.0, the progress a new boss event begins with, and the colour below matches
         * the constructor argument, so a first render only sends values that actually differ.
         */
        float displayedProgress = 1.0F;
        BossEvent.BossBarColor displayedColor = BossEvent.BossBarColor.YELLOW;
        boolean visible = true;
        String playId = "";
        int intelligenceTier;
        boolean airborne;
        ObjectiveSiegeRuntime.SiegePhase siegePhase = ObjectiveSiegeRuntime.SiegePhase.PREPARING;
        int objectiveIntegrity = 100;
        /**
         * phaseDeadline and lastNow share a tick clock; renderSiege turns their difference into
         * seconds by dividing by 20.
         */
        long phaseDeadline;
        long lastNow;

        State(UUID id, String initialTitle) {
            this.displayedTitle = initialTitle;
            this.bar = new ServerBossEvent(
                    id,
                    Component.literal(initialTitle),
                    this.displayedColor,
                    BossEvent.BossBarOverlay.NOTCHED_10);
        }
    }

    /**
     * BARS is keyed by operation id, PACK_BARS by the owning player's UUID.
     */
    private static final Map<UUID, State> BARS = new HashMap<>();
    private static final Map<UUID, State> PACK_BARS = new HashMap<>();
    /**
     * Attacker UUID to owner (operation id or player id). An attacker maps to one owner per map,
     * and a later put from another bar overwrites it.
     */
    private static final Map<UUID, UUID> SIEGE_BY_ATTACKER = new HashMap<>();
    private static final Map<UUID, UUID> PACK_BY_ATTACKER = new HashMap<>();

    private AssaultBarManager() {
    }

    /**
     * Creates the siege bar on first call, using the operation id as the boss event id, then makes
     * the viewer set match defenders exactly and tracks operation.actors() as attackers. Integrity
     * is scaled to a whole percent, so 0.874 becomes 87. Ends by showing the bar, which undoes an
     * earlier pause.
     */
    public static void update(
            MinecraftServer server,
            WarOperation operation,
            StrongholdState stronghold,
            List<ServerPlayer> defenders,
            long now) {
        State s = BARS.computeIfAbsent(operation.id(), id -> new State(id, "Stronghold Siege"));
        syncViewers(server, s, defenders);
        // May be null when no loaded level matches; syncParticipants then keeps every actor id
        // with its last or default sample.
        ServerLevel level = GameplaySupport.level(server, stronghold.anchor().dimension());
        syncParticipants(s, level, operation.actors(), operation.id(), SIEGE_BY_ATTACKER);
        s.siegePhase = ObjectiveSiegeRuntime.phaseOf(operation);
        s.objectiveIntegrity = (int) Math.round(stronghold.integrityFraction() * 100.0);
        s.phaseDeadline = operation.runtime().phaseDeadline();
        // Stored because renderSiege is also called from registerSiegeActor and onMobDeath, which
        // have no clock of their own and reuse this time.
        s.lastNow = now;
        renderSiege(s);
        setVisible(s, true);
    }

    /**
     * Adds a newly spawned actor between updates. Does nothing when no bar exists yet, so update
     * must have run for the operation first.
     */
    public static void registerSiegeActor(UUID operationId, Mob actor) {
        State s = BARS.get(operationId);
        if (s == null || actor == null || !actor.isAlive()) {
            return;
        }
        registerParticipant(s, actor, operationId, SIEGE_BY_ATTACKER);
        renderSiege(s);
    }

    /**
     * Hides the bar but keeps its viewers and attackers; the next update makes it visible again.
     */
    public static void pause(UUID operationId) {
        State s = BARS.get(operationId);
        if (s != null) {
            setVisible(s, false);
        }
    }

    /**
     * Drops the bar, clears reverse entries that still point at this operation, and detaches every
     * player from it.
     */
    public static void finish(UUID operationId) {
        State s = BARS.remove(operationId);
        if (s == null) {
            return;
        }
        removeReverseMappings(s, operationId, SIEGE_BY_ATTACKER);
        s.bar.removeAllPlayers();
    }

    /**
     * Pack bars are keyed by the player and get a random boss event id. Only the owner is added as
     * viewer, and only finishPack or resetTransient detach them. A null situation counts as
     * grounded; airborne switches the colour to purple.
     */
    public static void updatePack(ServerPlayer player, Warbrain.Fight fight, Collection<UUID> attackerIds) {
        UUID ownerId = player.getUUID();
        State s = PACK_BARS.computeIfAbsent(ownerId, ignored -> new State(UUID.randomUUID(), "Horde Assault"));
        if (s.viewers.add(ownerId)) {
            s.bar.addPlayer(player);
        }
        syncParticipants(s, player.level(), attackerIds, ownerId, PACK_BY_ATTACKER);
        s.playId = fight.playId;
        s.intelligenceTier = fight.intelligenceTier;
        s.airborne = fight.situation != null && fight.situation.airborne();
        renderPack(s);
        setVisible(s, true);
    }

    /**
     * Tracks every unit id in the fight as an attacker.
     */
    public static void updatePack(ServerPlayer player, Warbrain.Fight fight) {
        updatePack(player, fight, fight.units.keySet());
    }

    /**
     * The attacker id is removed from the reverse maps first, so a mob tracked by both a pack bar
     * and a siege bar leaves both, and a repeated call finds nothing to do.
     */
    public static void onMobDeath(Mob mob) {
        if (mob == null) {
            return;
        }
        UUID attackerId = mob.getUUID();
        UUID packOwner = PACK_BY_ATTACKER.remove(attackerId);
        if (packOwner != null) {
            State s = PACK_BARS.get(packOwner);
            if (s != null) {
                s.participants.remove(attackerId);
                renderPack(s);
            }
        }
        UUID operationId = SIEGE_BY_ATTACKER.remove(attackerId);
        if (operationId != null) {
            State s = BARS.get(operationId);
            if (s != null) {
                s.participants.remove(attackerId);
                renderSiege(s);
            }
        }
    }

    public static void finishPack(UUID playerId) {
        State s = PACK_BARS.remove(playerId);
        if (s == null) {
            return;
        }
        removeReverseMappings(s, playerId, PACK_BY_ATTACKER);
        s.bar.removeAllPlayers();
    }

    /**
     * Detaches all players from every bar and forgets all state and reverse mappings at once.
     */
    public static void resetTransient() {
        for (State s : BARS.values()) {
            s.bar.removeAllPlayers();
        }
        for (State s : PACK_BARS.values()) {
            s.bar.removeAllPlayers();
        }
        BARS.clear();
        PACK_BARS.clear();
        SIEGE_BY_ATTACKER.clear();
        PACK_BY_ATTACKER.clear();
    }

    /**
     * Defaults of 1/1 mean an attacker that has never been sampled counts as full health.
     */
    private static final class Participant {
        float health = 1.0F;
        float maxHealth = 1.0F;

        void sample(LivingEntity entity) {
            // maxHealth is floored at 1 and health is clamped into [0, maxHealth], so each
            // attacker adds at least 1 to the summed maximum.
            this.maxHealth = Math.max(1.0F, entity.getMaxHealth());
            this.health = Math.max(0.0F, Math.min(this.maxHealth, entity.getHealth()));
        }
    }

    /**
     * Makes the tracked set follow requested. Ids no longer requested are dropped, loaded living
     * attackers are re-sampled, dead ones are dropped, and ids with no loaded entity are kept with
     * their last sample (or 1/1 if new). A loaded entity that is not a LivingEntity is neither
     * added nor removed.
     */
    private static void syncParticipants(
            State s,
            ServerLevel level,
            Collection<UUID> requested,
            UUID owner,
            Map<UUID, UUID> reverse) {
        LinkedHashSet<UUID> desired = new LinkedHashSet<>();
        if (requested != null) {
            desired.addAll(requested);
        }
        // Iterates a copy because entries are removed from the map during the loop.
        for (UUID old : Set.copyOf(s.participants.keySet())) {
            if (!desired.contains(old)) {
                s.participants.remove(old);
                // The two-argument remove only deletes the entry while it still points at this
                // owner, so an attacker since claimed by another bar keeps that mapping.
                reverse.remove(old, owner);
            }
        }
        for (UUID id : desired) {
            Entity entity = level == null ? null : level.getEntity(id);
            if (entity instanceof LivingEntity living) {
                if (living.isAlive()) {
                    Participant participant =
                            s.participants.computeIfAbsent(id, ignored -> new Participant());
                    participant.sample(living);
                    reverse.put(id, owner);
                } else {
                    s.participants.remove(id);
                    reverse.remove(id, owner);
                }
            } else if (entity == null) {
                // An unloaded attacker keeps its previous sample, so the bar does not jump while
                // its chunk is out of range.
                s.participants.computeIfAbsent(id, ignored -> new Participant());
                reverse.put(id, owner);
            }
        }
    }

    private static void registerParticipant(
            State s,
            LivingEntity entity,
            UUID owner,
            Map<UUID, UUID> reverse) {
        Participant p = s.participants.computeIfAbsent(entity.getUUID(), ignored -> new Participant());
        p.sample(entity);
        reverse.put(entity.getUUID(), owner);
    }

    /**
     * Like syncParticipants, it removes reverse entries only where they still name this owner,
     * then forgets all attackers.
     */
    private static void removeReverseMappings(State s, UUID owner, Map<UUID, UUID> reverse) {
        for (UUID attacker : s.participants.keySet()) {
            reverse.remove(attacker, owner);
        }
        s.participants.clear();
    }

    /**
     * For example, three attackers, play "pincer_slam" and tier 2 give a title with "3 remain",
     * "Pincer" and "Cmd 2". Progress is summed health over summed maximum health, and zero
     * attackers gives the "Broken" title.
     */
    private static void renderPack(State s) {
        Health health = health(s);
        String title;
        if (health.attackers == 0) {
            title = "§4Horde Assault §8• §7Broken";
        } else {
            title =
                    "§4Horde Assault §8• §c"
                            + health.attackers
                            + " remain §8• §7"
                            + playLabel(s.playId)
                            + " §8• §dCmd "
                            + s.intelligenceTier;
        }
        applyTitle(s, title);
        applyProgress(s, quantizeProgress(health.current, health.maximum));
        applyColor(s, s.airborne ? BossEvent.BossBarColor.PURPLE : BossEvent.BossBarColor.RED);
    }

    /**
     * With attackers alive the bar shows their count and combined health; with none it shows the
     * phase countdown and the remaining fraction of the phase.
     */
    private static void renderSiege(State s) {
        Health health = health(s);
        int wave = wave(s.siegePhase);
        // Rounds remaining ticks up to whole seconds: 21 ticks gives (21+19)/20 = 2, 20 gives 1,
        // and a passed deadline gives 0.
        long seconds = Math.max(0L, (s.phaseDeadline - s.lastNow + 19L) / 20L);
        String prefix =
                s.siegePhase == ObjectiveSiegeRuntime.SiegePhase.PREPARING
                        ? "§6Siege: Mustering"
                        : "§6Siege " + wave + "/3: §e" + phaseLabel(s.siegePhase);
        String middle =
                health.attackers == 0
                        ? " §8• §e" + seconds + "s"
                        : " §8• §c" + health.attackers + " remain";
        String title = prefix + middle + " §8• §b" + s.objectiveIntegrity + "% objectives";
        applyTitle(s, title);
        // With no attackers, 450 ticks left in PROBING (900) gives 0.5. Finished phases have
        // duration 1, so any remaining time shows a full bar and none shows an empty one.
        float progress =
                health.attackers == 0
                        ? quantizeProgress(
                        Math.max(0L, s.phaseDeadline - s.lastNow), Math.max(1L, duration(s.siegePhase)))
                        : quantizeProgress(health.current, health.maximum);
        applyProgress(s, progress);
        applyColor(s, color(s.siegePhase));
    }

    private record Health(int attackers, double current, double maximum) {
    }

    /**
     * Sums over every tracked attacker, so with none tracked both totals are 0.
     */
    private static Health health(State s) {
        double current = 0.0;
        double maximum = 0.0;
        for (Participant participant : s.participants.values()) {
            current += participant.health;
            maximum += participant.maxHealth;
        }
        return new Health(s.participants.size(), current, maximum);
    }

    static float quantizeProgress(double current, double maximum) {
        return AssaultBarProgress.quantize(current, maximum);
    }

    /**
     * Plain string comparison, so re-rendering an identical title sends nothing.
     */
    private static void applyTitle(State s, String title) {
        if (title.equals(s.displayedTitle)) {
            return;
        }
        s.displayedTitle = title;
        s.bar.setName(Component.literal(title));
    }

    private static void applyProgress(State s, float progress) {
        // Bit comparison, unlike ==, treats NaN as equal to itself and keeps 0.0 and -0.0
        // distinct.
        if (Float.floatToIntBits(progress) == Float.floatToIntBits(s.displayedProgress)) {
            return;
        }
        s.displayedProgress = progress;
        s.bar.setProgress(progress);
    }

    private static void applyColor(State s, BossEvent.BossBarColor color) {
        if (color == s.displayedColor) {
            return;
        }
        s.displayedColor = color;
        s.bar.setColor(color);
    }

    private static void setVisible(State s, boolean visible) {
        if (s.visible == visible) {
            return;
        }
        s.visible = visible;
        s.bar.setVisible(visible);
    }

    /**
     * Adds defenders not yet viewing and removes viewers no longer listed. A removed viewer who is
     * not online cannot be looked up as a player, so only their id is forgotten.
     */
    private static void syncViewers(
            MinecraftServer server,
            State s,
            List<ServerPlayer> defenders) {
        Set<UUID> desired = new HashSet<>();
        for (ServerPlayer p : defenders) {
            desired.add(p.getUUID());
            if (s.viewers.add(p.getUUID())) {
                s.bar.addPlayer(p);
            }
        }
        for (UUID old : Set.copyOf(s.viewers)) {
            if (!desired.contains(old)) {
                ServerPlayer p = server.getPlayerList().getPlayer(old);
                if (p != null) {
                    s.bar.removePlayer(p);
                }
                s.viewers.remove(old);
            }
        }
    }

    private static BossEvent.BossBarColor color(ObjectiveSiegeRuntime.SiegePhase phase) {
        return switch (phase) {
            case PREPARING -> BossEvent.BossBarColor.YELLOW;
            case PROBING -> BossEvent.BossBarColor.BLUE;
            case BREACHING -> BossEvent.BossBarColor.RED;
            case ASSAULTING -> BossEvent.BossBarColor.PURPLE;
            case WON -> BossEvent.BossBarColor.GREEN;
            case LOST, WITHDRAWN -> BossEvent.BossBarColor.WHITE;
        };
    }

    /**
     * Every finished phase reports wave 3, so the title keeps showing "3/3".
     */
    private static int wave(ObjectiveSiegeRuntime.SiegePhase phase) {
        return switch (phase) {
            case PREPARING -> 0;
            case PROBING -> 1;
            case BREACHING -> 2;
            case ASSAULTING, WON, LOST, WITHDRAWN -> 3;
        };
    }

    private static String phaseLabel(ObjectiveSiegeRuntime.SiegePhase phase) {
        return switch (phase) {
            case PREPARING -> "Mustering";
            case PROBING -> "Probe";
            case BREACHING -> "Breach";
            case ASSAULTING -> "Final Assault";
            case WON -> "Defended";
            case LOST -> "Stronghold Lost";
            case WITHDRAWN -> "Withdrawn";
        };
    }

    /**
     * Phase lengths in ticks, e.g. 600 ticks is 30 seconds at 20 ticks per second; used only as
     * the progress denominator when no attackers remain.
     */
    private static long duration(ObjectiveSiegeRuntime.SiegePhase phase) {
        return switch (phase) {
            case PREPARING -> 600L;
            case PROBING -> 900L;
            case BREACHING -> 1200L;
            case ASSAULTING -> 2400L;
            case WON, LOST, WITHDRAWN -> 1L;
        };
    }

    /**
     * A null or blank play shows "Forming", and any unlisted id falls back to "All-In".
     */
    private static String playLabel(String play) {
        if (play == null || play.isBlank()) {
            return "Forming";
        }
        return switch (play) {
            case "pincer_slam" -> "Pincer";
            case "suppression_weave" -> "Suppression";
            case "creeper_screen" -> "Bomb Screen";
            case "ender_pick" -> "Blinker Hunt";
            case "spider_drop" -> "Vertical Ambush";
            case "cut_and_starve" -> "Encirclement";
            case "shield_wall" -> "Shield Advance";
            case "breach_blast" -> "Breach Team";
            case "dig_down" -> "Digging In";
            case "treed" -> "Perch Denial";
            case "sky_denial" -> "Air Denial";
            case "landing_trap" -> "Landing Trap";
            default -> "All-In";
        };
    }
}
