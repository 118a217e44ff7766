/*
 * Turns a mob that kills a player into a nemesis bound to that player, keeping all of its state in
 * entity tags: a marker tag, an owner tag holding the player's UUID and a kill-count tag. promote
 * is the entry point. It either adopts or hardens an existing nemesis, or tags, renames and buffs
 * a new one, and it calls restoreTargeting whenever an owner was newly set. Owner and count are
 * read back by parsing the text after each prefix, and each writer removes old prefixed tags
 * before adding its own, so one tag of each kind remains.
 */
package net.belnenor.packs;

import java.util.Set;
import java.util.UUID;

import net.belnenor.Constants;
import net.belnenor.bloodline.Bloodline;
import net.belnenor.learning.TrapMemory;
import net.belnenor.squad.SquadManager;
import net.belnenor.util.McRandom;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;

/**
 * The Nemesis: a mob that kills a player is promoted into a persistent, named and buffed hunter
 * bound to that player. Owner and kill count live in entity tags; a targeting goal makes it hunt
 * only its owner.
 */
public final class Nemesis {

    private Nemesis() {
    }

    public static final String TAG = "escalation.nemesis";

    /**
     * Each such tag is the prefix followed by a value, either the owner's UUID string or a decimal
     * kill count; readers take the first tag that has the prefix.
     */
    private static final String OWNER_PREFIX = "escalation.nemesis_owner:";
    private static final String KILLS_PREFIX = "escalation.nemesis_kills:";

    public static boolean is(Mob mob) {
        return mob.entityTags().contains(TAG);
    }

    /**
     * Returns the UUID from the first owner tag, or null if there is none or its text is not a
     * valid UUID; it does not look past a malformed tag.
     */
    public static UUID ownerOf(Mob mob) {
        for (String tag : mob.entityTags()) {
            if (tag.startsWith(OWNER_PREFIX)) {
                try {
                    return UUID.fromString(tag.substring(OWNER_PREFIX.length()));
                } catch (IllegalArgumentException ignored) {
                    return null;
                }
            }
        }
        return null;
    }

    public static boolean isFor(Mob mob, ServerPlayer player) {
        // ownerOf may return null, and calling equals on the player's UUID keeps that case false
        // instead of throwing.
        return is(mob) && player.getUUID().equals(ownerOf(mob));
    }

