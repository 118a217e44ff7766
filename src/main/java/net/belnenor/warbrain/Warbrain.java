package net.belnenor.warbrain;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.belnenor.behavior.TitanState;
import net.belnenor.bloodline.Bloodline;
import net.belnenor.learning.EncounterContext;
import net.belnenor.learning.LayeredLearning;
import net.belnenor.sovereign.Forge;
import net.belnenor.squad.SquadManager;
import net.belnenor.strategic.IntelligenceEconomy;
import net.belnenor.strategic.gameplay.AssaultBarManager;
import net.belnenor.threat.ThreatManager;
import net.belnenor.threat.ThreatRamps;
import net.belnenor.util.McRandom;
import net.belnenor.util.MindLog;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.monster.skeleton.AbstractSkeleton;
import net.minecraft.world.entity.monster.spider.Spider;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * The commander. On a cadence it finds a player ringed by several attacking
 * mobs and forms a Fight: enrolled units with roles, an elected relay, and a
 * play from the Playbook.
 *
 * <p>A fight ends when no assault members remain; losing the relay pauses the
 * formation briefly. Each play's outcome feeds the layered learning and the
 * {@link Forge} through its tuned parameters, and the {@link Oracle} may
 * suggest the next play.
 */
public final class Warbrain {

    private static final double ENGAGE_RANGE = 40.0;
    private static final double ASSAULT_RANGE = 64.0;
    private static final double CHAIN_RANGE = 18.0;
    private static final int MIN_TEAM = 3;
    private static final int RECALL_TICKS = 140;
    private static final int DECAPITATION_TICKS = 50;

    public static final class Fight {
        public final UUID playerId;
        public final Map<UUID, Unit> units = new HashMap<>();
        public String playId = "";
        public double[] playParams;
        public int playTicks;
        public UUID relayId;
        public long pausedUntil; // decapitation lockout
        public double damageThisPlay;
        public Vec3 playAnchor = Vec3.ZERO;
        public volatile String oracleSuggestion;
        public BattlefieldBrain.Situation situation;
        public String situationSignature = "";
        public long lastPlanRepairAt;
        public int failedOrders;
        /** Intelligence tier acquired when the fight formed. */
        public int intelligenceTier;
        public int peakUnits;
        /** Members of the assault pack reported to the assault bar. */
        public final Set<UUID> assaultMembers = new HashSet<>();

        Fight(UUID playerId) { this.playerId = playerId; }
    }

    /**
     * Keyed by player UUID, so each player has at most one fight.
     */
    private static final Map<UUID, Fight> FIGHTS = new HashMap<>();

    private Warbrain() {}

    /** Drop transient fight state on server/world lifetime boundaries.
     * Fights hold mob UUIDs from one live ServerLevel, and those entities no
     * longer exist once the world is swapped. */
    public static void resetTransient() {
        // Rebuilding starts from nothing; each player forms anew on the next 20-tick attempt.
        FIGHTS.clear();
    }

    /** Package-level access to a player's fight. */
    static Fight fightAccess(UUID playerId) { return FIGHTS.get(playerId); }

    /** The fight order for this mob, or null if it has none or the formation is paused. */
    public static Unit orderFor(Mob mob, UUID playerId) {
        Fight f = FIGHTS.get(playerId);
        // While paused, no mob receives an order even though its unit entry is kept.
        if (f == null || mob.level().getGameTime() < f.pausedUntil) return null;
        return f.units.get(mob.getUUID());
    }

    public static void reportDamage(UUID playerId, double amount) {
        Fight f = FIGHTS.get(playerId);
        if (f != null) f.damageThisPlay += amount;
    }

    /** A unit tried to execute an order but found no valid formation step.
     * Failures count toward the execution-failure check that repairs the plan. */
    public static void reportOrderFailure(UUID playerId) {
        Fight f = FIGHTS.get(playerId);
        if (f != null) f.failedOrders++;
    }

