/*
 * Turns a threat level and a budget into a SpawnPlan. The elite flag scales the budget first, and
 * a tiny budget returns the vanilla plan. Otherwise the four categories are visited in a shuffled
 * order, and each one takes a random fraction of whatever budget the earlier categories left.
 * Armor and weapon tiers are capped by the threat level, with a random chance of one extra tier.
 */
package net.belnenor.upgrade;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.random.RandomGenerator;

import net.belnenor.threat.ThreatRamps;

/**
 * Converts a TL-denominated budget into a concrete loadout. Categories are funded in a random
 * order, each taking a random share of what is left of the budget.
 */
public final class SpawnPlanner {

  private static final double[] ARMOR_PIECE_COST = {0, 4, 5, 6, 9, 14, 20};
  private static final double[] WEAPON_COST = {0, 2, 4, 5, 8, 13, 18};
  private static final double ENCHANT_LEVEL_COST = 1.5;
  private static final int MAX_ENCHANT_LEVELS = 30;
  /** TL at which each stat tier becomes reachable at all (index = tier). */
  private static final double[] TIER_MIN_TL = {0, 5, 12, 20, 30, 55, 80};

  private enum Category { ARMOR, WEAPON, ATTRIBUTES, ENCHANTS }

  private SpawnPlanner() {}

  public static SpawnPlan plan(double threatLevel, double budget, boolean elite,
      RandomGenerator random) {
    // Scaling comes before the cutoff, so an elite with budget 1.5 becomes 2.7 and still gets a
    // loadout.
    if (elite) budget *= 1.8;
    if (budget < 2.0) return elite ? withElite(SpawnPlan.VANILLA) : SpawnPlan.VANILLA;

    int armorTier = 0;
    int armorPieces = 0;
    int weaponTier = 0;
    int enchantLevels = 0;
    Map<AttributeBoost, Integer> boosts = new EnumMap<>(AttributeBoost.class);

    List<Category> order = new ArrayList<>(List.of(Category.values()));
    shuffle(order, random);

    // With maxTier 0 the armor and weapon loops below never run, so those categories buy nothing.
    int maxTier = maxTierFor(threatLevel);
    // Occasional overreach: a mob may land one tier above what its TL allows.
    if (maxTier + 1 < TIER_MIN_TL.length && random.nextDouble()
        < ThreatRamps.chance(threatLevel, TIER_MIN_TL[maxTier + 1], 18)) {
      maxTier++;
    }

    for (Category category : order) {
      switch (category) {
        case ARMOR -> {
          double share = budget * (0.30 + random.nextDouble() * 0.30);
          for (int tier = maxTier; tier >= 1; tier--) {
            // Takes the highest allowed tier whose single piece fits the share, then buys as many
            // pieces as fit, at most four. For example, share 17 at tier 2 (cost 5) buys 3 pieces
            // and spends 15, leaving the other 2 in the budget.
            if (ARMOR_PIECE_COST[tier] <= share) {
              armorTier = tier;
              armorPieces = (int) Math.min(4, share / ARMOR_PIECE_COST[tier]);
              budget -= armorPieces * ARMOR_PIECE_COST[tier];
              break;
            }
          }
        }
        case WEAPON -> {
          double share = budget * (0.20 + random.nextDouble() * 0.20);
          for (int tier = maxTier; tier >= 1; tier--) {
            if (WEAPON_COST[tier] <= share) {
              weaponTier = tier;
              budget -= WEAPON_COST[tier];
              break;
            }
          }
        }
        case ATTRIBUTES -> {
          double share = budget * (0.25 + random.nextDouble() * 0.35);
          AttributeBoost[] all = AttributeBoost.values();
          // Up to twelve random draws; a draw that is maxed out or too expensive still uses an
          // attempt, so the share is often not fully spent.
          for (int attempts = 0; attempts < 12 && share > 0; attempts++) {
            AttributeBoost pick = all[random.nextInt(all.length)];
            int owned = boosts.getOrDefault(pick, 0);
            if (owned >= pick.maxPurchases || pick.cost > share) continue;
            boosts.put(pick, owned + 1);
            share -= pick.cost;
            budget -= pick.cost;
          }
        }
        case ENCHANTS -> {
          // This continue moves on to the next category, so when ENCHANTS is shuffled first it is
          // always skipped.
          if (armorPieces == 0 && weaponTier == 0) continue; // nothing to enchant
          double share = budget * (0.15 + random.nextDouble() * 0.25);
          // For example, share 8 gives 5 levels (8 / 1.5 = 5.33, truncated) and spends 7.5.
          enchantLevels = (int) Math.min(MAX_ENCHANT_LEVELS, share / ENCHANT_LEVEL_COST);
          budget -= enchantLevels * ENCHANT_LEVEL_COST;
        }
      }
    }

    SpawnPlan plan = new SpawnPlan(armorTier, armorPieces, weaponTier, enchantLevels,
        Map.copyOf(boosts), elite);
    return elite ? withElite(plan) : plan;
  }

  /**
   * Gives the highest tier whose minimum TL the threat reaches: TL 25 gives tier 3, and TL below 5
   * gives 0.
   */
  static int maxTierFor(double threatLevel) {
    int max = 0;
    for (int tier = 1; tier < TIER_MIN_TL.length; tier++) {
      if (threatLevel >= TIER_MIN_TL[tier]) max = tier;
    }
    return max;
  }

  private static SpawnPlan withElite(SpawnPlan plan) {
    return new SpawnPlan(plan.armorTier(), plan.armorPieces(), plan.weaponTier(),
        plan.enchantLevels(), plan.boosts(), true);
  }

  /**
   * Fisher-Yates shuffle driven by the passed generator, so a seeded generator yields a repeatable
   * order.
   */
  private static <T> void shuffle(List<T> list, RandomGenerator random) {
    for (int i = list.size() - 1; i > 0; i--) {
      int j = random.nextInt(i + 1);
      T tmp = list.get(i);
      list.set(i, list.get(j));
      list.set(j, tmp);
    }
  }
}
