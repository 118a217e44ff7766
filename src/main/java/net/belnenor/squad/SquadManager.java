/*
 * Groups hostile mobs into squads, optionally owned by a player they hunt, and runs their shared
 * behaviour: forming and recruiting, flank, reserve, shadow and bait roles, target sharing,
 * volleys, mid-fight tactic switches, withdrawal and re-attack. Runtime state lives in static maps
 * keyed by mob or squad UUID. persist writes each meaningful change to SquadData, and restore
 * rebuilds the maps from that record when a mob carrying a squad tag loads. persist does nothing
 * until an entry point such as restore, form or persistAll has set activeServer. The tick methods
 * walk the in-memory squads, and each squad's eight-slot battle ledger feeds the lesson and
 * pack-strength update in onSquadDefeated.
 */
package net.belnenor.squad;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.belnenor.behavior.Archery;
import net.belnenor.behavior.BaitGoal;
import net.belnenor.behavior.ChestRaidGoal;
import net.belnenor.behavior.FlankGoal;
import net.belnenor.behavior.ReserveGoal;
import net.belnenor.behavior.ShadowGoal;
import net.belnenor.behavior.WatcherGoal;
import net.belnenor.bloodline.Bloodline;
import net.belnenor.learning.EncounterContext;
import net.belnenor.learning.LearningData;
import net.belnenor.learning.Rumors;
import net.belnenor.learning.SequenceLearner;
import net.belnenor.learning.TrapMemory;
import net.belnenor.mob.MobClass;
import net.belnenor.packs.Nemesis;
import net.belnenor.packs.PackData;
import net.belnenor.threat.ThreatManager;
import net.belnenor.util.McRandom;
import net.belnenor.util.PlayerMotion;
import net.belnenor.util.WorldRules;
import net.belnenor.war.IntelWar;
import net.belnenor.warbrain.Warbrain;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.skeleton.AbstractSkeleton;
import net.minecraft.world.entity.monster.spider.Spider;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Groups hostile mobs into squads that hunt one player together. Membership is
 * kept in entity tags and a {@link SquadData} record so squads survive reloads;
 * the in-memory maps here are rebuilt from that record on restore.
 */
public final class SquadManager {
    /**
     * Gambits a pack can open with. form passes this list to the pack's learning bandit, and
     * approachOf falls back to approach_direct when a squad has none recorded.
     */
    private static final List<String> APPROACHES =
            List.of("approach_direct", "approach_high", "approach_dark");
    /**
     * Entity-tag prefix followed by the squad UUID. squadIdOf treats a mob with two such tags, or
     * with an unparseable suffix, as having no squad.
     */
    private static final String SQUAD_PREFIX = "escalation.squad_id:";
    /**
     * Entity-tag prefix for role tokens such as flank:<angle>, reserve or shadow:<uuid>. persist
     * copies these tokens into the saved record, and restore writes them back as tags.
     */
    private static final String ROLE_PREFIX = "escalation.squad_role:";
    /**
     * Marks a mob that was given berserk speed. Together with the attribute tag below, it tells
     * clearSquadMetadata and applyBerserkSpeed which kind of speed boost must be undone.
     */
    private static final String BERSERK_TAG = "escalation.squad_berserk";
    private static final String BERSERK_ATTRIBUTE_TAG = "escalation.squad_berserk_attribute";
    /**
     * A fixed modifier id, so that addOrUpdateTransientModifier replaces the bonus instead of
     * stacking it, and removeModifier can find it again.
     */
    private static final Identifier BERSERK_SPEED_ID = Identifier.fromNamespaceAndPath("escalation",
            "squad_berserk_speed");
    /**
     * Maps a mob UUID to its squad. Every public query uses this lookup, so a mob absent here
     * counts as squadless even if it still carries a squad tag.
     */
    private static final Map<UUID, Squad> BY_MEMBER = new HashMap<>();
    /**
     * Maps a squad UUID to its squad. persistAll iterates it, and deletePersistent removes from it
     * together with the saved record.
     */
    private static final Map<UUID, Squad> BY_ID = new HashMap<>();
    /**
     * Maps a mob UUID to the exact entity object already restored. restore compares by identity,
     * so the same object is not given its goals twice, while a newly loaded object with the same
     * UUID is restored again.
     */
    private static final Map<UUID, Mob> RESTORED_OBJECTS = new HashMap<>();
    /**
     * Goals the squad put on one entity object, kept with that object so that a later object
     * sharing its UUID never has the wrong goals removed.
     */
    private record InstalledGoals(Mob entity, List<Goal> goals) {}
    /**
     * Keyed by mob UUID. addSquadGoal replaces the entry when the stored entity object differs
     * from the one passed in.
     */
    private static final Map<UUID, InstalledGoals> INSTALLED_GOALS = new HashMap<>();
    /**
     * Approach and doctrine ids each squad drew. Both are cleared only on a wipe or a dissolve, so
     * a withdrawn squad keeps them for its return.
     */
    private static final Map<UUID, String> APPROACH_BY_SQUAD = new HashMap<>();
    private static final Map<UUID, String> DOCTRINE_BY_SQUAD = new HashMap<>();
    /**
     * Squads that have stopped holding back. An absent entry means uncommitted, while isCommitted
     * reads a mob with no squad as committed.
     */
    private static final Map<UUID, Boolean> COMMITTED = new HashMap<>();
    /**
     * VOLLEY_COOLDOWN is the game time before which no new volley may be drawn; PENDING_VOLLEY is
     * the game time at which a drawn volley is released.
     */
    private static final Map<UUID, Long> VOLLEY_COOLDOWN = new HashMap<>();
    private static final Map<UUID, Long> PENDING_VOLLEY = new HashMap<>();
    /**
     * Each squad's battle ledger of eight doubles, with slots laid out in form. restore only
     * accepts a saved ledger of exactly eight entries.
     */
    private static final Map<UUID, double[]> BATTLE = new HashMap<>();
    // In-fight tactic switch chosen per squad.
    private static final List<String> MID_TACTICS =
            List.of("press_on", "circle", "all_in", "regroup");
    /**
     * The tactic picked in the latest mid-fight switch. onSquadDefeated removes it and passes it
     * on as part of the round's lesson.
     */
    private static final Map<UUID, String> MID_SWITCH = new HashMap<>();
    /**
     * Earliest game time at which midFightTick may pick the next tactic. Cleared when a round is
     * settled.
     */
    private static final Map<UUID, Long> SWITCH_COOLDOWN = new HashMap<>();
    /**
     * Set by the circle tactic to now plus 100 ticks. While present, installPersistedGoals does
     * not hand the squad target to restored members.
     */
    private static final Map<UUID, Long> REENGAGE_AT = new HashMap<>();
    // Ambush: the squad's current bait mob, by UUID.
    private static final Map<UUID, UUID> ARMED_BAIT = new HashMap<>();
    // Withdrawal (pull back to break contact, re-attack later) persists so a
    // restart cannot strand a pack.
    private static final Map<UUID, Long> REATTACK_AT = new HashMap<>();
    /**
     * Withdrawn squads by id, read by reattackTick when the matching REATTACK_AT entry comes due.
     * The two maps are filled and cleared together.
     */
    private static final Map<UUID, Squad> WITHDRAWN = new HashMap<>();

    /**
     * Server used by persist and deletePersistent. persistAll, restore, form, detach,
     * recordMemberDamage and onMemberRemoved set it, and resetTransient clears it, so nothing is
     * saved until one of those has run.
     */
    private static MinecraftServer activeServer;

    private SquadManager() {}

    /** Drops all in-memory squad state. */
    public static void resetTransient() {
        // Clears only in-memory maps. SquadData and entity tags are left alone, so restore can
        // rebuild from them later.
        BY_MEMBER.clear();
        BY_ID.clear();
        RESTORED_OBJECTS.clear();
        INSTALLED_GOALS.clear();
        APPROACH_BY_SQUAD.clear(); DOCTRINE_BY_SQUAD.clear();
        COMMITTED.clear(); VOLLEY_COOLDOWN.clear(); PENDING_VOLLEY.clear(); BATTLE.clear();
        MID_SWITCH.clear(); SWITCH_COOLDOWN.clear(); REENGAGE_AT.clear();
        ARMED_BAIT.clear(); REATTACK_AT.clear(); WITHDRAWN.clear();
        activeServer = null;
    }

    /** Writes every known squad to {@link SquadData}. */
    public static void persistAll(MinecraftServer server) {
        // Sets activeServer first, since persist returns at once while it is null.
        activeServer = server;
        for (Squad squad : new HashSet<>(BY_ID.values())) persist(squad);
    }

    /** Writes the squad's roster, roles, battle ledger and timers to {@link SquadData}. */
    private static void persist(Squad squad) {
        // Nothing is written for a squad with no members, or before a server is known.
        if (activeServer == null || squad.members.isEmpty()) return;
        // A bait id that no longer names a member is dropped here, so the saved record never
        // points outside the roster.
        UUID bait = ARMED_BAIT.get(squad.id);
        if (bait != null && !squad.members.contains(bait)) {
            ARMED_BAIT.remove(squad.id);
            bait = null;
        }
        double[] battle = BATTLE.get(squad.id);
        // A missing ledger is stored as an empty list. restore only rebuilds a ledger when exactly
        // eight values come back.
        List<Double> battleState = battle == null
                ? List.of() : Arrays.stream(battle).boxed().toList();
        SquadData data = SquadData.get(activeServer);
        SquadData.State previous = data.state(squad.id);
        Map<UUID, List<String>> roles = new HashMap<>();
        // Roles start from the previous record, trimmed to the current members, so members that
        // are not loaded right now keep their saved roles.
        if (previous != null) roles.putAll(previous.roles());
        roles.keySet().retainAll(squad.members);
        // Each loaded member overwrites its entry from its live role tags, or loses the entry when
        // it has none. The first level that holds the UUID as a Mob wins.
        for (UUID uuid : squad.members) {
            for (ServerLevel probe : activeServer.getAllLevels()) {
                if (!(probe.getEntity(uuid) instanceof Mob mob)) continue;
                List<String> memberRoles = roleTokensOf(mob);
                if (memberRoles.isEmpty()) roles.remove(uuid);
                else roles.put(uuid, memberRoles);
                break;
            }
        }
        // Absent timers are saved as -1 and an absent approach as approach_direct. The roster is
        // sorted, so the same members always produce the same list.
        data.put(squad.id, new SquadData.State(
                squad.members.stream().sorted().toList(),
                Optional.ofNullable(squad.packOwner),
                APPROACH_BY_SQUAD.getOrDefault(squad.id, "approach_direct"),
                DOCTRINE_BY_SQUAD.getOrDefault(squad.id, ""),
                Optional.ofNullable(squad.currentTarget),
                squad.withdrew, squad.withdrawAt,
                COMMITTED.getOrDefault(squad.id, false), battleState,
                Optional.ofNullable(bait),
                REATTACK_AT.getOrDefault(squad.id, -1L), roles,
                new SquadData.Timers(Optional.ofNullable(MID_SWITCH.get(squad.id)),
                        SWITCH_COOLDOWN.getOrDefault(squad.id, -1L),
                        REENGAGE_AT.getOrDefault(squad.id, -1L),
                        VOLLEY_COOLDOWN.getOrDefault(squad.id, -1L),
                        PENDING_VOLLEY.getOrDefault(squad.id, -1L))));
    }

