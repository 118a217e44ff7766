/*
 * Defines five squad tactics, and apply turns each into concrete changes: extra AI goals on
 * matching mob types, a different withdraw threshold on the Squad, or a flank role value.
 * Lowercase ids round-trip through id and byId for commands.
 */
package net.belnenor.squad;

import java.util.List;
import java.util.Locale;

import net.belnenor.EscalationConfig;
import net.belnenor.behavior.BehaviorInstaller;
import net.belnenor.behavior.ChestRaidGoal;
import net.belnenor.behavior.FeintRetreatGoal;
import net.belnenor.behavior.MinerBreakGoal;
import net.belnenor.behavior.StalkGoal;
import net.belnenor.mob.MobClass;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.monster.zombie.Zombie;

/** Squad-level tactics; apply() adapts a squad's mobs to the doctrine. */
public enum Doctrine {
    AMBUSHER, SIEGER, ATTRITION, BERSERK, SHEPHERD;

    /** The accepted spellings of this enum, for tab completion.
     *  Lowercase, matching {@link #id()}. Derived from the enum. */
    public static final List<String> IDS = java.util.Arrays.stream(Doctrine.values())
            .map(Doctrine::id).toList();

    /**
     * Upper-cases with Locale.ROOT so "sieger" maps to SIEGER under any default locale; an unknown
     * id makes valueOf throw IllegalArgumentException.
     */
    public static Doctrine byId(String id) { return valueOf(id.toUpperCase(Locale.ROOT)); }
    public String id() { return name().toLowerCase(Locale.ROOT); }

    /** Apply this doctrine's adaptations. */
    public void apply(Squad sq, List<Mob> mobs, ServerLevel level) {
        // Each case filters the mob list by type, so mobs of other kinds get nothing. Only
        // ATTRITION and BERSERK change sq.withdrawAt; the other doctrines keep whatever value it
        // already holds.
        switch (this) {
            case AMBUSHER -> {
                for (Mob mob : mobs) if (mob instanceof PathfinderMob pm)
                    SquadManager.addSquadGoal(pm, 2, new StalkGoal(pm, 4.5, 1.0,
                            BehaviorInstaller.personalityOf(pm, false)));
            }
            case SIEGER -> {
                // Zombies already classed as MINER are skipped for the break goal, but they still
                // get the chest raid goal when chest theft is enabled.
                for (Mob mob : mobs) if (mob instanceof Zombie z) {
                    if (MobClass.of(z) != MobClass.MINER)
                        SquadManager.addSquadGoal(z, 2, new MinerBreakGoal(z, 3));
                    if (EscalationConfig.chestTheft.getAsBoolean()) ChestRaidGoal.installSquad(z, 6);
                }
            }
            case ATTRITION -> {
                sq.withdrawAt = 0.75; // withdraws earlier
                for (Mob mob : mobs) if (mob instanceof PathfinderMob pm)
                    SquadManager.addSquadGoal(pm, 1, new FeintRetreatGoal(pm));
            }
            case BERSERK -> {
                sq.withdrawAt = 0.0; // never withdraws
                for (Mob mob : mobs) SquadManager.applyBerserkSpeed(mob);
            }
            case SHEPHERD -> {
                // Only mobs that already have a flank role or carry the escalation.flank tag get a
                // role value. floorMod keeps that value in 95..164 even for negative bits: bits -1
                // gives 95+69 = 164.
                for (Mob mob : mobs) if (mob instanceof PathfinderMob pm
                        && (SquadManager.hasFlankRole(pm) || mob.entityTags().contains("escalation.flank")))
                    SquadManager.setFlankRole(pm, 95 + Math.floorMod(mob.getUUID().getLeastSignificantBits(), 70));
            }
        }
    }
}
