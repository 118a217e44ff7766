/*
 * Picks and applies one of three combat classes to a mob. roll turns a threat level into at most
 * one class, and apply tags the mob, sets its main hand and installs attribute modifiers under
 * fixed escalation ids. of reads the class back from the tags. Each apply first runs
 * clearExistingClass, which strips every class tag, every class modifier and the MinerBreakGoal
 * and ScoutGoal goals, so reapplying or switching a class replaces the old one rather than
 * stacking on it.
 */
package net.belnenor.mob;

import java.util.random.RandomGenerator;

import net.belnenor.behavior.MinerBreakGoal;
import net.belnenor.behavior.ScoutGoal;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Combat classes. A mob carrying one of {@link #tag() these tags} has that class's gear and
 * attribute modifiers.
 */
public enum MobClass {
    /** Carries a pickaxe and deals less damage. */
    MINER("miner"),
    /** Slower, with a better sword and extra health. */
    KNIGHT("knight"),
    /** Fast, fragile and unarmed. */
    SCOUT("scout");

    /** Maximum per-mob class chance at full Threat Level. */
    public static final double MAX_CLASS_CHANCE = 0.25;
    private final String id;

    MobClass(String id) { this.id = id; }

    /**
     * The tag is the only record of the class, and both of and clearExistingClass look it up by
     * this string.
     */
    public String tag() { return "escalation.class." + id; }

    public static MobClass of(Mob mob) {
        // Checks classes in declaration order and returns the first tag found, or null when none
        // is present; apply leaves at most one class tag.
        for (MobClass c : values()) if (mob.entityTags().contains(c.tag())) return c;
        return null;
    }

    /** Rolls at most one class; miner is tried first, then knight, then scout at half chance. */
    public static MobClass roll(double threatLevel, RandomGenerator random) {
        // Chance grows linearly with threat: 100 gives 0.25, 40 gives 0.1, and zero or below can
        // never pass. Each later class needs the earlier rolls to fail, so at 100 the odds are
        // 0.25 miner, 0.1875 knight and about 0.07 scout.
        double chance = MAX_CLASS_CHANCE * (threatLevel / 100.0);
        if (random.nextDouble() < chance) return MINER;
        if (random.nextDouble() < chance) return KNIGHT;
        if (random.nextDouble() < chance * 0.5) return SCOUT;
        return null;
    }

    public void apply(Mob mob, int gearTier) {
        clearExistingClass(mob);
        mob.addTag(tag());
        // Tiers below 1 are raised to 1, so index 0, the null slot of the item tables, is never
        // used; the min clamps keep high tiers on netherite.
        int tier = Math.max(1, gearTier);
        switch (this) {
            case MINER -> {
                equip(mob, PICKAXES[Math.min(tier, PICKAXES.length - 1)]);
                // ADD_MULTIPLIED_BASE takes 25% of the base damage away.
                modify(mob, Attributes.ATTACK_DAMAGE, "class_damage", -0.25, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
            }
            case KNIGHT -> {
                // Knights get one tier above a miner: gear tier 1 gives a stone sword, and tier 5
                // or more gives netherite.
                equip(mob, SWORDS[Math.min(tier + 1, SWORDS.length - 1)]);
                modify(mob, Attributes.MOVEMENT_SPEED, "class_speed", -0.15, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
                modify(mob, Attributes.MAX_HEALTH, "class_health", 6.0, AttributeModifier.Operation.ADD_VALUE);
                mob.setHealth(mob.getMaxHealth());
            }
            case SCOUT -> {
                // Scouts go unarmed and never drop their empty hand.
                mob.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
                mob.setDropChance(EquipmentSlot.MAINHAND, 0f);
                modify(mob, Attributes.MOVEMENT_SPEED, "class_speed", 0.40, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
                // This uses its own id, class_health_down, which clearExistingClass removes
                // alongside the knight's class_health.
                modify(mob, Attributes.MAX_HEALTH, "class_health_down", -0.50, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
                mob.setHealth(mob.getMaxHealth());
            }
        }
        // Whatever the class, the mob ends at full health under its new maximum.
        mob.setHealth(mob.getMaxHealth());
    }

    private static void clearExistingClass(Mob mob) {
        mob.goalSelector.removeAllGoals(goal ->
                goal instanceof MinerBreakGoal
                        || goal instanceof ScoutGoal);
        for (MobClass c : values()) mob.removeTag(c.tag());
        remove(mob, Attributes.ATTACK_DAMAGE, "class_damage");
        remove(mob, Attributes.MOVEMENT_SPEED, "class_speed");
        remove(mob, Attributes.MAX_HEALTH, "class_health");
        remove(mob, Attributes.MAX_HEALTH, "class_health_down");
        // Removing health modifiers can drop the maximum below current health, for example a
        // knight at 26 of 26 falling back to a base of 20, so health is clamped before apply
        // raises it again.
        mob.setHealth(Math.min(mob.getHealth(), mob.getMaxHealth()));
    }

    /**
     * Indexed by gear tier 1 to 6, with slot 0 left null.
     */
    private static final Item[] PICKAXES = {
        null, Items.WOODEN_PICKAXE, Items.STONE_PICKAXE, Items.GOLDEN_PICKAXE,
        Items.IRON_PICKAXE, Items.DIAMOND_PICKAXE, Items.NETHERITE_PICKAXE };
    private static final Item[] SWORDS = {
        null, Items.WOODEN_SWORD, Items.STONE_SWORD, Items.GOLDEN_SWORD,
        Items.IRON_SWORD, Items.DIAMOND_SWORD, Items.NETHERITE_SWORD };
    private static void equip(Mob mob, Item item) {
        mob.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(item));
        // Class weapons drop on death at a 3% chance.
        mob.setDropChance(EquipmentSlot.MAINHAND, 0.03f);
    }

    private static void modify(Mob mob, Holder<Attribute> attribute,
                               String idPath, double amount, AttributeModifier.Operation op) {
        AttributeInstance instance = mob.getAttribute(attribute);
        if (instance == null) return;
        // Removing the same id first makes a repeat apply replace the modifier instead of adding a
        // second one with that id. Mobs lacking the attribute are skipped.
        instance.removeModifier(Identifier.fromNamespaceAndPath("escalation", idPath));
        instance.addPermanentModifier(new AttributeModifier(
                Identifier.fromNamespaceAndPath("escalation", idPath), amount, op));
    }

    private static void remove(Mob mob, Holder<Attribute> attribute,
                               String idPath) {
        AttributeInstance instance = mob.getAttribute(attribute);
        if (instance != null) instance.removeModifier(Identifier.fromNamespaceAndPath("escalation", idPath));
    }
}