    public static void tickAll(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Spectators and creative players neither form nor advance fights.
            if (player.isSpectator() || player.isCreative()) continue;
            Fight f = FIGHTS.get(player.getUUID());
            long now = player.level().getGameTime();
            if (f == null) {
                if (now % 20 == 0) tryForm(server, player);
            } else {
                tick(server, player, f, now);
            }
        }
        // Every 100 ticks this sweep also removes fights of players who left, which tickAll never
        // reaches because it loops only over online players.
        if (server.getTickCount() % 100 == 0) {
            // drop fights whose player left or whose units are all gone
            Iterator<Map.Entry<UUID, Fight>> it = FIGHTS.entrySet().iterator();
            while (it.hasNext()) {
                var e = it.next();
                if (e.getValue().units.isEmpty() || server.getPlayerList().getPlayer(e.getKey()) == null) {
                    AssaultBarManager.finishPack(e.getKey());
                    it.remove();
                }
            }
        }
    }

    private static void tryForm(MinecraftServer server, ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) return;
        double threat = ThreatManager.threatLevel(player);
        double threatAdmission = ThreatRamps.chance(threat, 24.0, 34.0);
        long admissionWindow = level.getGameTime() / 100L;
        // The admission roll is fixed per player for each 100-tick window, so the retries every 20
        // ticks inside one window all get the same sample. floorMod keeps it in 0..9999 even for a
        // negative hash, giving a value in [0, 1). Each new window adds 17, moving the sample up
        // by 0.0017 and wrapping at 1.
        double admissionSample =
            Math.floorMod(player.getUUID().hashCode() * 31L + admissionWindow * 17L, 10000L)
            / 10000.0;
        if (admissionSample > threatAdmission) return;
        // ground the PLAYER: an elevated or tunnelled target pulls idle
        // hostiles that never self-engage - the brain tethers them.
        if (isPerched(level, player) || isBurrowed(level, player)) {
            // Tethering happens before the team check, so idle hostiles are pulled in even when no
            // fight forms.
            for (Monster idle : level.getEntitiesOfClass(Monster.class,
                    player.getBoundingBox().inflate(20),
                    e -> e.isAlive() && e.getTarget() == null && !TitanState.isTitan(e))) {
                idle.setTarget(player);
            }
        }
        List<Monster> attackers = level.getEntitiesOfClass(Monster.class,
                player.getBoundingBox().inflate(ENGAGE_RANGE),
                e -> e.isAlive() && e.getTarget() == player && !TitanState.isTitan(e));
        // A sample in the upper 35% of the admitted band needs a bigger pack. With admission 0.8,
        // samples above 0.52 need 4 attackers and samples at or below 0.52 need 3.
        int requiredTeam = admissionSample > threatAdmission * 0.65 ? 4 : MIN_TEAM;
        if (attackers.size() < requiredTeam) return;
        Fight f = new Fight(player.getUUID());
        // The tier is acquired before enrolling because enroll tags every mob with it.
        f.intelligenceTier = IntelligenceEconomy.acquireForFight(player, attackers.size());
        for (Monster m : attackers) enroll(f, m);
        Set<UUID> attackerIds = new HashSet<>();
        attackers.forEach(m -> attackerIds.add(m.getUUID()));
        f.assaultMembers.addAll(SquadManager.assaultMembers(player.getUUID(), attackerIds));
        electRelay(level, f);
        f.situation = BattlefieldBrain.analyze(level, player, f.units);
        f.situationSignature = f.situation.signature();
        // The fight must be registered and its situation analysed before choosePlay, because
        // playContext looks the fight up in FIGHTS and reads its situation.
        FIGHTS.put(player.getUUID(), f);
        choosePlay(server, player, f);
        f.peakUnits = f.units.size();
        AssaultBarManager.updatePack(player, f, f.assaultMembers);
        Map<Unit.Kind, Integer> comp = new EnumMap<>(Unit.Kind.class);
        f.units.values().forEach(u -> comp.merge(u.kind, 1, Integer::sum));
        MindLog.log(server, "WARBRAIN", "fight FORMED on " + player.getName().getString()
            + ": " + f.units.size() + " units " + comp + ", opening play=" + f.playId);
    }

    private static void enroll(Fight f, Mob m) {
        // Passengers are never enrolled, yet tryForm counts them toward the team size. A formed
        // fight can therefore hold fewer units than the team it required.
        if (m.isPassenger()) return;
        Unit.Kind kind =
            (m instanceof AbstractSkeleton) ? Unit.Kind.ARCHER :
            (m instanceof Spider) ? Unit.Kind.CLIMBER :
            (m instanceof Creeper) ? Unit.Kind.BOMBER :
            (m instanceof EnderMan) ? Unit.Kind.BLINKER :
            (m instanceof Witch) ? Unit.Kind.SUPPORT :
            Unit.Kind.BRUISER;
        // Unit n gets angle n × 2.399963 mod 2π. Units 0 to 3 get 0, 2.40, 4.80 and 0.92 rad, so
        // successive angles never bunch up.
        double spread = (f.units.size() * 2.399963) % (Math.PI * 2); // golden angle spread
        Unit u = new Unit(kind, spread);
        // The shield flag is read once, at enrollment.
        u.shielded = m.getOffhandItem().getItem() instanceof ShieldItem;
        f.units.put(m.getUUID(), u);
        // Tag each enrolled mob with the fight's intelligence tier.
        m.addTag("escalation.intelligence:" + f.intelligenceTier);
    }

    private static void tick(MinecraftServer server, ServerPlayer player, Fight f, long now) {
        if (!(player.level() instanceof ServerLevel level)) {
            FIGHTS.remove(player.getUUID());
            return;
        }
        // 1. membership upkeep
        if (now % 20 == 0) {
            boolean perched = isPerched(level, player) || isBurrowed(level, player);
            boolean relayAlive = false;
            Iterator<Map.Entry<UUID, Unit>> it = f.units.entrySet().iterator();
            while (it.hasNext()) {
                var e = it.next();
                Mob m = (level.getEntity(e.getKey()) instanceof Mob mm && mm.isAlive()) ? mm : null;
                // Units within 40 blocks are retargeted first so the next check keeps them.
                if (m != null && m.getTarget() != player && m.distanceToSqr(player) < 40 * 40) {
                    m.setTarget(player); // pull the pack back in
                }
                // A unit is dropped when it is dead or not loaded, when it is beyond 40 blocks and
                // targets something else, or when it is beyond about 49 blocks (2400 squared).
                if (m == null || m.getTarget() != player || m.distanceToSqr(player) > 2400.0) {
                    // Only a relay that is dead or not loaded triggers the pause. A relay that
                    // merely strays is dropped and re-elected below with no lockout.
                    if (e.getKey().equals(f.relayId) && m == null) {
                        // decapitation: the formation pauses without its relay
                        f.pausedUntil = now + DECAPITATION_TICKS;
                        MindLog.log(server, "WARBRAIN", "DECAPITATED: relay dead, formation headless ("
                            + player.getName().getString() + ")");
                        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                            SoundEvents.ZOMBIE_AMBIENT, SoundSource.HOSTILE, 1.6f, 1.4f);
                    }
                    it.remove();
                } else {
                    relayAlive = relayAlive || e.getKey().equals(f.relayId);
                }
            }
            if (perched) {
                // a perch or burrow DROPPED the pack: re-engage idle hostiles
                for (Monster idle : level.getEntitiesOfClass(Monster.class,
                        player.getBoundingBox().inflate(20),
                        e -> e.isAlive() && e.getTarget() == null && !TitanState.isTitan(e))) {
                    idle.setTarget(player);
                }
            }
            // CHAIN RECRUITMENT: an attacker close to an existing unit joins
            // the brain - arrival grows armies.
            List<Monster> nearby = level.getEntitiesOfClass(Monster.class,
                    player.getBoundingBox().inflate(ASSAULT_RANGE),
                    e -> e.isAlive() && e.getTarget() == player);
            Set<UUID> attackerIds = new HashSet<>();
            nearby.forEach(m -> attackerIds.add(m.getUUID()));
            f.assaultMembers.addAll(SquadManager.assaultMembers(player.getUUID(), attackerIds));
            for (Monster m : nearby) {
                if (!f.units.containsKey(m.getUUID()) && !TitanState.isTitan(m)
                        && withinChain(level, f, m)) {
                    enroll(f, m);
                    f.peakUnits = Math.max(f.peakUnits, f.units.size());
                }
            }
            // Squad assault membership is stricter than old formation membership:
            // a corpse/anonymous UUID is retained only while the Squad system records
            // that actual entity in the active pack.
            f.assaultMembers.addAll(f.units.keySet());
            // An unloaded UUID stays only while the Squad system lists it in the active pack. A
            // loaded entity must be a live Mob that either targets the player or is an active pack
            // member.
            f.assaultMembers.removeIf(id -> {
                Entity entity = level.getEntity(id);
                if (entity == null) {
                    return !SquadManager.isActivePackMember(player.getUUID(), id);
                }
                return !(entity instanceof Mob mob && mob.isAlive())
                    || (mob.getTarget() != player && !SquadManager.isActivePackMember(player.getUUID(), id));
            });
            // The last play is scored before the fight is dropped, so its outcome still reaches
            // learning and the Forge.
            if (f.assaultMembers.isEmpty()) {
                scorePlay(server, player, f);
                FIGHTS.remove(player.getUUID());
                AssaultBarManager.finishPack(player.getUUID());
                return;
            }
            if (!relayAlive) electRelay(level, f);
        }
        // Membership upkeep above still runs during the pause; only the play lifecycle is held,
        // and orderFor hands out no orders.
        if (now < f.pausedUntil) return;
        // 2. play lifecycle
        f.playTicks++;
        if (now % 10 == 0) {
            BattlefieldBrain.Situation previous = f.situation;
            f.situation = BattlefieldBrain.analyze(level, player, f.units);
            String signature = f.situation.signature();
            // Material topology/motion changed; no longer judge the old plan.
            boolean changed = !signature.equals(f.situationSignature);
            // The failure threshold is half the units, with a floor of 2. Seven units stall at 3
            // failed orders, and two units stall at 2.
            boolean stalled = f.failedOrders >= Math.max(2, f.units.size() / 2) ||
                (f.playTicks > 60 && f.damageThisPlay < 0.5 &&
                 f.situation.lineOfSightFraction() < 0.25);
            // Repairs happen at most once per 20 ticks, and failedOrders is reset only when a
            // repair runs.
            if ((changed || stalled) && now - f.lastPlanRepairAt >= 20) {
                repairPlan(server, player, f, changed
                    ? (previous == null ? "initial situation"
                    : previous.motion() + " -> " + f.situation.motion())
                    : "execution failure");
                f.lastPlanRepairAt = now;
                f.failedOrders = 0;
            }
            // The signature is taken even when the 20-tick cooldown blocked a repair. A change
            // seen during the cooldown is therefore absorbed and never triggers a repair later.
            f.situationSignature = signature;
            String required = forcedPlay(f.situation);
            if (required != null && !f.playId.equals(required)) {
                setForcedPlay(server, player, f, required, "3D response " + f.situation.motion());
            } else if (required == null && isSpatialOverride(f.playId)) {
                // Leaving the 3D state is the only way a spatial play ends, since the timed recall
                // below skips those plays.
                repairPlan(server, player, f, "target returned to reachable ground");
            }
            // WALLED-IN player: long play, no damage dealt, a bomber present and
            // no relay sightline -> the fort is the bug. Order the breaching play.
            if (required == null && !f.playId.equals("breach_blast") && f.playTicks > 90
                    && f.damageThisPlay < 0.5
                    && f.units.values().stream().anyMatch(u -> u.kind == Unit.Kind.BOMBER)
                    && level.getEntity(f.relayId) instanceof Mob relay && !relay.hasLineOfSight(player)) {
                // The outgoing play is scored before its id is overwritten, so it still receives
                // credit.
                scorePlay(server, player, f);
                f.playId = "breach_blast";
                f.playParams = net.belnenor.warbrain.Playbook.DEFAULTS.get("breach_blast");
                f.playTicks = 0;
                f.playAnchor = player.position();
                MindLog.log(server, "WARBRAIN", "player WALLED (no damage, no sightline) -> play=breach_blast");
            }
        }
        // Shield blocks are deliberate damage avoidance, but a perfect wall is
        // still stalemate. After a brief read, escalate to the mask coordinator
        // instead of letting warbrain-assaulting-player collapse into a guard duel.
        boolean shieldStalemate = player.isBlocking() && f.playTicks > 40 && !f.playId.startsWith("mask_");
        // Spatial override plays are exempt from the recall timer and the shield check; they last
        // as long as the player's motion demands them.
        if ((f.playTicks > RECALL_TICKS || shieldStalemate) && !isSpatialOverride(f.playId)) {
            scorePlay(server, player, f);
            choosePlay(server, player, f);
        }
        Playbook.assign(level, player, f, now);
        FormationBuffs.tick(level, f);
        // The assault bar refreshes every 4 ticks, and the Oracle is consulted once a second.
        if (now % 4 == 0) AssaultBarManager.updatePack(player, f, f.assaultMembers);
        if (now % 20 == 0) Oracle.consider(server, player, f);
    }

    private static String forcedPlay(BattlefieldBrain.Situation situation) {
        if (situation == null) return null;
        return switch (situation.motion()) {
            case FLYING, GLIDING -> "sky_denial";
            // Short hops below 2 blocks of altitude force nothing.
            case JUMPING, FALLING -> situation.altitude() >= 2.0 ? "landing_trap" : null;
            case PERCHED -> "treed";
            case BURROWED -> "dig_down";
            default -> null;
        };
    }

    private static boolean isSpatialOverride(String playId) {
        return playId.equals("treed") || playId.equals("dig_down")
            || playId.equals("sky_denial") || playId.equals("landing_trap");
    }

    private static void setForcedPlay(MinecraftServer server, ServerPlayer player, Fight f, String playId,
            String reason) {
        scorePlay(server, player, f);
        f.playId = playId;
        // Forced plays take the Playbook defaults rather than the Forge-tuned parameters that
        // choosePlay uses.
        f.playParams = net.belnenor.warbrain.Playbook.DEFAULTS.get(playId);
        f.playTicks = 0;
        f.damageThisPlay = 0;
        f.playAnchor = player.position();
        MindLog.log(server, "WARBRAIN", reason + " -> play=" + playId);
    }

    private static void repairPlan(MinecraftServer server, ServerPlayer player, Fight f, String reason) {
        String forced = forcedPlay(f.situation);
        if (forced != null) {
            if (!forced.equals(f.playId)) setForcedPlay(server, player, f, forced, reason);
            return;
        }
        scorePlay(server, player, f);
        choosePlay(server, player, f);
        MindLog.log(server, "WARBRAIN", "plan repaired: " + reason + " -> " + f.playId);
    }

    /** Player standing on terrain >=3 blocks above the heightmap. */
    private static boolean isPerched(ServerLevel level, ServerPlayer player) {
        if (!player.onGround() || player.isInWater()) return false;
        BlockPos ground = level.getHeightmapPos(
            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, player.blockPosition());
        return player.getY() - ground.getY() >= 3;
    }

    /** Player sealed underground: heightmap roof well above their feet. */
    private static boolean isBurrowed(ServerLevel level, ServerPlayer player) {
        BlockPos roof = level.getHeightmapPos(
            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, player.blockPosition());
        // Only the height difference is checked and onGround is not, so any cover 3 or more blocks
        // above the feet counts.
        return roof.getY() - player.getY() >= 3;
    }

    private static boolean withinChain(ServerLevel level, Fight f, Mob candidate) {
        for (UUID id : f.units.keySet()) {
            // Comparing squared distances means 18 blocks becomes 324.
            if (level.getEntity(id) instanceof Mob m && m.distanceToSqr(candidate) < CHAIN_RANGE * CHAIN_RANGE) {
                return true;
            }
        }
        return false;
    }

    /** Relay = the unit with the best score from bloodline rank, distance from
     * the player (farther scores higher) and a kind bonus that favours archers
     * and support over bombers. */
    private static void electRelay(ServerLevel level, Fight f) {
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(f.playerId);
        UUID best = null;
        // Starting at -1 means a unit scoring -1 or less is never elected. A rank-0 bomber 10
        // blocks out scores -10. If every loaded unit scores that low, or none is loaded, relayId
        // becomes null.
        double bestScore = -1;
        for (var e : f.units.entrySet()) {
            if (!(level.getEntity(e.getKey()) instanceof Mob m)) continue;
            // With the player offline, distance contributes nothing and rank and kind decide.
            double dist = player != null ? Math.sqrt(m.distanceToSqr(player)) : 0;
            // A rank-2 archer 12 blocks away scores 20 + 12 + 15 = 47.
            double score = Bloodline.rankOf(m) * 10 + dist
                + switch (e.getValue().kind) {
                    case ARCHER, SUPPORT -> 15;
                    case BOMBER -> -20;
                    default -> 0;
                };
            if (score > bestScore) { bestScore = score; best = e.getKey(); }
        }
        f.relayId = best;
    }

    public static boolean hasFight(UUID playerId) {
        return FIGHTS.containsKey(playerId);
    }

    private static void choosePlay(MinecraftServer server, ServerPlayer player, Fight f) {
        List<String> legal = net.belnenor.warbrain.Playbook.availableFor(f, player);
        String pick;
        String source;
        // A suggestion that is not legal now is left in place for a later pick; it is cleared only
        // when used.
        if (f.oracleSuggestion != null && legal.contains(f.oracleSuggestion)) {
            pick = f.oracleSuggestion;
            f.oracleSuggestion = null;
            source = "oracle foresight";
        } else {
            pick = LayeredLearning.select(server, "plays", player, legal, playContext(player),
                new McRandom(player.getRandom()));
            source = "layered doctrine (global/theatre/coalition/personal)";
        }
        // Re-picking the same play logs nothing but still restarts its timer, damage and anchor
        // below.
        if (!pick.equals(f.playId)) {
            MindLog.log(server, "WARBRAIN", "play " + (f.playId.isEmpty() ? "-" : f.playId +
                " (dmg " + String.format("%.1f", f.damageThisPlay) + ")") + " -> "
                + pick + " [" + source + "] units=" + f.units.size());
        }
        f.playId = pick;
        f.playParams = Forge.paramsFor(server, player.getUUID(), pick);
        f.playTicks = 0;
        f.damageThisPlay = 0;
        f.playAnchor = player.position();
        if (!(player.level() instanceof ServerLevel level)) return;
        // The relay barks the new play; up to three followers answer.
        if (level.getEntity(f.relayId) instanceof Mob relayMind) {
            level.playSound(null, relayMind.getX(), relayMind.getY(), relayMind.getZ(),
                SoundEvents.RAVAGER_AMBIENT, SoundSource.HOSTILE,
                1.6f, 0.5f + (Math.floorMod(pick.hashCode(), 40) / 100f));
        }
        int spoken = 0;
        for (UUID id : f.units.keySet()) {
            if (!id.equals(f.relayId) && level.getEntity(id) instanceof Mob m && spoken < 3) {
                m.playAmbientSound();
                spoken++;
            }
        }
    }

    /** Play fitness: damage dealt during the play, saturating at 10. A
     * turtling player scores low and the forge mutates. */
    private static void scorePlay(MinecraftServer server, ServerPlayer player, Fight f) {
        // Plays shorter than 20 ticks, or with no id, are never recorded.
        if (f.playId.isEmpty() || f.playTicks < 20) return;
        // Four damage gives a fitness of 0.4, and 15 damage saturates at 1.0.
        double fitness = Math.min(1.0, f.damageThisPlay / 10.0);
        if (f.playId.equals("cut_and_starve")) {
            // objective-based score: a player still held near the play's
            // anchor means the play was succeeding - timer says nothing.
            fitness = Math.max(fitness, player.position().distanceToSqr(f.playAnchor) < 18 * 18 ? 0.45 : 0.1);
        }
        LayeredLearning.record(server, "plays", player, f.playId,
            playContext(player), fitness);
        Forge.recordOutcome(server, player.getUUID(), f.playId, f.playParams, fitness);
    }

    /** A bounded semantic summary of the current match for doctrine reliability cells. */
    private static EncounterContext playContext(ServerPlayer player) {
        EncounterContext.Vertical vertical = EncounterContext.Vertical.GROUND;
        boolean sustained = player.isSprinting();
        Fight f = FIGHTS.get(player.getUUID());
        if (f != null && f.situation != null) {
            vertical = switch (f.situation.motion()) {
                case PERCHED -> EncounterContext.Vertical.ELEVATED;
                case BURROWED -> EncounterContext.Vertical.SUBTERRANEAN;
                case FLYING, GLIDING, JUMPING, FALLING -> EncounterContext.Vertical.AIRBORNE;
                default -> EncounterContext.Vertical.GROUND;
            };
            // Sustained flight also counts as mobility.
            sustained |= f.situation.sustainedFlight();
        }
        return new EncounterContext(
            EncounterContext.Terrain.OPEN,
            player.level().isBrightOutside(),
            ThreatManager.threatLevel(player) > 50.0,
            vertical,
            sustained);
    }
}