    private static void deletePersistent(UUID id) {
        // Removes the squad from BY_ID and its saved record only. The caller must clear BY_MEMBER
        // and the other per-squad maps.
        BY_ID.remove(id);
        if (activeServer != null) SquadData.get(activeServer).remove(id);
    }

    private static UUID squadIdOf(Mob mob) {
        // Returns the UUID from the single squad tag. It returns null when there is no such tag,
        // more than one, or the suffix is not a valid UUID; restore then clears the mob's metadata
        // in the last two cases.
        UUID found = null;
        for (String tag : mob.entityTags()) {
            if (!tag.startsWith(SQUAD_PREFIX)) continue;
            if (found != null) return null; // ambiguous: more than one squad tag
            try {
                found = UUID.fromString(tag.substring(SQUAD_PREFIX.length()));
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }
        return found;
    }

    private static boolean hasSquadTag(Mob mob) {
        return mob.entityTags().stream()
                .anyMatch(tag -> tag.startsWith(SQUAD_PREFIX));
    }

    /**
     * True for any squad tag at all, even one that squadIdOf would reject.
     */
    public static boolean hasDurableSquadIdentity(Mob mob) { return hasSquadTag(mob); }

    /** Replaces any squad tag so a mob never carries more than one squad ID. */
    private static void setSquadId(Mob mob, UUID id) {
        // Iterates over a copy because removeTag changes the tag set being walked.
        for (String tag : Set.copyOf(mob.entityTags())) {
            if (tag.startsWith(SQUAD_PREFIX)) mob.removeTag(tag);
        }
        mob.addTag(SQUAD_PREFIX + id);
    }

    /** Removes every squad tag, goal and speed bonus from the mob. */
    private static void clearSquadMetadata(Mob mob) {
        // Goals are removed first. clearSquadGoals only removes them while INSTALLED_GOALS still
        // holds this very entity object.
        clearSquadGoals(mob);
        boolean wasBerserk = mob.removeTag(BERSERK_TAG);
        boolean hadSpeedAttribute = mob.removeTag(BERSERK_ATTRIBUTE_TAG);
        // The tags that were present decide the cleanup. The attribute modifier is removed in
        // either case; the infinite speed effect is removed only when the berserk tag stood
        // without the attribute tag.
        if (wasBerserk || hadSpeedAttribute) {
            if (wasBerserk && !hadSpeedAttribute) removeLegacyBerserkPotion(mob);
            AttributeInstance speed = mob.getAttribute(Attributes.MOVEMENT_SPEED);
            if (speed != null) speed.removeModifier(BERSERK_SPEED_ID);
        }
        for (String tag : Set.copyOf(mob.entityTags())) {
            if (tag.startsWith(SQUAD_PREFIX)
                    || tag.startsWith(ROLE_PREFIX)) mob.removeTag(tag);
        }
        // The two-argument remove drops the entry only if it maps to this object, so a newer
        // object with the same UUID stays registered.
        RESTORED_OBJECTS.remove(mob.getUUID(), mob);
        // Living pathfinders get their chest-raid and generic flank state handed back to
        // ChestRaidGoal and FlankGoal.
        if (mob.isAlive() && mob instanceof PathfinderMob pm) {
            ChestRaidGoal.restore(pm);
            FlankGoal.restoreGeneric(pm);
        }
    }

    /** Fixed-size temporary speed that cannot accumulate when applied again. */
    static void applyBerserkSpeed(Mob mob) {
        // A mob with the berserk tag but not the attribute tag may carry the infinite speed
        // effect. That effect is removed before the modifier takes over.
        if (mob.entityTags().contains(BERSERK_TAG)
                && !mob.entityTags().contains(BERSERK_ATTRIBUTE_TAG)) {
            removeLegacyBerserkPotion(mob);
        }
        mob.addTag(BERSERK_TAG);
        mob.addTag(BERSERK_ATTRIBUTE_TAG);
        AttributeInstance speed = mob.getAttribute(Attributes.MOVEMENT_SPEED);
        // ADD_MULTIPLIED_TOTAL with 0.2 multiplies the final speed by 1.2, so 0.25 becomes 0.3.
        // Applying it again updates the same id instead of stacking.
        if (speed != null) speed.addOrUpdateTransientModifier(new AttributeModifier(
                BERSERK_SPEED_ID, 0.2,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    /** Removes the infinite speed effect left by the older berserk marker. */
    private static void removeLegacyBerserkPotion(Mob mob) {
        MobEffectInstance effect = mob.getEffect(MobEffects.SPEED);
        // Only an infinite, amplifier-0 speed effect is removed, so the timed speed given by
        // tactics such as all_in or circle survives.
        if (effect != null && effect.isInfiniteDuration() && effect.getAmplifier() == 0) {
            mob.removeEffect(MobEffects.SPEED);
        }
    }

    /** Roles are stored as prefixed entity tags. */
    private static void addRole(Mob mob, String role) {
        // Does no duplicate check. setFlankRole and installPersistedGoals clear existing flank
        // tags before adding one.
        mob.addTag(ROLE_PREFIX + role);
    }

    private static void clearRoles(Mob mob, String prefix) {
        for (String tag : Set.copyOf(mob.entityTags())) {
            // Matches on ROLE_PREFIX plus the given prefix, so clearRoles(mob, "flank:") leaves
            // reserve and shadow roles alone.
            if (tag.startsWith(ROLE_PREFIX + prefix)) mob.removeTag(tag);
        }
    }

    static boolean hasFlankRole(Mob mob) {
        return mob.entityTags().stream().anyMatch(tag ->
                tag.startsWith(ROLE_PREFIX + "flank:"));
    }

    static void setFlankRole(PathfinderMob mob, double angle) {
        // Tag, goal and FlankGoal state are replaced together. Old flank tags and goals go first,
        // then one tag and one tracked goal at priority 3 are added for the new angle.
        clearRoles(mob, "flank:");
        FlankGoal.removeAll(mob);
        addRole(mob, "flank:" + angle);
        addSquadGoal(mob, 3, new FlankGoal(mob, angle));
    }

    /** Adds a goal and remembers it so it can be removed with the squad. */
    public static void addSquadGoal(PathfinderMob mob, int priority, Goal goal) {
        // An entry for a different object with the same UUID is replaced rather than appended to,
        // so one list never mixes the goals of two entity objects.
        InstalledGoals owned = INSTALLED_GOALS.get(mob.getUUID());
        if (owned == null || owned.entity() != mob) {
            owned = new InstalledGoals(mob, new ArrayList<>());
            INSTALLED_GOALS.put(mob.getUUID(), owned);
        }
        // Recording the goal lets clearSquadGoals remove exactly these instances later, without
        // touching goals installed by other code.
        mob.goalSelector.addGoal(priority, goal);
        owned.goals().add(goal);
    }

    /** Removes only the goals the squad installed on this entity instance. */
    private static void clearSquadGoals(Mob mob) {
        InstalledGoals owned = INSTALLED_GOALS.get(mob.getUUID());
        // An entry that belongs to another object with the same UUID is left in place.
        if (owned == null || owned.entity() != mob) return;
        INSTALLED_GOALS.remove(mob.getUUID());
        for (Goal goal : owned.goals()) mob.goalSelector.removeGoal(goal);
    }

    /** Forgets the runtime references held for this entity instance. */
    public static void releaseRuntimeObject(Mob mob) {
        // Unlike clearSquadMetadata, this removes no tags or goals from the entity. It only
        // forgets references, so a later load of the UUID is treated as new.
        RESTORED_OBJECTS.remove(mob.getUUID(), mob);
        InstalledGoals owned = INSTALLED_GOALS.get(mob.getUUID());
        if (owned != null && owned.entity() == mob) INSTALLED_GOALS.remove(mob.getUUID());
    }

    private static List<String> roleTokensOf(Mob mob) {
        // Tokens are sorted, so persist stores role lists in a stable order.
        return mob.entityTags().stream()
                .filter(tag -> tag.startsWith(ROLE_PREFIX))
                .map(tag -> tag.substring(ROLE_PREFIX.length()))
                .sorted().toList();
    }

    /**
     * Rejoins a loaded mob to its persisted squad. Returns whether the mob is a
     * squad member; missing or contradicting records clear its squad metadata.
     */
    public static boolean restore(Mob mob) {
        // Mobs on a non-server level never join.
        if (!(mob.level() instanceof ServerLevel level)) return false;
        UUID squadId = squadIdOf(mob);
        if (squadId == null) {
            // A squad tag that squadIdOf rejects (two tags or a bad UUID) is wiped, so the mob can
            // be clustered again.
            if (hasSquadTag(mob)) clearSquadMetadata(mob);
            return false;
        }
        // This entity instance already got its goals; restoring again would duplicate them.
        if (RESTORED_OBJECTS.get(mob.getUUID()) == mob) return true;
        activeServer = level.getServer();
        // Nemesis, watcher, probe and runner mobs are pulled out of any squad. detach also removes
        // them from the saved record.
        if (Nemesis.is(mob) || mob.entityTags().contains("escalation.watcher")
                || mob.entityTags().contains("escalation.probe")
                || mob.entityTags().contains("escalation.runner")) {
            detach(mob); return false;
        }
        SquadData.State state = SquadData.get(activeServer).state(squadId);
        UUID liveOwner = Bloodline.ownerOf(mob);
        // The record is rejected when it is missing, has fewer than two members, does not list
        // this mob, or names an owner different from the mob's own Bloodline owner when both
        // exist. A mob still listed is detached so the record shrinks, then its tags are cleared.
        if (state == null || state.members().size() < 2
                || !state.members().contains(mob.getUUID())
                || (state.packOwner().isPresent() && liveOwner != null
                && !state.packOwner().get().equals(liveOwner))) {
            if (state != null && state.members().contains(mob.getUUID())) detach(mob);
            clearSquadMetadata(mob);
            return false;
        }
        // A mob without an owner of its own takes the squad's.
        if (liveOwner == null && state.packOwner().isPresent()) {
            UUID owner = state.packOwner().get();
            Bloodline.transferOwner(mob, owner);
            TrapMemory.transferLatentOwner(mob, owner);
        }
        // The first loaded member of a squad rebuilds the squad's whole runtime state from the
        // record. Later members only register themselves in BY_MEMBER, because the roster was
        // already copied.
        Squad squad = BY_ID.get(squadId);
        if (squad == null) {
            squad = new Squad(squadId);
            squad.members.addAll(state.members());
            squad.packOwner = state.packOwner().orElse(null);
            squad.currentTarget = state.currentTarget().orElse(null);
            squad.withdrew = state.withdrew();
            squad.withdrawAt = state.withdrawAt();
            BY_ID.put(squadId, squad);
            for (UUID member : state.members()) BY_MEMBER.put(member, squad);
            APPROACH_BY_SQUAD.put(squadId, state.approach());
            // A doctrine id not in Doctrine.IDS is dropped, so later lookups never reach an
            // unknown doctrine.
            if (!state.doctrine().isBlank() && Doctrine.IDS.contains(state.doctrine()))
                DOCTRINE_BY_SQUAD.put(squadId, state.doctrine());
            if (state.committed()) COMMITTED.put(squadId, true);
            if (state.armedBait().isPresent()) ARMED_BAIT.put(squadId, state.armedBait().get());
            if (state.withdrew()) {
                // A withdrawn squad without a saved re-attack time gets one 200 ticks from now on
                // the overworld clock.
                long recover = state.reattackAt() >= 0 ? state.reattackAt()
                        : activeServer.overworld().getGameTime() + 200L;
                REATTACK_AT.put(squadId, recover); WITHDRAWN.put(squadId, squad);
            }
            if (state.battle().size() == 8) {
                double[] battle = new double[8];
                for (int i = 0; i < battle.length; i++) battle[i] = state.battle().get(i);
                BATTLE.put(squadId, battle);
            }
            // Only a tactic listed in MID_TACTICS is restored. Timers with a negative saved value
            // count as absent.
            state.timers().midSwitch().filter(MID_TACTICS::contains)
                    .ifPresent(value -> MID_SWITCH.put(squadId, value));
            if (state.timers().switchCooldown() >= 0)
                SWITCH_COOLDOWN.put(squadId, state.timers().switchCooldown());
            if (state.timers().reengageAt() >= 0)
                REENGAGE_AT.put(squadId, state.timers().reengageAt());
            if (state.timers().volleyCooldown() >= 0)
                VOLLEY_COOLDOWN.put(squadId, state.timers().volleyCooldown());
            if (state.timers().pendingVolley() >= 0)
                PENDING_VOLLEY.put(squadId, state.timers().pendingVolley());
        } else BY_MEMBER.put(mob.getUUID(), squad);

        // The saved roles replace the live role tags, so the record wins over whatever the entity
        // carried.
        for (String tag : Set.copyOf(mob.entityTags())) {
            if (tag.startsWith(ROLE_PREFIX)) mob.removeTag(tag);
        }
        for (String role : state.roles().getOrDefault(mob.getUUID(), List.of()))
            addRole(mob, role);
        // Goals are built from the role tags just written, and the mob is recorded in
        // RESTORED_OBJECTS only after that.
        installPersistedGoals(mob, squad, level);
        RESTORED_OBJECTS.put(mob.getUUID(), mob);
        return true;
    }

    /** Reinstalls the goals recorded in the mob's role tags. */
    private static void installPersistedGoals(Mob self, Squad squad, ServerLevel level) {
        // Only pathfinders get role goals. The doctrine and target steps below run for every mob.
        if (self instanceof PathfinderMob pm) {
            FlankGoal.removeAll(pm);
            List<String> roles = roleTokensOf(self);
            // Flank tags are removed before the loop because setFlankRole re-adds the one angle
            // that is kept.
            clearRoles(self, "flank:");
            Double flankAngle = null;
            // Roles are read from a list taken before clearRoles, so flank tokens are still seen.
            // Only the first flank token counts: flank:-70.0 followed by flank:70.0 gives -70.0. A
            // bad number or UUID throws IllegalArgumentException, NumberFormatException being a
            // subclass, and only that token is skipped.
            for (String role : roles) {
                try {
                if (role.startsWith("flank:")) {
                    if (flankAngle == null)
                        flankAngle = Double.parseDouble(role.substring("flank:".length()));
                } else if (role.equals("reserve")) {
                    addSquadGoal(pm, 1, new ReserveGoal(pm));
                } else if (role.startsWith("shadow:")) {
                    addSquadGoal(pm, 2, new ShadowGoal(pm,
                            UUID.fromString(role.substring("shadow:".length()))));
                }
                } catch (IllegalArgumentException malformedOptionalRole) {
                    // A malformed role tag is ignored.
                }
            }
            if (flankAngle != null) setFlankRole(pm, flankAngle);
            // The saved bait gets its BaitGoal back at priority 0. Other members of an armed squad
            // start with no target, so the ambush stays hidden.
            if (self.getUUID().equals(ARMED_BAIT.get(squad.id)))
                addSquadGoal(pm, 0, new BaitGoal(pm));
            else if (ARMED_BAIT.containsKey(squad.id)) self.setTarget(null);
        }
        String doctrine = DOCTRINE_BY_SQUAD.get(squad.id);
        if (doctrine != null && Doctrine.IDS.contains(doctrine))
            Doctrine.byId(doctrine).apply(squad, List.of(self), level);
        // Resume the squad's current target unless it is holding back.
        if (!squad.withdrew && !ARMED_BAIT.containsKey(squad.id)
                && !REENGAGE_AT.containsKey(squad.id) && squad.currentTarget != null) {
            // The target is looked up first as an entity, then as a player on this same level. If
            // the target is in another level or dead, the mob's target is left unchanged.
            Entity candidate = level.getEntity(squad.currentTarget);
            if (candidate instanceof LivingEntity living && living.isAlive())
                self.setTarget(living);
            else {
                ServerPlayer player = level.getServer().getPlayerList()
                        .getPlayer(squad.currentTarget);
                if (player != null && player.level() == level && player.isAlive())
                    self.setTarget(player);
            }
        }
    }

    /** Forms a squad from a set of nearby mobs without a pack owner. */
    public static void form(List<Mob> members) { form(members, null); }

    /** @param packOwner the player the pack gathers around; {@code null} for none */
    public static void form(List<Mob> members, UUID packOwner) {
        // An empty list does nothing. A single mob is still stripped of its old squad membership
        // below, but no squad forms.
        if (members.isEmpty()) return;
        if (members.get(0).level().getServer() != null) {
            activeServer = members.get(0).level().getServer();
        }
        // Hand every proposed member to the pack owner first.
        if (packOwner != null) {
            // Ownership moves before anything else, so Bloodline and TrapMemory already name the
            // new owner by the time the squad is built.
            for (Mob mob : members) {
                Bloodline.transferOwner(mob, packOwner);
                TrapMemory.transferLatentOwner(mob, packOwner);
            }
        }
        // Pull members out of their previous squads; squads left too small are dissolved.
        Set<Squad> oldSquads = new HashSet<>();
        for (Mob mob : members) {
            // clearSquadMetadata drops tags and squad goals before the mob moves, and the old
            // squad's bait is disarmed if it was this mob.
            clearSquadMetadata(mob);
            Squad old = BY_MEMBER.remove(mob.getUUID());
            if (old != null) {
                old.members.remove(mob.getUUID());
                if (mob.getUUID().equals(ARMED_BAIT.get(old.id))) ARMED_BAIT.remove(old.id);
                oldSquads.add(old);
            }
        }
        // Old squads left with fewer than two members are dissolved. The rest get their ledger
        // member count set to the new size and are saved.
        for (Squad old : oldSquads) {
            if (old.members.size() < 2) {
                discardReformedSquad(old);
            } else {
                double[] battle = BATTLE.get(old.id);
                if (battle != null) battle[0] = old.members.size();
                persist(old);
            }
        }
        if (members.size() < 2) return;
        // The new squad is registered under its id before any member is added.
        Squad squad = new Squad();
        BY_ID.put(squad.id, squad);
        squad.packOwner = packOwner;
        // [0]member count [1]damage dealt [2]Σdist [3]Σdist²
        // [4]deaths [5]engaged-at(0=never) [6]last-dealt-at [7]midfight switches
        BATTLE.put(squad.id, new double[] {members.size(), 0, 0, 0, 0, 0, 0, 0});

        // The level is null for a non-server level, which skips the pack lookup, colour, approach
        // and doctrine below.
        ServerLevel level = members.get(0).level() instanceof ServerLevel sl ? sl : null;
        PackData.Pack pack = null;
        int color = 0x4A4A4A;
        if (packOwner != null && level != null) {
            pack = PackData.get(level.getServer()).packFor(packOwner,
                    new McRandom(members.get(0).getRandom()));
            // Red is fixed at 0x40, and the green and blue bits come from the pack name's hash
            // masked by 0xbf each, so neither channel exceeds 0xbf. For example, a hash ending in
            // 0xFFFF gives 0x40BFBF.
            color = 0x400000
                    | (pack.name().hashCode() & 0xbfbf);
            // A fresh squad opens its gambit by what has paid off for this pack.
            APPROACH_BY_SQUAD.put(squad.id, LearningData.get(level.getServer())
                    .bandit("pack:" + packOwner).select(APPROACHES,
                            squadContext(level), new McRandom(members.get(0).getRandom())));
        }

        List<Mob> flankers = new ArrayList<>();
        Mob vanguard = null;
        Mob reserve = null; // held back until the pack commits
        // Each mob lands in one bucket. Skeletons get no role. The first zombie that is a KNIGHT
        // or has at least 24 max health becomes the vanguard. Once two flankers exist, the first
        // plain zombie becomes the reserve. Every other mob flanks.
        for (Mob m : members) {
            squad.members.add(m.getUUID());
            BY_MEMBER.put(m.getUUID(), squad);
            setSquadId(m, squad.id);
            // Any earlier FlankGoal state is cleared before roles are handed out.
            if (m instanceof PathfinderMob pm2) FlankGoal.removeAll(pm2);
            if (m instanceof AbstractSkeleton) {
                // Skeletons take no flank role.
            } else if (m instanceof Zombie z && vanguard == null
                    && (MobClass.of(z) == MobClass.KNIGHT
                        || z.getMaxHealth() >= 24.0F)) {
                vanguard = m;
            } else if (reserve == null && flankers.size() >= 2
                    && m instanceof Zombie z2 && MobClass.of(z2) == null) {
                // Once two flankers exist, the first plain zombie is held in reserve.
                reserve = m;
            } else {
                flankers.add(m);
            }
        }
        // Flankers fan out to approach from different angles rather than stack up.
        // A lone flanker picks a random side.
        for (int i = 0; i < flankers.size(); i++) {
            // Angles are spread evenly from -140 to 140. Two flankers get -140 and 140, three get
            // -140, 0 and 140, and five step by 70. A lone flanker gets +70 or -70 at random.
            double angle = flankers.size() == 1
                    ? (flankers.get(0).getRandom().nextBoolean() ? 70.0 : -70.0)
                    : -140.0 + (280.0 / (flankers.size() - 1)) * i;
            if (flankers.get(i) instanceof PathfinderMob pm2) setFlankRole(pm2, angle);
        }
        // The reserve gets a tagged role and a tracked ReserveGoal at priority 1. A null reserve
        // fails the instanceof test.
        if (reserve instanceof PathfinderMob pm2) {
            addRole(pm2, "reserve");
            addSquadGoal(pm2, 1, new ReserveGoal(pm2));
        }
        // Once every member is in place, the pack's learned doctrine is chosen and applied.
        if (packOwner != null && level != null) {
            // The chosen id is stored whatever apply does. restore and autoCluster later reapply
            // it to single members.
            String doctrine = LearningData.get(level.getServer())
                    .bandit("doctrine:" + packOwner).select(Doctrine.IDS,
                            squadContext(level), new McRandom(members.get(0).getRandom()));
            DOCTRINE_BY_SQUAD.put(squad.id, doctrine);
            Doctrine.byId(doctrine).apply(squad, members, level);
        }
        // Only when a vanguard exists do the creepers in the group get a shadow role naming it,
        // with a tracked ShadowGoal at priority 2.
        if (vanguard != null) {
            // Creepers shadow the vanguard.
            UUID vanguardId = vanguard.getUUID();
            for (Mob m : members) {
                if (m instanceof Creeper creeper) {
                    addRole(creeper, "shadow:" + vanguardId);
                    addSquadGoal(creeper, 2, new ShadowGoal(creeper, vanguardId));
                }
            }
        }
        // Sometimes one member is sent forward as bait while the rest hold back.
        if (packOwner != null && members.size() >= 3
                && members.get(0).getRandom().nextFloat() < 0.4f) {
            // A bait needs a pack owner, at least three members and a 40% roll. The first flanker
            // is preferred, and a bait that is not a pathfinder arms nothing.
            Mob bait = !flankers.isEmpty() ? flankers.get(0) : members.get(0);
            if (bait instanceof PathfinderMob baitPm) {
                ARMED_BAIT.put(squad.id, bait.getUUID());
                addSquadGoal(baitPm, 0, new BaitGoal(baitPm));
                // Everyone but the bait drops their target until the ambush springs.
                for (Mob m : members) if (m != bait) m.setTarget(null);
            }
        }
        // Pack marks apply only when a pack was found. Members with empty feet get dyed boots,
        // every member gets a copy of the pack head over whatever it wore, neither item drops, and
        // only the first member gets the hidden pack name.
        boolean named = false;
        ItemStack packHead = pack == null ? null : packHeadFor(pack.name());
        for (Mob m : members) {
            if (pack == null) break;
            if (m.getItemBySlot(EquipmentSlot.FEET).isEmpty()) {
                ItemStack boots = new ItemStack(Items.LEATHER_BOOTS);
                boots.set(DataComponents.DYED_COLOR, new DyedItemColor(color));
                m.setItemSlot(EquipmentSlot.FEET, boots);
                m.setDropChance(EquipmentSlot.FEET, 0.0f);
            }
            if (packHead != null) {
                m.setItemSlot(EquipmentSlot.HEAD, packHead.copy());
                m.setDropChance(EquipmentSlot.HEAD, 0.0f);
            }
            if (!named) {
                m.setCustomName(Component.literal("§8" + pack.name()));
                m.setCustomNameVisible(false);
                named = true;
            }
        }
        // Saved once, at the end, after roles and bait are set, so the record includes them.
        persist(squad);
    }

    /** Dissolves a squad and all of its state. */
    private static void discardReformedSquad(Squad squad) {
        // Iterates over a copy of the roster. BY_MEMBER.remove with the squad as the value leaves
        // alone any entry that already points at another squad.
        for (UUID uuid : Set.copyOf(squad.members)) {
            BY_MEMBER.remove(uuid, squad);
            if (activeServer == null) continue;
            // Metadata is cleared only for members loaded in some level. Unloaded members keep
            // their tags until restore finds no record for them.
            for (ServerLevel level : activeServer.getAllLevels()) {
                if (level.getEntity(uuid) instanceof Mob condemned) {
                    clearSquadMetadata(condemned);
                }
            }
        }
        squad.members.clear();
        // Every per-squad map is cleared here, then BY_ID and the saved record through
        // deletePersistent.
        APPROACH_BY_SQUAD.remove(squad.id); DOCTRINE_BY_SQUAD.remove(squad.id);
        COMMITTED.remove(squad.id); VOLLEY_COOLDOWN.remove(squad.id);
        PENDING_VOLLEY.remove(squad.id); BATTLE.remove(squad.id);
        MID_SWITCH.remove(squad.id); SWITCH_COOLDOWN.remove(squad.id);
        REENGAGE_AT.remove(squad.id); ARMED_BAIT.remove(squad.id);
        REATTACK_AT.remove(squad.id); WITHDRAWN.remove(squad.id);
        deletePersistent(squad.id);
    }

    /** Player-head skins used as a pack's mark. */
    private static final String[] PACK_HEADS = {
            "MHF_Herobrine", "MHF_PigZombie", "MHF_WSkeleton", "MHF_Enderman",
            "MHF_Ghast", "MHF_Golem", "MHF_Blaze", "MHF_CaveSpider",
            "MHF_Slime", "MHF_TNT", "MHF_Spider", "MHF_LavaSlime",
    };

    /** Builds the named head worn by a pack's members. */
    private static ItemStack packHeadFor(String packName) {
        // The skin is picked by floorMod of the pack name's hash over the PACK_HEADS length. A
        // given name therefore always gets the same head, and negative hashes still map into
        // range.
        ItemStack head = new ItemStack(Items.PLAYER_HEAD);
        head.set(DataComponents.PROFILE, ResolvableProfile.createUnresolved(
                PACK_HEADS[Math.floorMod(packName.hashCode(), PACK_HEADS.length)]));
        head.set(DataComponents.CUSTOM_NAME, Component.literal("§8Mark of " + packName));
        return head;
    }

    /**
     * If a freshly-spawned mob has hostile neighbours hunting the same player,
     * pull it into their squad, or form a new squad with them.
     */
    public static void autoCluster(Mob fresh, UUID nearestPlayer) {
        // Skips mobs already in a squad and mobs on non-server levels. The fresh mob itself must
        // also pass canClusterFor.
        if (BY_MEMBER.containsKey(fresh.getUUID())
                || !(fresh.level() instanceof ServerLevel level)) return;
        if (!canClusterFor(fresh, nearestPlayer)) return;
        // Neighbours are living Monsters within 12 blocks of the fresh mob's box that also qualify
        // for this player.
        List<Monster> near = level.getEntitiesOfClass(Monster.class,
                fresh.getBoundingBox().inflate(12.0),
                m -> m != fresh && m.isAlive() && canClusterFor(m, nearestPlayer));
        if (near.isEmpty()) return;
        // Joining is tried first. The first neighbour whose squad hunts this player, has fewer
        // than eight members and still accepts recruits takes the fresh mob.
        for (Monster m : near) {
            Squad squad = BY_MEMBER.get(m.getUUID());
            if (squad != null && nearestPlayer.equals(squad.packOwner)
                    && squad.members.size() < 8 && acceptsRecruit(squad)) {
                squad.members.add(fresh.getUUID());
                BY_MEMBER.put(fresh.getUUID(), squad);
                setSquadId(fresh, squad.id);
                double[] battle = BATTLE.get(squad.id);
                if (battle != null) battle[0] = squad.members.size();
                if (fresh instanceof PathfinderMob flanker) {
                    FlankGoal.removeAll(flanker);
                    if (!(fresh instanceof AbstractSkeleton)) {
                        // Non-skeleton recruits get a bearing from their UUID: floorMod of the low
                        // bits over 280, minus 140, which gives -140 to 139. A remainder of 210,
                        // for example, gives 70.
                        double bearing = Math.floorMod(
                                fresh.getUUID().getLeastSignificantBits(), 280L) - 140.0;
                        setFlankRole(flanker, bearing);
                    }
                }
                // The squad's stored doctrine is applied to the newcomer alone.
                String doctrine = DOCTRINE_BY_SQUAD.get(squad.id);
                if (doctrine != null && Doctrine.IDS.contains(doctrine))
                    Doctrine.byId(doctrine).apply(squad, List.of(fresh), level);
                persist(squad);
                return;
            }
        }
        // Otherwise, if enough unassigned hostiles are clustered, auto-form a squad.
        List<Monster> cluster = near.stream()
                .filter(m -> !BY_MEMBER.containsKey(m.getUUID())).limit(3).toList();
        // Up to three unsquadded neighbours plus the fresh mob form a new squad owned by this
        // player. At least two neighbours are required, so the smallest squad formed here has
        // three mobs.
        if (cluster.size() >= 2) {
            List<Mob> members = new ArrayList<>();
            members.add(fresh);
            members.addAll(cluster);
            form(members, nearestPlayer);
        }
    }

    private static boolean canClusterFor(Mob mob, UUID playerId) {
        // A tagged mob whose squad isn't loaded can't join another.
        if (hasSquadTag(mob) && !BY_MEMBER.containsKey(mob.getUUID())) return false;
        // Captains, warlords, watchers, probes, runners and nemesis mobs never cluster.
        if (Nemesis.is(mob) || mob.entityTags().contains("escalation.captain")
                || mob.entityTags().contains("escalation.warlord")
                || mob.entityTags().contains("escalation.watcher")
                || mob.entityTags().contains("escalation.probe")
                || mob.entityTags().contains("escalation.runner")) return false;
        // The first ownership source that returns an id decides. A mob owned by a different player
        // is refused, and an unowned one passes.
        UUID owner = Nemesis.ownerOf(mob);
        if (owner == null) owner = WatcherGoal.subjectOf(mob);
        if (owner == null) owner = IntelWar.ownerOf(mob);
        if (owner == null) owner = Rumors.ownerOf(mob);
        if (owner == null) owner = Bloodline.ownerOf(mob);
        if (owner != null && !playerId.equals(owner)) return false;
        // A mob already in a squad qualifies only for that squad's own player.
        Squad squad = BY_MEMBER.get(mob.getUUID());
        return squad == null || playerId.equals(squad.packOwner);
    }

    /** Only recruit into an uncommitted squad that hasn't engaged yet. */
    private static boolean acceptsRecruit(Squad squad) {
        // No recruits for a squad that has withdrawn, armed a bait, taken a target or committed,
        // or that has an engagement time in battle[5].
        if (squad.withdrew || ARMED_BAIT.containsKey(squad.id)
                || squad.currentTarget != null
                || COMMITTED.getOrDefault(squad.id, false)) return false;
        double[] battle = BATTLE.get(squad.id);
        return battle == null || battle[5] == 0;
    }

    /** Whether this mob is still the squad's armed bait. */
    public static boolean isBaitArmed(Mob mob) {
        // True only while ARMED_BAIT still names this mob. springAmbush, onMemberRemoved, detach
        // and form clear it.
        Squad squad = BY_MEMBER.get(mob.getUUID());
        return squad != null && mob.getUUID().equals(ARMED_BAIT.get(squad.id));
    }

    /** Makes this mob the squad's bait; the other members drop their targets. */
    public static boolean armBait(Mob mob) {
        Squad squad = BY_MEMBER.get(mob.getUUID());
        if (squad == null || !(mob instanceof PathfinderMob pathfinder)) return false;
        // A BaitGoal is added only when this mob was not already the bait, so re-arming the same
        // mob does not stack goals. A previously armed mob is not touched here.
        UUID previous = ARMED_BAIT.put(squad.id, mob.getUUID());
        if (!mob.getUUID().equals(previous)) addSquadGoal(pathfinder, 0, new BaitGoal(pathfinder));
        // Other members drop their targets only if they are loaded in the bait's own level.
        for (UUID uuid : squad.members) {
            if (!uuid.equals(mob.getUUID()) && mob.level() instanceof ServerLevel level
                    && level.getEntity(uuid) instanceof Mob other) other.setTarget(null);
        }
        persist(squad);
        return true;
    }

    /** The player this mob's squad hunts, or null. */
    public static UUID packOwnerOf(Mob mob) {
        Squad squad = BY_MEMBER.get(mob.getUUID());
        return squad == null ? null : squad.packOwner;
    }

    /**
     * The engaged members plus every member of their non-withdrawn squads that
     * hunt the given player.
     */
    public static Set<UUID> assaultMembers(
            UUID owner, Collection<UUID> directAttackers) {
        // A null owner or list gives an empty set. Each non-null attacker is included, and a
        // squad's whole roster joins only if the squad hunts this owner and has not withdrawn. The
        // result may include unloaded or dead UUIDs.
        if (owner == null || directAttackers == null) return Set.of();
        LinkedHashSet<UUID> combatants = new LinkedHashSet<>();
        for (UUID attacker : directAttackers) {
            if (attacker == null) continue;
            combatants.add(attacker);
            Squad squad = BY_MEMBER.get(attacker);
            if (squad != null && !squad.withdrew && owner.equals(squad.packOwner)) {
                combatants.addAll(squad.members);
            }
        }
        return Set.copyOf(combatants);
    }

    /** Whether the mob belongs to a non-withdrawn squad hunting this player. */
    public static boolean isActivePackMember(
            UUID owner, UUID candidate) {
        // A null owner or candidate yields false.
        Squad squad = candidate == null ? null : BY_MEMBER.get(candidate);
        return squad != null && !squad.withdrew && owner != null
                && owner.equals(squad.packOwner);
    }

    /** Moves one mob to a new owner without forming a squad. */
    public static void claimFor(Mob mob, UUID owner) {
        // Detaching awards the old squad no loss or withdrawal.
        detach(mob);
        // detach runs first, so the squad tags are gone before the new owner is written.
        Bloodline.transferOwner(mob, owner);
        TrapMemory.transferLatentOwner(mob, owner);
    }

    /**
     * Removes a mob from its squad, both in memory and in the persisted record,
     * without counting it as a loss or withdrawal.
     */
    public static void detach(Mob mob) {
        // Handles both squads held in memory and squads that exist only in SquadData; for the
        // latter it uses the id taken from the mob's tag.
        if (mob.level().getServer() != null) activeServer = mob.level().getServer();
        UUID authoritativeId = squadIdOf(mob);
        // The id is read before clearSquadMetadata runs, because that call removes the tag
        // squadIdOf needs.
        Squad squad = BY_MEMBER.remove(mob.getUUID());
        clearSquadMetadata(mob);
        if (squad == null) {
            // With no loaded squad, the saved record is edited directly. The mob is dropped from
            // the member list; if fewer than two members remain, the record is deleted and the
            // loaded survivors lose their squad tags.
            if (authoritativeId != null && activeServer != null) {
                SquadData data = SquadData.get(activeServer);
                SquadData.State state = data.state(authoritativeId);
                if (state != null && state.members().contains(mob.getUUID())) {
                    List<UUID> remaining = state.members().stream()
                            .filter(member -> !member.equals(mob.getUUID())).toList();
                    if (remaining.size() < 2) {
                        data.remove(authoritativeId);
                        for (UUID member : remaining)
                            for (ServerLevel level : activeServer.getAllLevels())
                                if (level.getEntity(member) instanceof Mob other)
                                    clearSquadMetadata(other);
                    } else data.put(authoritativeId, state.withMembers(remaining));
                }
            }
            return;
        }
        squad.members.remove(mob.getUUID());
        // Detaching the bait disarms the ambush.
        if (mob.getUUID().equals(ARMED_BAIT.get(squad.id)))
            ARMED_BAIT.remove(squad.id);
        if (squad.members.size() < 2) {
            discardReformedSquad(squad);
            return;
        }
        double[] battle = BATTLE.get(squad.id);
        // The ledger's member count drops by one but never below the current size. A count of 6
        // with four members left becomes 5; a count of 4 with four left stays 4.
        if (battle != null)
            battle[0] = Math.max(squad.members.size(), battle[0] - 1);
        persist(squad);
    }

    public static Vec3 squadCentroid(Mob mob) {
        // Averages the positions of the squad's other living members in this mob's level, leaving
        // out the mob itself. Returns null when the mob has no squad, is not on a server level, or
        // no other member is found. Members at x=0 and x=10 give x=5.
        Squad squad = BY_MEMBER.get(mob.getUUID());
        if (squad == null || !(mob.level() instanceof ServerLevel level)) return null;
        double x = 0, y = 0, z = 0; int n = 0;
        for (UUID uuid : squad.members) {
            if (uuid.equals(mob.getUUID())) continue;
            if (level.getEntity(uuid) instanceof Mob m && m.isAlive()) {
                x += m.getX(); y += m.getY(); z += m.getZ(); n++;
            }
        }
        return n == 0 ? null : new Vec3(x / n, y / n, z / n);
    }

    /** Called as the bait engages: the rest of the squad turns on the player. */
    public static boolean springAmbush(Mob bait, Player player) {
        Squad squad = BY_MEMBER.get(bait.getUUID());
        if (squad == null || !(bait.level() instanceof ServerLevel level)) return false;
        // A squad hunting another player ignores this one.
        if (squad.packOwner != null && !squad.packOwner.equals(player.getUUID())) {
            return false;
        }
        // Disarms the bait, commits the squad and sets its target. The bait's own target is left
        // to the caller.
        ARMED_BAIT.remove(squad.id);
        squad.currentTarget = player.getUUID();
        COMMITTED.put(squad.id, true);
        for (UUID uuid : squad.members) {
            if (uuid.equals(bait.getUUID())) continue;
            if (level.getEntity(uuid) instanceof Mob m && m.isAlive()) m.setTarget(player);
        }
        howl(level, squad);
        persist(squad);
        return true;
    }

    /** The pack's player if the bait may lure them, otherwise null. */
    public static ServerPlayer baitSubject(Mob bait) {
        Squad squad = BY_MEMBER.get(bait.getUUID());
        // Null when the mob has no squad, the squad has no owner, or there is no server. Otherwise
        // returns the owner, but only if the owner is online in the bait's level, alive and
        // accepted by ThreatManager.isEligiblePlayer.
        if (squad == null || squad.packOwner == null
                || bait.level().getServer() == null) return null;
        ServerPlayer player = bait.level().getServer().getPlayerList()
                .getPlayer(squad.packOwner);
        return player != null && player.level() == bait.level()
                && ThreatManager.isEligiblePlayer(player) && player.isAlive()
                ? player : null;
    }

    /**
     * When a squad member locks onto a player, the rest of the squad without a
     * target turns on that player too. The first lock also sounds the howl.
     */
    public static void onTargetAcquired(Mob member, LivingEntity target) {
        // Only a player target on a server level counts.
        if (!(target instanceof Player player) || !(member.level() instanceof ServerLevel level)) return;
        Squad squad = BY_MEMBER.get(member.getUUID());
        if (squad == null) return;
        // A squad hunting another player ignores this one.
        if (squad.packOwner != null && !squad.packOwner.equals(player.getUUID())) return;
        // Locking again onto the current target does nothing, so persist and howl run only when
        // the squad's target changes.
        if (!target.getUUID().equals(squad.currentTarget)) {
            // An armed ambush waits for the bait.
            if (ARMED_BAIT.containsKey(squad.id)) return;
            // firstCommit is true only when the squad had no target before, so switching between
            // players never howls again.
            boolean firstCommit = squad.currentTarget == null;
            squad.currentTarget = target.getUUID();
            double[] battle = BATTLE.get(squad.id);
            // battle[5] records the first engagement time once. acceptsRecruit and midFightTick
            // read a non-zero value as the fight having started.
            if (battle != null && battle[5] == 0) battle[5] = level.getGameTime();
            for (UUID uuid : squad.members) {
                if (uuid.equals(member.getUUID())) continue;
                // Members already fighting something keep their target.
                if (level.getEntity(uuid) instanceof Mob other && other.getTarget() == null) {
                    other.setTarget(target);
                }
            }
            if (firstCommit && squad.packOwner != null) howl(level, squad);
            persist(squad);
        }
    }

    /** Plays the pack's call at every living member. */
    private static void howl(ServerLevel level, Squad squad) {
        // One stable voice per pack, derived from the owner (or squad) id.
        int seed = (squad.packOwner == null ? squad.id : squad.packOwner).hashCode();
        // Voice and pitch come from the same seed. floorMod by 4 picks the sound, and the seed
        // shifted right by 8, taken mod 30, sets the pitch; a value of 12 gives 0.67.
        SoundEvent voice = switch (Math.floorMod(seed, 4)) {
            case 0 -> SoundEvents.ZOMBIE_AMBIENT;
            case 1 -> SoundEvents.SKELETON_AMBIENT;
            case 2 -> SoundEvents.SPIDER_AMBIENT;
            default -> SoundEvents.ENDERMAN_STARE;
        };
        float pitch = 0.55f + (Math.floorMod(seed >> 8, 30)) / 100.0f; // 0.55-0.84
        for (UUID uuid : squad.members) {
            // Played at each living member loaded in the given level.
            if (level.getEntity(uuid) instanceof Mob m && m.isAlive()) {
                level.playSound(null, m.getX(), m.getY(), m.getZ(), voice,
                        SoundSource.HOSTILE, 1.2f, pitch);
            }
        }
    }

    /** Records damage each time a squad member lands a hit on the pack's player. */
    public static void recordMemberDamage(Mob member, UUID opponent, double amount) {
        // Hits are counted unless the squad has an owner and the opponent is someone else. An
        // ownerless squad counts every hit.
        Squad squad = BY_MEMBER.get(member.getUUID());
        if (squad != null && !(squad.packOwner != null && !squad.packOwner.equals(opponent))) {
            double[] battle = BATTLE.get(squad.id);
            if (battle != null) {
                battle[1] += amount;
                battle[6] = member.level().getGameTime(); // progress
                if (member.level().getServer() != null)
                    activeServer = member.level().getServer();
                // Saved on every hit, so the damage total and last-hit time survive a restart.
                persist(squad);
            }
        }
    }

    /** Is this mob's squad committed? Mobs outside a squad count as committed. */
    public static boolean isCommitted(Mob mob) {
        Squad squad = BY_MEMBER.get(mob.getUUID());
        return squad == null || COMMITTED.getOrDefault(squad.id, false);
    }

    /** The approach this mob's squad drew. */
    public static String approachOf(Mob mob) {
        Squad squad = BY_MEMBER.get(mob.getUUID());
        return squad == null ? "approach_direct"
                : APPROACH_BY_SQUAD.getOrDefault(squad.id, "approach_direct");
    }

    /**
     * A squad member died: remove it and check the pack's morale. The killer is
     * the player responsible for the death.
     */
    public static void onMemberRemoved(Mob dead, DamageSource source) {
        // The server is captured first, because detach and discardReformedSquad save through
        // activeServer.
        if (dead.level().getServer() != null) {
            activeServer = dead.level().getServer();
        }
        Squad squad = BY_MEMBER.remove(dead.getUUID());
        // A mob not held in memory may still be listed in a saved record, and detach handles that
        // path.
        if (squad == null) {
            detach(dead);
            return;
        }
        clearSquadMetadata(dead);
        squad.members.remove(dead.getUUID());
        // Killing the bait springs the ambush on the killer.
        boolean baitFell = dead.getUUID().equals(ARMED_BAIT.remove(squad.id));
        ServerPlayer killer = ThreatManager.responsiblePlayer(source);
        UUID killerId = killer == null ? null : killer.getUUID();
        // The ambush springs only when the bait died, a player is responsible, and that player is
        // the squad's owner or the squad has none. Every living member then targets the killer,
        // and the squad commits.
        if (baitFell && killer != null
                && (squad.packOwner == null || squad.packOwner.equals(killer.getUUID()))
                && dead.level() instanceof ServerLevel rage) {
            squad.currentTarget = killer.getUUID();
            COMMITTED.put(squad.id, true);
            for (UUID uuid : squad.members) {
                if (rage.getEntity(uuid) instanceof Mob mob && mob.isAlive()) mob.setTarget(killer);
            }
            howl(rage, squad);
        }
        // A death not caused by the pack's player only shrinks the squad.
        if (squad.packOwner != null && !squad.packOwner.equals(killerId)) {
            // Losses to anyone else, including deaths with no responsible player, take the same
            // shrink path as detach: dissolve below two members, otherwise lower the ledger count
            // and save.
            if (squad.members.size() < 2) {
                discardReformedSquad(squad);
            } else {
                double[] battle = BATTLE.get(squad.id);
                if (battle != null)
                    battle[0] = Math.max(squad.members.size(), battle[0] - 1);
                persist(squad);
            }
            return;
        }
        COMMITTED.put(squad.id, true); // a loss is done holding back
        // From here on, the squad's own player caused the death, or the squad has no owner.
        if (dead.level() instanceof ServerLevel level && killer != null) {
            deathStare(dead, squad, level, killer);
        }
        double[] battle = BATTLE.get(squad.id);
        MinecraftServer server = dead.level().getServer();
        if (battle != null && squad.packOwner != null && server != null) {
            ServerPlayer pack = server.getPlayerList().getPlayer(squad.packOwner);
            // The distance from the dead mob to the online owner is added to slots 2 and 3 as d
            // and d², and slot 4 counts the death; an offline owner adds 0. Deaths at 4 and 6
            // blocks add 10 to slot 2 and 52 to slot 3.
            double dist = pack != null ? Math.sqrt(dead.distanceToSqr(pack)) : 0;
            battle[2] += dist; battle[3] += dist * dist; battle[4] += 1;

            // Morale break: whole squad pulls back and scatters (withdraws).
            if (!squad.withdrew && squad.members.size() <= battle[0] * squad.withdrawAt
                    && squad.members.size() >= 2) {
                squad.withdrew = true;
                withdraw(squad, server, pack, battle);
                return;
            }
            // Squad wiped out: settle the defeat.
            if (squad.members.isEmpty()) onSquadDefeated(squad, battle, server, pack, true);
            else persist(squad);
        } else if (squad.members.isEmpty()) {
            // Without a ledger, an owner or a server, an emptied squad is dissolved with no lesson
            // and no pack update.
            discardReformedSquad(squad);
        } else {
            persist(squad);
        }
    }

    /** Pull back away from the player, schedule a re-attack, then settle up. */
    private static void withdraw(Squad squad, MinecraftServer server, ServerPlayer pack,
                                 double[] battle) {
        // The squad target is cleared. Members are moved, and a re-attack is scheduled, only if
        // the owner is online in a server level.
        squad.currentTarget = null;
        if (pack != null && pack.level() instanceof ServerLevel level) {
            for (UUID uuid : squad.members) {
                if (level.getEntity(uuid) instanceof Mob m && m.isAlive()) {
                    // Survivors remember the player they escaped.
                    Bloodline.onSurvived(m, pack.getUUID());
                    m.setTarget(null); // let them actually break contact
                    // Each member heads 30 blocks further along its horizontal line away from the
                    // player. An offset of 3,4 has length 5, so the destination lies 18,24 blocks
                    // beyond the mob. The 0.001 floor avoids dividing by zero when a mob stands on
                    // the player.
                    double dx = m.getX() - pack.getX(), dz = m.getZ() - pack.getZ();
                    double len = Math.max(0.001, Math.sqrt(dx * dx + dz * dz));
                    m.getNavigation().moveTo(m.getX() + dx / len * 30, m.getY(),
                            m.getZ() + dz / len * 30, 1.2);
                    level.sendParticles(ParticleTypes.LARGE_SMOKE, m.getX(), m.getY() + 0.6,
                            m.getZ(), 6, 0.3, 0.4, 0.3, 0.02);
                }
            }
            pack.sendSystemMessage(Component.literal(
                    "§7They fall back into the dark — this isn't over."));
            // The re-attack falls 1200 to 2399 ticks later.
            REATTACK_AT.put(squad.id, pack.level().getGameTime() + 1200 + pack.getRandom().nextInt(1200));
            WITHDRAWN.put(squad.id, squad);
        }
        // The round is settled as a non-wipe, which keeps the approach, doctrine and re-attack
        // entries. The squad is then saved with withdrew set.
        onSquadDefeated(squad, battle, server, pack, false);
        persist(squad);
    }

    /** Settle the pack's record and pass on the lesson of a lost fight. */
    private static void onSquadDefeated(Squad squad, double[] battle, MinecraftServer server,
                                        ServerPlayer pack, boolean wiped) {
        PackData packs = PackData.get(server);
        // Without an online owner, the random source is seeded from the squad id, so the fallback
        // is repeatable for a given squad.
        McRandom rng = new McRandom(pack != null ? pack.getRandom()
                : RandomSource.create(squad.id.getMostSignificantBits()));
        PackData.Pack p = packs.packFor(squad.packOwner, rng);
        String failure = "fair_fight";
        // The failure kind comes from the ledger. With no deaths it stays fair_fight. Under 1
        // damage with a mean death distance over 10 gives ranged_funnel; otherwise a distance
        // variance under 6 gives chokepoint. Deaths at 4 and 6 with 5 damage give a mean of 5 and
        // a variance of 52/2 − 25 = 1, so chokepoint.
        if (battle != null && battle[4] > 0) {
            double meanDist = battle[2] / battle[4];
            double variance = battle[3] / battle[4] - meanDist * meanDist;
            if (battle[1] < 1.0 && meanDist > 10.0) failure = "ranged_funnel";
            else if (variance < 6.0) failure = "chokepoint";
        }
        // The lesson of this round: a surviving runner carries it as a rumor;
        // otherwise it is delivered directly, after a wipe only 60% of the time.
        String approach = APPROACH_BY_SQUAD.get(squad.id);
        String midSwitch = MID_SWITCH.remove(squad.id); // this round's verdict
        String doctrine = DOCTRINE_BY_SQUAD.get(squad.id);
        SWITCH_COOLDOWN.remove(squad.id); REENGAGE_AT.remove(squad.id);
        // A lesson is built only if an approach was drawn, a ledger exists and the owner is online
        // on a server level. The reward is damage over 14, capped at 1, so 7 damage gives 0.5.
        if (approach != null && battle != null && pack != null
                && pack.level() instanceof ServerLevel level) {
            double reward = Math.min(1.0, battle[1] / 14.0);
            Rumors.Lesson lesson = new Rumors.Lesson(approach,
                    Optional.ofNullable(midSwitch),
                    Optional.ofNullable(doctrine),
                    squadContext(level).key(), reward);
            Mob runner = null;
            // After a withdrawal, the first living pathfinder member found carries the lesson as a
            // rumor. If there is none, or after a wipe, the lesson goes straight to the owner, and
            // after a wipe only when a 60% roll passes.
            if (!wiped) for (UUID uuid : squad.members) {
                if (level.getEntity(uuid) instanceof PathfinderMob pm && pm.isAlive()) { runner = pm; break; }
            }
            if (runner != null) Rumors.carry(runner, squad.packOwner, lesson);
            else if (!wiped || pack.getRandom().nextFloat() < 0.6f)
                lesson.deliver(server, squad.packOwner);
        }
        // Either way the pack grows stronger; a wipe also counts as a defeat.
        packs.update(squad.packOwner, new PackData.Pack(p.name(),
                Math.min(1.0, p.strength() + (wiped ? 0.10 : 0.05)),
                p.defeats() + (wiped ? 1 : 0), p.met(), failure));
        // Strength grows by 0.10 after a wipe or 0.05 after a withdrawal, capped at 1.0, so 0.95
        // plus 0.10 becomes 1.0. Only a wipe adds a defeat and sends this message.
        if (wiped && pack != null) {
            pack.sendSystemMessage(Component.literal(
                    "§7" + p.name() + " scatter into the dark... they will not forget this."));
        }
        // Fight-only state is dropped in both cases. A wipe also removes the approach, doctrine,
        // re-attack state and saved record, while a withdrawal keeps them for the second round.
        BATTLE.remove(squad.id); COMMITTED.remove(squad.id);
        VOLLEY_COOLDOWN.remove(squad.id); PENDING_VOLLEY.remove(squad.id);
        ARMED_BAIT.remove(squad.id);
        if (wiped) {
            APPROACH_BY_SQUAD.remove(squad.id); DOCTRINE_BY_SQUAD.remove(squad.id);
            REATTACK_AT.remove(squad.id); WITHDRAWN.remove(squad.id);
            deletePersistent(squad.id);
        }
    }

    /** The learning context used for squad decisions. */
    private static EncounterContext squadContext(ServerLevel level) {
        // Terrain is always OPEN and the last flag is always true, so only daylight varies between
        // the contexts given to the squad bandits.
        return new EncounterContext(EncounterContext.Terrain.OPEN,
                level.isBrightOutside(), true);
    }

    // ---- coordinated behavior ---------------------------------------------

    /** Skeleton members periodically fire a volley at their player. */
    public static void volleyTick(MinecraftServer server) {
        // Each squad is visited once, because the member map's values are collected into a set.
        // Squads without an owner, or whose owner is offline, are skipped.
        long now = server.overworld().getGameTime();
        for (Squad squad : new HashSet<>(BY_MEMBER.values())) {
            if (squad.packOwner == null) continue;
            ServerPlayer player = server.getPlayerList().getPlayer(squad.packOwner);
            if (player == null || !(player.level() instanceof ServerLevel level)) continue;

            // Archers with sight of the player; line of fire is re-checked at
            // release, because cover can change during the wind-up.
            Long fireAt = PENDING_VOLLEY.get(squad.id);
            List<AbstractSkeleton> archers = new ArrayList<>();
            for (UUID uuid : squad.members) {
                // Archers are living skeleton members in the owner's level that are targeting the
                // owner and can see their target.
                if (level.getEntity(uuid) instanceof AbstractSkeleton sk && sk.isAlive()
                        && sk.getTarget() != null && (squad.packOwner == null
                                || squad.packOwner.equals(sk.getTarget().getUUID()))
                        && sk.hasLineOfSight(sk.getTarget())) archers.add(sk);
            }
            // A pending volley blocks a new draw. At release, each archer with no other monster in
            // its line fires, and the zombie leap uses the last such target.
            if (fireAt != null) {
                if (now >= fireAt) {
                    PENDING_VOLLEY.remove(squad.id);
                    LivingEntity volleyTarget = null;
                    for (AbstractSkeleton sk : archers) {
                        if (lineOfFireClear(sk, sk.getTarget())) {
                            Archery.fireAimedShot(sk, sk.getTarget());
                            volleyTarget = sk.getTarget();
                        }
                    }
                    // One zombie within 8 blocks of the volley's target leaps at it.
                    if (volleyTarget != null) for (UUID uuid : squad.members) {
                        if (level.getEntity(uuid) instanceof Zombie melee && melee.isAlive()
                                && melee.distanceToSqr(volleyTarget) < 64) {
                            // The leap pushes 0.8 horizontally toward the target and 0.35 upward.
                            // The first qualifying zombie within 8 blocks (squared distance under
                            // 64) leaps, and the loop ends.
                            double dx = volleyTarget.getX() - melee.getX(),
                                    dz = volleyTarget.getZ() - melee.getZ();
                            double len = Math.max(0.001, Math.sqrt(dx * dx + dz * dz));
                            melee.setDeltaMovement(dx / len * 0.8, 0.35, dz / len * 0.8);
                            melee.setTarget(volleyTarget);
                            melee.swing(InteractionHand.MAIN_HAND);
                            break;
                        }
                    }
                    persist(squad);
                }
                continue;
            }
            // 3+ archers trigger a draw; the volley fires 20 ticks later.
            if (archers.size() < 3) continue;

            // The cooldown is set when the draw starts, at 300 plus 0 to 199 ticks, and the
            // release lands 20 ticks after the draw.
            long ready = VOLLEY_COOLDOWN.getOrDefault(squad.id, 0L);
            if (now < ready) continue;
            VOLLEY_COOLDOWN.put(squad.id, now + 300 + archers.get(0).getRandom().nextInt(200)); // 15–25s
            PENDING_VOLLEY.put(squad.id, now + 20);
            for (AbstractSkeleton sk : archers) {
                sk.playSound(SoundEvents.SKELETON_AMBIENT, 1.3f, 0.7f); // the draw, audible
            }
            persist(squad);
        }
    }

    /** Whether no other monster stands between the shooter and its target. */
    public static boolean lineOfFireClear(Mob shooter, LivingEntity target) {
        // Walks the eye-to-eye line in 1.5-block steps, from 2 blocks out to 1 block short of the
        // target, testing a 1.8-block cube around each point for living monsters other than the
        // shooter. A 10-block line is probed at 2, 3.5, 5, 6.5 and 8.
        Vec3 from = shooter.getEyePosition(), to = target.getEyePosition();
        Vec3 step = to.subtract(from);
        double len = step.length();
        // Eyes at the same point count as a clear line.
        if (len < 0.001) return true;
        step = step.scale(1.0 / len);
        // Start past the shooter's own box and stop short of the target's.
        for (double d = 2.0; d < len - 1.0; d += 1.5) {
            Vec3 probe = from.add(step.scale(d));
            List<Monster> bodies = shooter.level().getEntitiesOfClass(Monster.class,
                    new AABB(probe, probe).inflate(0.9),
                    m -> m != shooter && m.isAlive());
            if (!bodies.isEmpty()) return false;
        }
        return true;
    }

    /** The squad looks at whoever struck down their member, and calls out. */
    public static void deathStare(Mob dead, Squad squad, ServerLevel level, ServerPlayer player) {
        // Only living members loaded in the given level look and call out. When onMemberRemoved
        // calls this, the dead mob is already off the roster.
        for (UUID uuid : squad.members) {
            if (level.getEntity(uuid) instanceof Mob m && m.isAlive()) {
                m.getLookControl().setLookAt(player);
                m.playAmbientSound();
            }
        }
    }

    /** After a withdrawal cool-down the squad returns to attack its player. */
    public static void reattackTick(MinecraftServer server) {
        long now = server.overworld().getGameTime();
        // An explicit iterator lets due entries be removed while REATTACK_AT is being walked.
        Iterator<Map.Entry<UUID, Long>> it = REATTACK_AT.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            if (now < entry.getValue()) continue;
            Squad squad = WITHDRAWN.get(entry.getKey());
            // A due entry with no withdrawn squad or no owner is dropped, along with its saved
            // record.
            if (squad == null || squad.packOwner == null) { it.remove(); WITHDRAWN.remove(entry.getKey()); deletePersistent(entry.getKey()); continue; }
            ServerPlayer player = server.getPlayerList().getPlayer(squad.packOwner);
            // An offline owner pushes the check back 200 ticks, and the later time is saved.
            if (player == null || !(player.level() instanceof ServerLevel level)) { entry.setValue(now + 200); persist(squad); continue; }

            boolean any = false;
            for (UUID uuid : squad.members) {
                if (level.getEntity(uuid) instanceof Mob m && m.isAlive()) {
                    m.setTarget(player);
                    any = true;
                }
            }
            if (any) {
                it.remove(); WITHDRAWN.remove(entry.getKey());
                // A fresh battle ledger and reset squad state for round two.
                squad.withdrew = false; squad.currentTarget = player.getUUID();
                COMMITTED.remove(squad.id);
                // The fresh ledger records engagement at now, so midFightTick's stall clock starts
                // from the return, and battle[0] is the current roster size.
                BATTLE.put(squad.id, new double[] {squad.members.size(), 0, 0, 0, 0, now, 0, 0});
                howl(level, squad);
                player.sendSystemMessage(Component.literal("§7...they're back."));
                persist(squad);
            } else {
                entry.setValue(now + 200); persist(squad); // members not loaded yet
            }
        }
    }

    /**
     * In-fight tactic switch. A squad that is losing or stalled picks a new
     * tactic from its learned choices, at most twice per fight.
     */
    public static void midFightTick(MinecraftServer server) {
        long now = server.overworld().getGameTime();
        for (Squad squad : new HashSet<>(BY_MEMBER.values())) {
            // A squad qualifies only if it has an owner and a target, has not withdrawn, and
            // Warbrain has no fight for that target.
            if (squad.packOwner == null || squad.currentTarget == null || squad.withdrew) continue;
            if (Warbrain.hasFight(squad.currentTarget)) continue; // the Warbrain is driving
            double[] battle = BATTLE.get(squad.id);
            Long reengage = REENGAGE_AT.get(squad.id);
            boolean reengageDue = reengage != null && now >= reengage;
            // Unless a re-engage is due, a switch needs an engaged ledger, fewer than two earlier
            // switches and an expired cooldown.
            if (!reengageDue && (battle == null || battle[5] == 0 || battle[7] >= 2)) continue; // not started / max twice
            if (!reengageDue && now < SWITCH_COOLDOWN.getOrDefault(squad.id, 0L)) continue;
            ServerPlayer player = server.getPlayerList().getPlayer(squad.packOwner);
            if (player == null || !(player.level() instanceof ServerLevel level)) continue;

            // After a circling breather, close in again.
            if (reengageDue) {
                REENGAGE_AT.remove(squad.id);
                for (UUID uuid : squad.members) {
                    if (level.getEntity(uuid) instanceof Mob m && m.isAlive()) m.setTarget(player);
                }
                persist(squad);
                continue;
            }
            // Losing: deaths reach 30% of the squad while the player is above 70% health.
            // Stalling: engaged with no damage landed for 30 seconds.
            boolean losing = battle[4] >= battle[0] * 0.3 && player.getHealth() > player.getMaxHealth() * 0.7;
            // With five members, two deaths exceed 1.5 and count as losing if the player is above
            // 70% health. Stalling means more than 600 ticks since the later of the engagement
            // time and the last damage dealt.
            boolean stalling = now - Math.max(battle[5], battle[6]) > 600;
            if (!losing && !stalling) continue;

            // Each switch costs a 600-tick cooldown and one of the two allowed switches, even when
            // the chosen tactic is press_on, which changes nothing.
            SWITCH_COOLDOWN.put(squad.id, now + 600);
            battle[7] += 1;
            String tactic = LearningData.get(server).bandit("midfight:" + squad.packOwner)
                    .select(MID_TACTICS, squadContext(level),
                            new McRandom(player.getRandom()));
            MID_SWITCH.put(squad.id, tactic);
            switch (tactic) {
                case "circle" -> {
                    // Fan out and hold range around the player.
                    for (UUID uuid : squad.members) {
                        if (level.getEntity(uuid) instanceof Mob m && m.isAlive()) {
                            m.setTarget(null);
                            double dx = m.getX() - player.getX(), dz = m.getZ() - player.getZ();
                            double len = Math.max(0.001, Math.sqrt(dx * dx + dz * dz));
                            // Circle sends each member to a point 14 blocks from the player along
                            // the member's current bearing, with speed for 160 ticks, and
                            // schedules re-engagement 100 ticks later.
                            m.getNavigation().moveTo(player.getX() + dx / len * 14,
                                    m.getY(), player.getZ() + dz / len * 14, 1.15);
                            m.addEffect(new MobEffectInstance(MobEffects.SPEED, 160, 0));
                        }
                    }
                    REENGAGE_AT.put(squad.id, now + 100);
                }
                case "all_in" -> {
                    COMMITTED.put(squad.id, true); // no more holding back
                    for (UUID uuid : squad.members) {
                        if (level.getEntity(uuid) instanceof Mob m && m.isAlive()) {
                            m.setTarget(player);
                            m.addEffect(new MobEffectInstance(MobEffects.SPEED, 300, 0));
                        }
                    }
                    howl(level, squad);
                }
                case "regroup" -> {
                    // The full withdraw machinery: breaks contact, re-attacks later.
                    squad.withdrew = true;
                    // regroup reuses withdraw, which settles the round through onSquadDefeated and
                    // queues the squad for reattackTick.
                    withdraw(squad, server, player, battle);
                }
                default -> {}
            }
            persist(squad);
        }
    }

    /**
     * Counter the player's predicted next move with the squads hunting them:
     * speed buffs, path choices and webs, no teleports.
     */
    public static void counterPredictedMove(ServerPlayer player, String predicted) {
        if (!(player.level() instanceof ServerLevel level)) return;
        // Members of every squad targeting this player are pooled, so several squads can respond
        // together.
        List<Mob> pack = new ArrayList<>();
        for (Squad squad : new HashSet<>(BY_MEMBER.values())) {
            // Only squads currently targeting this player respond.
            if (!player.getUUID().equals(squad.currentTarget)) continue;
            for (UUID uuid : squad.members)
                if (level.getEntity(uuid) instanceof Mob m && m.isAlive()) pack.add(m);
        }
        if (pack.size() < 2) return; // one fighter has nothing to route around
        // Sorted nearest first, so the first entries are the ones sent ahead and the first spider
        // found is the nearest.
        pack.sort(Comparator.comparingDouble(m -> m.distanceToSqr(player)));

        switch (predicted) {
            case "WATER" -> {
                // Looks for water within 24 blocks. The two nearest members path there at speed
                // 1.3 with speed II for 200 ticks.
                BlockPos water = SequenceLearner
                        .nearestWater(level, player.blockPosition(), 24);
                if (water == null) return;
                // The two nearest head for the water; the rest keep pressing.
                for (Mob m : pack.subList(0, Math.min(2, pack.size()))) {
                    m.getNavigation().moveTo(water.getX(), water.getY(), water.getZ(), 1.3);
                    m.addEffect(new MobEffectInstance(MobEffects.SPEED, 200, 1));
                }
            }
            case "TOWER" -> {
                // The nearest member paths to the player's position, and every skeleton targets
                // the player.
                Mob camper = pack.get(0);
                camper.getNavigation().moveTo(player.getX(), player.getY(), player.getZ(), 1.25);
                for (Mob m : pack) if (m instanceof AbstractSkeleton) m.setTarget(player);
            }
            case "RUN" -> {
                Vec3 vel = PlayerMotion.of(player);
                // The intercept point lies the player's velocity times 60 ahead. The web goes at
                // velocity times 30, and only on a loaded air block that WorldRules lets this
                // spider destroy.
                double px = player.getX() + vel.x * 60, pz = player.getZ() + vel.z * 60;
                for (Mob m : pack.subList(0, Math.min(2, pack.size()))) {
                    m.getNavigation().moveTo(px, player.getY(), pz, 1.3);
                    m.addEffect(new MobEffectInstance(MobEffects.SPEED, 200, 1));
                }
                // The nearest spider webs the player's path ahead.
                for (Mob m : pack) if (m instanceof Spider) {
                    BlockPos webPos = BlockPos.containing(
                            player.getX() + vel.x * 30, player.getY(), player.getZ() + vel.z * 30);
                    if (WorldRules.canDestroy(level, webPos, m) && level.isLoaded(webPos)
                            && level.getBlockState(webPos).isAir()) {
                        level.setBlockAndUpdate(webPos, Blocks.COBWEB.defaultBlockState());
                        level.playSound(null, webPos, SoundEvents.SPIDER_AMBIENT,
                                SoundSource.HOSTILE, 1.2f, 0.8f);
                    }
                    // Only the first spider is tried, whether or not its web was placed.
                    break;
                }
            }
            case "SHIELD" -> {
                // Axe wielders rush a shielding player.
                for (Mob m : pack) {
                    // Only mobs holding an axe in the main hand react, gaining speed II for 160
                    // ticks.
                    if (m.getMainHandItem().getItem() instanceof AxeItem) {
                        m.addEffect(new MobEffectInstance(MobEffects.SPEED, 160, 1));
                        m.setTarget(player);
                    }
                }
            }
            default -> {} // nothing to counter
        }
    }

    /** Faint soul particles above each pack member for readability. */
    public static void auraTick(MinecraftServer server) {
        // Particles appear above each living member loaded in the owner's level. Ownerless squads,
        // and squads whose owner is offline, show none.
        for (Squad squad : new HashSet<>(BY_MEMBER.values())) {
            if (squad.packOwner == null) continue;
            ServerPlayer player = server.getPlayerList().getPlayer(squad.packOwner);
            if (player == null || !(player.level() instanceof ServerLevel level)) continue;
            for (UUID uuid : squad.members) {
                if (level.getEntity(uuid) instanceof Mob m && m.isAlive()) {
                    level.sendParticles(ParticleTypes.SOUL, m.getX(),
                            m.getY() + m.getBbHeight() + 0.3, m.getZ(),
                            1, 0.1, 0.05, 0.1, 0.005);
                }
            }
        }
    }
}
