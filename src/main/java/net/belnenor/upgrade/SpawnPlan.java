package net.belnenor.upgrade;

import java.util.Map;

/**
 * A fully resolved enhancement plan — the spawn budget already spent. Pure
 * data: computed by {@link SpawnPlanner}, applied to the live mob by
 * MobUpgrader.
 */
public record SpawnPlan(
		int armorTier,
		int armorPieces,
		int weaponTier,
		int enchantLevels,
		Map<AttributeBoost, Integer> boosts,
		boolean elite) {

	/**
	 * The plan for a spawn left unchanged.
	 */
	public static final SpawnPlan VANILLA = new SpawnPlan(0, 0, 0, 0, Map.of(), false);

	public boolean isVanilla() {
		// armorTier is ignored, because with zero pieces no armor is placed. Elites are never
		// vanilla.
		return armorPieces == 0 && weaponTier == 0 && enchantLevels == 0 && boosts.isEmpty() && !elite;
	}
}
