/*
 * Upgrades a freshly spawned hostile mob according to its threat level. upgrade checks
 * eligibility, tags the mob, reads the threat level, rolls elite status and a point budget, and
 * turns them into a SpawnPlan. Unless the plan is vanilla, it then applies size jitter (moving the
 * mob if it no longer fits), equipment, attribute modifiers and type-specific extras, in that
 * order. Behaviors, adaptive enhancements, squad clustering and elite marking follow for every
 * plan. forceColossus is a separate path that turns any mob into a titan, and all modifier ids
 * share the "escalation" namespace through id.
 */
package net.belnenor.upgrade;

import java.util.List;

import net.belnenor.learning.ProfileData;
import net.belnenor.mob.MobClass;
import net.belnenor.threat.ThreatManager;
import net.belnenor.threat.ThreatRamps;
import net.belnenor.util.McRandom;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.skeleton.AbstractSkeleton;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Assembles a {@link SpawnPlan} against a threat level and applies it to a
 * mob: equipment with a low drop chance, vanilla enchanting, and permanent
 * attribute modifiers.
 */
public final class MobUpgrader {

	/** Entity tag marking elite spawns. */
	public static final String ELITE_TAG = "escalation.elite";
	/**
	 * migrateLegacyClassification skips any mob that already carries this tag, so setting it makes
	 * that migration run at most once per mob.
	 */
	private static final String EXPLICIT_CLASSIFICATION_TAG = "escalation.classification_v2";