    /**
     * Called when a mob kills a player: an existing nemesis without an owner adopts the victim,
     * and a repeat kill of its owner hardens it further; any other mob becomes a new nemesis.
     */
    public static void promote(Mob killer, ServerPlayer victim) {
        SquadManager.detach(killer);
        if (is(killer)) {
            UUID owner = ownerOf(killer);
            // restoreTargeting installs nothing for an ownerless nemesis, so only this case needs
            // the goal added once the owner is set.
            boolean targetingNeedsInstall = owner == null;
            if (owner == null) {
                setOwner(killer, victim.getUUID());
                Bloodline.transferOwner(killer, victim.getUUID());
                TrapMemory.transferLatentOwner(killer, victim.getUUID());
                owner = victim.getUUID();
            }
            // Only a kill of the owner, including one adopted just above, counts; killing another
            // player changes nothing beyond the squad detach.
            if (owner.equals(victim.getUUID())) {
                // A missing or unreadable count reads as 1 and max keeps it at least 1, so the
                // first repeat kill stores 2, the next 3, and so on.
                int kills = Math.max(1, intTag(killer, KILLS_PREFIX, 1)) + 1;
                replaceIntTag(killer, KILLS_PREFIX, kills);
                setRepeatHealth(killer, kills);
                killer.setHealth(killer.getMaxHealth());
            }
            if (targetingNeedsInstall) {
                restoreTargeting(killer);
            }
            return;
        }
        // A fresh nemesis starts at one kill; the repeat health bonus only comes with a later kill
        // of the same owner.
        killer.addTag(TAG);
        setOwner(killer, victim.getUUID());
        Bloodline.transferOwner(killer, victim.getUUID());
        TrapMemory.transferLatentOwner(killer, victim.getUUID());
        replaceIntTag(killer, KILLS_PREFIX, 1);
        McRandom mcRandom = new McRandom(killer.getRandom());
        String name = killer.getName().getString() + " " + PackNames.nemesisEpithet(mcRandom);
        // The section-sign code colours the name, and the same text is reused in the victim's
        // message below.
        killer.setCustomName(Component.literal("\u00a74" + name));
        killer.setCustomNameVisible(false);
        killer.setPersistenceRequired();
        // buff skips any modifier id already present, so these apply once: +20 max health, and
        // +25% attack damage and +10% speed relative to the base values.
        buff(killer, Attributes.MAX_HEALTH, "nemesis_health", 20.0, AttributeModifier.Operation.ADD_VALUE);
        buff(killer, Attributes.ATTACK_DAMAGE, "nemesis_damage", 0.25, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        buff(killer, Attributes.MOVEMENT_SPEED, "nemesis_speed", 0.10, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        // Healing comes after the buffs so the raised maximum is filled.
        killer.setHealth(killer.getMaxHealth());
        restoreTargeting(killer);
        victim.sendSystemMessage(Component.literal("\u00a74" + name + "\u00a7c has tasted your blood. It remembers."));
        Constants.LOG.info("Nemesis promoted: {} (killed {})", name, victim.getName().getString());
    }

    /**
     * Installs a targeting goal that only picks the nemesis's owner; does nothing for mobs that
     * are not an owned nemesis.
     */
    public static void restoreTargeting(Mob mob) {
        // The owner is read once and captured by the predicate, so the goal keeps targeting that
        // UUID even if the tag changes later; the goal runs at priority 0, checks at random
        // interval 10, and requires sight but not reachability.
        UUID owner = ownerOf(mob);
        if (!is(mob) || owner == null) {
            return;
        }
        mob.targetSelector.addGoal(0, new NearestAttackableTargetGoal<>(mob, Player.class, 10, true, false,
                (candidate, level) -> owner.equals(candidate.getUUID())));
    }

    private static void setOwner(Mob mob, UUID owner) {
        // Iterates a copy so removing tags does not modify the set being walked.
        for (String tag : Set.copyOf(mob.entityTags())) {
            if (tag.startsWith(OWNER_PREFIX)) {
                mob.removeTag(tag);
            }
        }
        mob.addTag(OWNER_PREFIX + owner);
    }

    /**
     * Parses the value of the first tag with the prefix; the fallback is returned both when no tag
     * matches and when that tag is not an integer.
     */
    private static int intTag(Mob mob, String prefix, int fallback) {
        for (String tag : mob.entityTags()) {
            if (tag.startsWith(prefix)) {
                try {
                    return Integer.parseInt(tag.substring(prefix.length()));
                } catch (NumberFormatException ignored) {
                    return fallback;
                }
            }
        }
        return fallback;
    }

    private static void replaceIntTag(Mob mob, String prefix, int value) {
        for (String tag : Set.copyOf(mob.entityTags())) {
            if (tag.startsWith(prefix)) {
                mob.removeTag(tag);
            }
        }
        mob.addTag(prefix + value);
    }

    private static void setRepeatHealth(Mob mob, int kills) {
        AttributeInstance health = mob.getAttribute(Attributes.MAX_HEALTH);
        if (health == null) {
            return;
        }
        // Both ids are removed before adding, so the bonus replaces rather than stacks: (kills -
        // 1) * 10, e.g. 3 kills give +20 on top of the +20 from buff.
        Identifier oldId = Identifier.fromNamespaceAndPath("escalation", "nemesis_health_again");
        Identifier repeatId = Identifier.fromNamespaceAndPath("escalation", "nemesis_repeat_health");
        health.removeModifier(oldId);
        health.removeModifier(repeatId);
        health.addPermanentModifier(new AttributeModifier(
                repeatId,
                Math.max(0, kills - 1) * 10.0,
                AttributeModifier.Operation.ADD_VALUE
        ));
    }

    /**
     * Does nothing when the mob lacks the attribute or already has a modifier with this id in the
     * escalation namespace; ADD_MULTIPLIED_BASE amounts are fractions of the base value.
     */
    private static void buff(Mob mob, Holder<Attribute> attribute, String id, double amount,
                             AttributeModifier.Operation op) {
        AttributeInstance instance = mob.getAttribute(attribute);
        if (instance == null || instance.getModifier(Identifier.fromNamespaceAndPath("escalation", id)) != null) {
            return;
        }
        instance.addPermanentModifier(new AttributeModifier(Identifier.fromNamespaceAndPath("escalation", id), amount, op));
    }
}
