/*
 * Turns a dying mob's danger into rewards: scaleExperience multiplies base experience, and
 * addBonusDrops appends extra item entities to a collection the caller supplies. Both read the
 * same inputs: the threat from BehaviorInstaller.installedThreatLevel (given ThreatManager's
 * value), the AdaptiveEnhancements part count and intelligence tier, and the nemesis and elite
 * flags. As a result, a tougher mob scores higher on both.
 */
package net.belnenor.reward;

import java.util.Collection;

import net.belnenor.behavior.BehaviorInstaller;
import net.belnenor.behavior.TitanState;
import net.belnenor.director.BloodMoon;
import net.belnenor.packs.Nemesis;
import net.belnenor.threat.ThreatManager;
import net.belnenor.upgrade.AdaptiveEnhancements;
import net.belnenor.upgrade.MobUpgrader;
import net.belnenor.util.McRandom;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * <h2>Kill rewards that scale with danger.</h2>
 *
 * <p>Escalation mobs scale their rewards with {@code threatLevel}:
 * xp multiplies, harder kills add bonus materials, elites, enhanced
 * and smarter mobs add more, nemeses and titans carry fixed purses,
 * and Blood-Moon kills are generous.</p>
 */
public final class DropScaling {
    private DropScaling() {}

    /**
     * The multiplier is 1 plus threat/100, plus 0.15 per part and 0.08 per tier, plus either 1.5
     * for a nemesis or 0.5 for an elite; these two never stack. Example: threat 50, two parts,
     * tier 1 and elite give 2.38, so a base of 10 returns 24.
     */
    public static int scaleExperience(Mob mob, int base) {
        double threat = BehaviorInstaller.installedThreatLevel(mob, ThreatManager.threatLevelFor(mob));
        double mult = 1.0 + threat / 100.0;
        int parts = AdaptiveEnhancements.count(mob);
        int iq = AdaptiveEnhancements.intelligenceTier(mob);
        mult += parts * 0.15 + iq * 0.08;
        if (Nemesis.is(mob)) {
            mult += 1.5;
        } else if (MobUpgrader.isElite(mob)) {
            mult += 0.5;
        }
        return (int) Math.round(base * mult);
    }

    private static final Item[] SALVAGE = {
        Items.IRON_INGOT, Items.IRON_NUGGET, Items.BONE, Items.GOLD_NUGGET,
        Items.STRING, Items.COAL
    };

    /**
     * Only Monster subclasses get anything, the trophy head included. The head and the nemesis and
     * titan purses ignore threat, and everything after the threat check needs threat above 10.
     * Chance rolls use rng, while stack sizes and salvage choice use random.
     */
    public static void addBonusDrops(Mob mob, Collection<ItemEntity> drops) {
        if (!(mob instanceof Monster)) return;
        double threat = BehaviorInstaller.installedThreatLevel(mob, ThreatManager.threatLevelFor(mob));
        RandomSource random = mob.getRandom();
        McRandom rng = new McRandom(random);
        boolean nemesis = Nemesis.is(mob);
        boolean elite = MobUpgrader.isElite(mob);
        int parts = AdaptiveEnhancements.count(mob);
        int iq = AdaptiveEnhancements.intelligenceTier(mob);

        // Trophy head for named mobs.
        Trophies.addHeadDrop(mob, drops);

        // Nemesis: a fixed purse of diamonds and experience, on top of
        // everything the generic table rolls.
        if (nemesis) {
            // A mob that is both a nemesis and a titan collects both purses.
            drop(mob, drops, new ItemStack(Items.DIAMOND, 1 + random.nextInt(2)));
            drop(mob, drops, new ItemStack(Items.EXPERIENCE_BOTTLE, 2 + random.nextInt(3)));
        }

        // Titans pay a large fixed purse.
        if (TitanState.isTitan(mob)) {
            drop(mob, drops, new ItemStack(
                Items.DIAMOND, 3 + random.nextInt(4)));
            drop(mob, drops, new ItemStack(
                Items.NETHERITE_SCRAP, 1 + random.nextInt(2)));
            drop(mob, drops, new ItemStack(
                Items.EXPERIENCE_BOTTLE, 6 + random.nextInt(6)));
            drop(mob, drops, new ItemStack(
                Items.GOLDEN_APPLE, 1 + random.nextInt(2)));
        }

        if (threat <= 10.0) return;
        // Example: threat 50 gives 0.2, one part adds 0.06, tier 2 adds 0.05 and elite adds 0.25,
        // for 0.56. Odds of 1 or more make the salvage certain.
        double salvageOdds = threat / 250.0 + parts * 0.06 + iq * 0.025;
        if (elite) salvageOdds += 0.25;
        if (rng.nextDouble() < salvageOdds) {
            Item salvage = SALVAGE[random.nextInt(SALVAGE.length)];
            drop(mob, drops, new ItemStack(salvage, 1 + random.nextInt(2)));
        }
        // Enhanced mobs may drop lapis.
        if (parts > 0 && rng.nextDouble()
                < Math.min(0.65, parts * 0.22)) {
            // nextInt(1 + parts) yields 0 to parts, so two parts drop 1–3 lapis. The chance
            // reaches its 0.65 cap at three parts.
            drop(mob, drops, new ItemStack(
                Items.LAPIS_LAZULI, 1 + random.nextInt(1 + parts)));
        }
        // Smart mobs may drop amethyst shards.
        if (iq >= 2 && rng.nextDouble() < 0.20 + iq * 0.08) {
            // Chance is 0.36 at tier 2, and the stack size equals the tier.
            drop(mob, drops, new ItemStack(Items.AMETHYST_SHARD, iq));
        }
        if (threat >= 75.0 && elite) {
            if (rng.nextDouble() < 0.15) {
                drop(mob, drops, new ItemStack(Items.NETHERITE_SCRAP));
            }
            if (rng.nextDouble() < 0.20) {
                drop(mob, drops, new ItemStack(Items.ECHO_SHARD));
            }
            if (rng.nextDouble() < 0.08) {
                drop(mob, drops, new ItemStack(Items.ENCHANTED_GOLDEN_APPLE));
            }
        }
        // getServer is null off the server, which skips the Blood Moon check. During a Blood Moon,
        // each kill above threat 10 gets a guaranteed salvage stack plus a 10% diamond roll.
        if (mob.level().getServer() != null
                && BloodMoon.isActive(mob.level().getServer())) {
            drop(mob, drops, new ItemStack(
                SALVAGE[random.nextInt(SALVAGE.length)], 1 + random.nextInt(2)));
            if (rng.nextDouble() < 0.10) {
                drop(mob, drops, new ItemStack(Items.DIAMOND));
            }
        }
    }

    /**
     * The entity is only added to the collection; nothing here adds it to the level.
     */
    private static void drop(Mob mob, Collection<ItemEntity> drops, ItemStack stack) {
        ItemEntity item = new ItemEntity(mob.level(),
            mob.getX(), mob.getY() + 0.5, mob.getZ(), stack);
        drops.add(item);
    }
}