	// Armor slots in fill order; the item tables below are indexed by tier (0 = none).
	private static final EquipmentSlot[] ARMOR_ORDER = {
			EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
	/**
	 * Indexed as ARMOR[tier][i], where i follows ARMOR_ORDER. Row 0 is empty, so applyEquipment
	 * raises every piece tier to at least 1 before indexing, and tiers run from 1 (leather) to 6
	 * (netherite).
	 */
	private static final Item[][] ARMOR = {
			{},
			{Items.LEATHER_HELMET, Items.LEATHER_CHESTPLATE, Items.LEATHER_LEGGINGS, Items.LEATHER_BOOTS},
			{Items.GOLDEN_HELMET, Items.GOLDEN_CHESTPLATE, Items.GOLDEN_LEGGINGS, Items.GOLDEN_BOOTS},
			{Items.CHAINMAIL_HELMET, Items.CHAINMAIL_CHESTPLATE, Items.CHAINMAIL_LEGGINGS, Items.CHAINMAIL_BOOTS},
			{Items.IRON_HELMET, Items.IRON_CHESTPLATE, Items.IRON_LEGGINGS, Items.IRON_BOOTS},
			{Items.DIAMOND_HELMET, Items.DIAMOND_CHESTPLATE, Items.DIAMOND_LEGGINGS, Items.DIAMOND_BOOTS},
			{Items.NETHERITE_HELMET, Items.NETHERITE_CHESTPLATE, Items.NETHERITE_LEGGINGS, Items.NETHERITE_BOOTS},
	};
	/**
	 * Indexed by plan.weaponTier(); the null at index 0 is never read, because a weapon is only
	 * created when the tier is above 0.
	 */
	private static final Item[] SWORDS = {null, Items.WOODEN_SWORD, Items.STONE_SWORD, Items.GOLDEN_SWORD,
			Items.IRON_SWORD, Items.DIAMOND_SWORD, Items.NETHERITE_SWORD};
	private static final Item[] AXES = {null, Items.WOODEN_AXE, Items.STONE_AXE, Items.GOLDEN_AXE,
			Items.IRON_AXE, Items.DIAMOND_AXE, Items.NETHERITE_AXE};

	/** Chance an upgraded mob drops its gear. */
	private static final float GEAR_DROP_CHANCE = 0.03F;

	private MobUpgrader() {
	}

	/**
	 * Every later cast of mob.level() to ServerLevel in this class depends on this check having
	 * passed.
	 */
	public static boolean eligible(final Mob mob) {
		return mob instanceof Monster
				&& mob.getType() != EntityTypes.WITHER
				&& mob.getType() != EntityTypes.ENDER_DRAGON
				&& mob.level() instanceof ServerLevel;
	}

	/** Plans and applies upgrades to a freshly spawned mob. No-op when ineligible. */
	public static void upgrade(final Mob mob, final boolean allowNaturalClustering) {
		if (!eligible(mob)) {
			return;
		}
		// The tag is set before the threat check, so a mob that returns early below is still
		// marked as classified.
		markExplicitClassification(mob);
		final double tl = ThreatManager.threatLevelFor(mob);
		// A negative threat level ends the method here, so no behaviors, enhancements or elite
		// marking are applied either.
		if (tl < 0) {
			return;
		}
		final RandomSource random = mob.getRandom();
		// rng wraps the same RandomSource. Planning and trait rolls go through rng, while
		// equipment, re-seating and arrows draw from random directly.
		final McRandom rng = new McRandom(random);

		// Elite lottery, plus vendetta pressure from the nearest player's kills of this mob type.
		final boolean elite = SpawnBudget.rollElite(tl, rng)
				|| rng.nextDouble() < vendettaHeat(mob);
		// SpawnBudget.roll gives (tl + bonus) scaled by a factor from 0.75 to 1.25. For example,
		// tl 40 with a bonus of 10 yields 37.5 to 62.5 points.
		final double budget = SpawnBudget.roll(tl, ThreatManager.contextBonus(mob), rng);
		final SpawnPlan plan = SpawnPlanner.plan(tl, budget, elite, rng);

		// isVanilla is true only for a plan with no armor, weapon, enchantment or boosts that is
		// also not elite. Such mobs keep their vanilla size and gear.
		if (!plan.isVanilla()) {
			// Size jitter grows with threat; elites are bigger.
			final double jitter = (rng.nextDouble() - 0.5) * (0.2 + tl / 500.0)
					+ (plan.elite() ? 0.15 : 0.0);
			final AttributeInstance scale = mob.getAttribute(Attributes.SCALE);
			// Jitters under 2% are skipped, and mobs without a SCALE attribute are left unchanged.
			if (scale != null && Math.abs(jitter) > 0.02) {
				scale.addPermanentModifier(new AttributeModifier(
						id("size_jitter"), jitter, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
				// Only growth can create a new overlap, so shrunken mobs are not checked.
				if (jitter > 0 && mob.level() instanceof ServerLevel small) {
					// Bigger hitbox could embed the mob in walls — re-seat it.
					mob.refreshDimensions();
					if (!small.noCollision(mob)) {
						boolean settled = false;
						final double sx = mob.getX();
						final double sy = mob.getY();
						final double sz = mob.getZ();
						// Up to ten random spots within 4 blocks on each horizontal axis are
						// tried. Each spot is placed on the motion-blocking surface, ignoring
						// leaves, and the loop stops at the first one with no collision.
						for (int i = 0; i < 10 && !settled; i++) {
							final double tx = sx + (random.nextDouble() - 0.5) * 8.0;
							final double tz = sz + (random.nextDouble() - 0.5) * 8.0;
							final BlockPos ground = small.getHeightmapPos(
									Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos((int) tx, 0, (int) tz));
							mob.setPos(tx, ground.getY(), tz);
							settled = small.noCollision(mob);
						}
						// If no spot fits, the mob goes back to where it spawned and the size
						// modifier is removed. refreshDimensions then shrinks the hitbox back to
						// its original size.
						if (!settled) {
							mob.setPos(sx, sy, sz);
							scale.removeModifier(id("size_jitter"));
							mob.refreshDimensions();
						}
					}
				}
			}
			// This order matters. applySpecializations checks the offhand and head slots after
			// equipment has filled them, and it reads plan.weaponTier() for zombie classes.
			applyEquipment(mob, plan, random);
			applyAttributes(mob, plan);
			applySpecializations(mob, plan, tl, rng, random);
		}
		// Behaviors install even when the plan is vanilla-identical.
		net.belnenor.behavior.BehaviorInstaller.install(mob, tl, plan.elite());
		AdaptiveEnhancements.assign(mob, tl, plan.elite(), rng);
		// Natural clustering needs the caller's permission, tl of at least 30 and an eligible
		// player within 256.
		if (allowNaturalClustering && tl >= 30.0) {
			final ServerPlayer nearest = nearestPlayer(mob);
			if (nearest != null) {
				net.belnenor.squad.SquadManager.autoCluster(mob, nearest.getUUID());
			}
		}
		// Elites are kept from despawning and get a soul-fire burst. The ServerLevel cast holds
		// because eligible already required that level type.
		if (plan.elite()) {
			mob.addTag(ELITE_TAG);
			mob.setPersistenceRequired();
			((ServerLevel) mob.level()).sendParticles(net.minecraft.core.particles.ParticleTypes.SOUL_FIRE_FLAME,
					mob.getX(), mob.getY() + 1.0, mob.getZ(), 10, 0.3, 0.5, 0.3, 0.01);
		}
	}

	/**
	 * The result is true both for mobs marked elite by upgrade and for persistent mobs tagged by
	 * migrateLegacyClassification.
	 */
	public static boolean isElite(final Mob mob) {
		return mob.entityTags().contains(ELITE_TAG);
	}

	public static void markExplicitClassification(final Mob mob) {
		mob.addTag(EXPLICIT_CLASSIFICATION_TAG);
	}

	/**
	 * For mobs without the classification tag, this records a threat level if no behaviors were
	 * installed. It also treats persistence as the elite marker, since upgrade makes every elite
	 * persistent.
	 */
	public static void migrateLegacyClassification(final Mob mob) {
		if (mob.entityTags().contains(EXPLICIT_CLASSIFICATION_TAG) || !eligible(mob)) return;
		if (!net.belnenor.behavior.BehaviorInstaller.wasInstalled(mob)) {
			net.belnenor.behavior.BehaviorInstaller.recordInstalledThreatLevel(
					mob, net.belnenor.threat.ThreatManager.threatLevelFor(mob));
		}
		if (mob.isPersistenceRequired()) {
			mob.addTag(ELITE_TAG);
		}
		markExplicitClassification(mob);
	}

	/** Turns the mob into a colossus: huge scale, boosted stats and the titan goal stack. */
	public static void forceColossus(final Mob mob, final McRandom rng) {
		// The mob leaves its squad and its encounter tracking is cancelled before the titan
		// changes are applied.
		net.belnenor.squad.SquadManager.detach(mob);
		net.belnenor.learning.EncounterTracker.cancel(mob);
		// size falls between 7 and 10. The modifier adds size - 1 times the base, so a size of 8
		// adds +7 and gives 8 times the base scale.
		final double size = 7.0 + rng.nextDouble() * 3.0;
		mob.addTag("escalation.colossus");
		colossusModifier(mob, Attributes.SCALE, "colossus_scale", size - 1.0,
				AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
		colossusModifier(mob, Attributes.MAX_HEALTH, "colossus_health",
				300 + rng.nextInt(150), AttributeModifier.Operation.ADD_VALUE);
		colossusModifier(mob, Attributes.ATTACK_DAMAGE, "colossus_damage", 2.0,
				AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
		colossusModifier(mob, Attributes.ATTACK_KNOCKBACK, "colossus_kb", 4.0,
				AttributeModifier.Operation.ADD_VALUE);
		colossusModifier(mob, Attributes.KNOCKBACK_RESISTANCE, "colossus_kbr", 1.0,
				AttributeModifier.Operation.ADD_VALUE);
		// A multiplier of -0.35 leaves the titan at 65% of its base movement speed.
		colossusModifier(mob, Attributes.MOVEMENT_SPEED, "colossus_speed", -0.35,
				AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
		colossusModifier(mob, Attributes.STEP_HEIGHT, "colossus_step", 6.0,
				AttributeModifier.Operation.ADD_VALUE);
		colossusModifier(mob, Attributes.FOLLOW_RANGE, "colossus_follow", 48.0,
				AttributeModifier.Operation.ADD_VALUE);
		mob.setHealth(mob.getMaxHealth());
		mob.setPersistenceRequired();
		// "§4" is Minecraft's dark red formatting code. The name is set but hidden, because
		// visibility is turned off on the next line.
		mob.setCustomName(Component.literal("§4" + mob.getName().getString() + " Colossus"));
		mob.setCustomNameVisible(false);
		mob.addTag("escalation.plated");
		installColossusGoals(mob);
	}

	/** Re-installs the titan goal stack on a mob that is a titan. */
	public static void restoreColossusGoals(final Mob mob) {
		// Only mobs that TitanState reports as titans get the goal stack reinstalled; any other
		// mob is left unchanged.
		if (net.belnenor.behavior.TitanState.isTitan(mob)) {
			installColossusGoals(mob);
		}
	}

	private static void installColossusGoals(final Mob mob) {
		// Replace the mod's own goals with the titan stack.
		mob.goalSelector.removeAllGoals(g -> g.getClass().getPackageName().startsWith("net.belnenor"));
		mob.goalSelector.addGoal(1, new net.belnenor.behavior.TitanLeapGoal(mob));
		// The leap goal at priority 1 applies to every branch. Skeletal titans get no grab goal.
		if (mob instanceof net.minecraft.world.entity.monster.skeleton.AbstractSkeleton skeletal) {
			// Skeletal titans snipe and kite instead of grabbing.
			mob.goalSelector.addGoal(0, new net.belnenor.behavior.SharpshooterGoal(skeletal));
			mob.goalSelector.addGoal(2, new net.belnenor.behavior.KiteGoal(skeletal));
		} else if (mob instanceof net.minecraft.world.entity.monster.spider.Spider) {
			mob.addTag("escalation.broodmother");
			mob.goalSelector.addGoal(0, new net.belnenor.behavior.TitanGrabGoal(mob));
			mob.goalSelector.addGoal(2, new net.belnenor.behavior.TitanCombatGoal(mob));
		} else if (mob instanceof net.minecraft.world.entity.monster.zombie.Drowned) {
			mob.addTag("escalation.leviathan");
			mob.goalSelector.addGoal(0, new net.belnenor.behavior.TitanGrabGoal(mob));
			// Drowned is a Monster, which is a PathfinderMob, so this cast holds. SwimPursuitGoal
			// shares priority 1 with the leap goal.
			mob.goalSelector.addGoal(1, new net.belnenor.behavior.SwimPursuitGoal((PathfinderMob) mob));
			mob.goalSelector.addGoal(2, new net.belnenor.behavior.TitanCombatGoal(mob));
		} else {
			mob.goalSelector.addGoal(0, new net.belnenor.behavior.TitanGrabGoal(mob));
			mob.goalSelector.addGoal(1, new net.belnenor.behavior.TitanChargeGoal(mob));
			mob.goalSelector.addGoal(2, new net.belnenor.behavior.TitanCombatGoal(mob));
		}
	}

	/**
	 * Attributes the mob does not have are skipped without error.
	 */
	private static void colossusModifier(final Mob mob, final net.minecraft.core.Holder<Attribute> attribute,
			final String id, final double amount, final AttributeModifier.Operation op) {
		final AttributeInstance instance = mob.getAttribute(attribute);
		if (instance != null) {
			instance.addPermanentModifier(new AttributeModifier(id(id), amount, op));
		}
	}

	private static void applySpecializations(final Mob mob, final SpawnPlan plan,
			final double tl, final McRandom rng, final RandomSource random) {
		if (mob instanceof Zombie) {
			// Zombies may roll a class.
			final MobClass mobClass = MobClass.roll(tl, rng);
			if (mobClass != null) {
				mobClass.apply(mob, plan.weaponTier());
			}
			// Runners: extra speed, likelier against players who escape by running.
			double runChance = tl / 300.0;
			final ServerPlayer near = nearestPlayer(mob);
			if (near != null) {
				runChance += Math.min(0.15, ProfileData.get(((ServerLevel) mob.level()).getServer())
						.profile(near.getUUID()).runEscapes / 400.0);
			}
			// A runner needs tl of at least 35 whatever its chance. The speed bonus is min(0.55,
			// 0.25 + tl/250), for example 0.49 at tl 60, and it reaches the cap at tl 75.
			if (tl >= 35.0 && rng.nextDouble() < runChance) {
				final AttributeInstance sp = mob.getAttribute(Attributes.MOVEMENT_SPEED);
				if (sp != null) {
					sp.addPermanentModifier(new AttributeModifier(id("runner"),
							Math.min(0.55, 0.25 + tl / 250.0), AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
				}
			}
			// More reinforcement calls at higher threat.
			final AttributeInstance reinf = mob.getAttribute(Attributes.SPAWN_REINFORCEMENTS_CHANCE);
			// The reinforcement chance adds tl/300, for example 0.2 at tl 60, and stops at 0.35
			// from tl 105.
			if (reinf != null && tl >= 30.0) {
				reinf.addPermanentModifier(new AttributeModifier(id("reinforcements"),
						Math.min(0.35, tl / 300.0), AttributeModifier.Operation.ADD_VALUE));
			}
		} else if (mob instanceof AbstractSkeleton && tl > 40.0 && random.nextDouble() < tl / 200.0
				&& mob.getItemBySlot(EquipmentSlot.OFFHAND).isEmpty()) {
			// This only runs for a skeleton above tl 40 with an empty offhand that passes a tl/200
			// roll (0.4 at tl 80). One of three potions is picked, with 8 to 23 arrows that never
			// drop.
			final var potion = switch (random.nextInt(3)) {
				case 0 -> Potions.POISON;
				case 1 -> Potions.SLOWNESS;
				default -> Potions.WEAKNESS;
			};
			final ItemStack arrows = PotionContents.createItemStack(Items.TIPPED_ARROW, potion);
			arrows.setCount(8 + random.nextInt(16));
			mob.setItemSlot(EquipmentSlot.OFFHAND, arrows);
			mob.setDropChance(EquipmentSlot.OFFHAND, 0.0F);
		}
		// Rare traits, ramped in by threat.
		if (ThreatRamps.roll(tl, 70.0, 28.0, rng) && rng.nextDouble() < 0.10) {
			mob.addTag("escalation.venomous");
			((ServerLevel) mob.level()).sendParticles(new DustParticleOptions(0x3FAF3F, 1.0F),
					mob.getX(), mob.getY() + 1.0, mob.getZ(), 8, 0.3, 0.5, 0.3, 0.0);
		} else if (mob instanceof Zombie && ThreatRamps.roll(tl, 72.0, 28.0, rng) && rng.nextDouble() < 0.09) {
			mob.addTag("escalation.volatile");
		} else if (ThreatRamps.roll(tl, 62.0, 30.0, rng) && rng.nextDouble() < 0.10) {
			mob.addTag("escalation.spiked");
		}
		// Elites whose head slot is still empty after equipment get a plain leather helmet, so
		// every elite shows headgear.
		if (plan.elite() && mob.getItemBySlot(EquipmentSlot.HEAD).isEmpty()) {
			mob.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.LEATHER_HELMET));
			mob.setDropChance(EquipmentSlot.HEAD, 0.03F);
		}
	}

	private static ServerPlayer nearestPlayer(final Mob mob) {
		return ThreatManager.nearestEligiblePlayer(mob, 256.0);
	}

	/** Vendetta pressure: how often the nearest player already killed this mob type. */
	private static double vendettaHeat(final Mob mob) {
		final ServerPlayer nearest = nearestPlayer(mob);
		if (nearest == null) {
			return 0.0;
		}
		// This adds a second elite chance of kills/2000, capped at 0.12 once kills reach 240. For
		// example, 100 kills add a 0.05 chance that is checked independently of rollElite.
		final int kills = nearest.getStats().getValue(Stats.ENTITY_KILLED, mob.getType());
		return Math.min(0.12, kills / 2000.0);
	}

	private static void applyEquipment(final Mob mob, final SpawnPlan plan, final RandomSource random) {
		final ServerLevel level = (ServerLevel) mob.level();
		ItemStack enchantTarget = ItemStack.EMPTY;

		// Slots fill head first. An occupied slot is left alone but still counts toward
		// armorPieces. Each piece loses 0 to 2 tiers with a floor of 1, so armorTier 4 yields
		// iron, chainmail or gold.
		for (int i = 0; i < plan.armorPieces() && i < ARMOR_ORDER.length; i++) {
			final EquipmentSlot slot = ARMOR_ORDER[i];
			if (mob.getItemBySlot(slot).isEmpty()) {
				final int pieceTier = Math.max(1, plan.armorTier() - random.nextInt(3));
				final ItemStack stack = new ItemStack(ARMOR[pieceTier][i]);
				mob.setItemSlot(slot, stack);
				mob.setDropChance(slot, GEAR_DROP_CHANCE);
				// The first new armor piece becomes the enchant target unless a new weapon
				// replaces it. If neither was added, the existing mainhand item, such as a
				// skeleton's bow, is used.
				if (enchantTarget.isEmpty()) {
					enchantTarget = stack;
				}
			}
		}
		// In this method only zombies with an empty main hand get a weapon.
		if (plan.weaponTier() > 0 && mob instanceof Zombie
				&& mob.getItemBySlot(EquipmentSlot.MAINHAND).isEmpty()) {
			// Players who block often with shields meet axes.
			boolean axes = false;
			final ServerPlayer nearest = nearestPlayer(mob);
			if (nearest != null) {
				final ProfileData.Profile profile = ProfileData.get(level.getServer()).profile(nearest.getUUID());
				// Axes need a shield rate above 0.35 and then a 60% roll. Without a nearest player
				// the weapon is always a sword.
				axes = profile.shieldRate() > 0.35 && random.nextFloat() < 0.6F;
			}
			final ItemStack weapon = new ItemStack((axes ? AXES : SWORDS)[plan.weaponTier()]);
			mob.setItemSlot(EquipmentSlot.MAINHAND, weapon);
			mob.setDropChance(EquipmentSlot.MAINHAND, GEAR_DROP_CHANCE);
			enchantTarget = weapon;
		}
		if (enchantTarget.isEmpty()) {
			enchantTarget = mob.getItemBySlot(EquipmentSlot.MAINHAND);
		}
		if (plan.enchantLevels() > 0 && !enchantTarget.isEmpty()) {
			// The vanilla enchanting algorithm.
			EnchantmentHelper.enchantItem(random, enchantTarget, plan.enchantLevels(),
					level.registryAccess(), java.util.Optional.empty());
		}
	}

	private static void applyAttributes(final Mob mob, final SpawnPlan plan) {
		// boost.ordinal() indexes MODIFIERS, so the list order must match AttributeBoost's
		// declaration order. The amount is boost.amount times count, so an amount of 4 with count
		// 3 adds 12.
		plan.boosts().forEach((boost, count) -> {
			final Modifier m = MODIFIERS.get(boost.ordinal());
			final AttributeInstance attribute = mob.getAttribute(m.attribute());
			if (attribute == null) {
				return; // mob type lacks the attribute
			}
			attribute.addPermanentModifier(new AttributeModifier(
					m.id(), boost.amount * count, m.operation()));
		});
		// Raising max health does not raise current health, so the mob is refilled here.
		if (plan.boosts().containsKey(AttributeBoost.HEALTH)) {
			mob.setHealth(mob.getMaxHealth()); // refill to the new maximum
		}
	}

	private record Modifier(net.minecraft.core.Holder<Attribute> attribute, Identifier id,
			AttributeModifier.Operation operation) {
	}

	/**
	 * Each attribute has one fixed modifier id, so every boost lands as a single modifier whatever
	 * its count.
	 */
	private static final List<Modifier> MODIFIERS = List.of(
			new Modifier(Attributes.MAX_HEALTH, id("health"), AttributeModifier.Operation.ADD_VALUE),
			new Modifier(Attributes.ATTACK_DAMAGE, id("damage"), AttributeModifier.Operation.ADD_MULTIPLIED_BASE),
			new Modifier(Attributes.MOVEMENT_SPEED, id("speed"), AttributeModifier.Operation.ADD_MULTIPLIED_BASE),
			new Modifier(Attributes.FOLLOW_RANGE, id("follow_range"), AttributeModifier.Operation.ADD_VALUE),
			new Modifier(Attributes.KNOCKBACK_RESISTANCE, id("knockback_resistance"), AttributeModifier.Operation.ADD_VALUE));

	/**
	 * All modifier ids share the "escalation" namespace, so removeModifier(id("size_jitter"))
	 * matches the modifier added earlier.
	 */
	private static Identifier id(final String path) {
		return Identifier.fromNamespaceAndPath("escalation", path);
	}
}
