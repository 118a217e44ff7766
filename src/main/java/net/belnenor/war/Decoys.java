package net.belnenor.war;

import java.util.UUID;

import net.belnenor.bloodline.Bloodline;
import net.belnenor.learning.HuntData;
import net.belnenor.packs.Nemesis;
import net.belnenor.squad.SquadManager;
import net.belnenor.threat.ThreatManager;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;

/**
 * Decoys: a dressed armor stand that mobs can be sent to instead of a player.
 *
 * <p>Each time a mob destroys a decoy, the hunted player's {@code "decoy"}
 * trap counter on their {@link HuntData.Hunt} grows. After {@link #LEARN_AT}
 * lessons, that player's hunters are no longer fooled.
 */
public final class Decoys {
    private Decoys() {}

    /** After this many destroyed decoys a player's hunters stop being fooled. */
    private static final int LEARN_AT = 2;

    /**
     * Is this armor stand convincing enough to send a mob to? Two or more
     * pieces of armor make it read as someone standing there.
     */
    public static boolean isConvincing(LivingEntity candidate) {
        if (!(candidate instanceof ArmorStand stand)) {
            return false;
        }
        int pieces = 0;
        for (EquipmentSlot slot : new EquipmentSlot[]{
                EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            // Only the four armor slots count, so held items never make a stand convincing.
            if (!stand.getItemBySlot(slot).isEmpty()) {
                pieces++;
            }
        }
        return pieces >= 2;
    }

    /**
     * Is this mob still sendable to a decoy? False once the player it hunts has
     * taught the horde {@link #LEARN_AT} lessons. With no player to hunt, the
     * mob is always fooled.
     */
    public static boolean fooled(Mob mob) {
        if (!(mob.level() instanceof ServerLevel level)) {
            // Off the server, mobs are never sent to decoys.
            return false;
        }
        Player near = subjectFor(mob, level);
        if (near == null) {
            return true;
        }
        // Hunters stay fooled while the count is 0 or 1, and stop once the second decoy has been
        // destroyed.
        return HuntData.get(level.getServer()).hunt(near.getUUID())
                .traps.getOrDefault("decoy", 0) < LEARN_AT;
    }

    /**
     * The stand was destroyed by a mob: the lesson is counted for the player
     * that mob was hunting, or the nearest eligible player if it had no owner.
     */
    public static void onBurn(ArmorStand stand, Mob killer) {
        if (!(stand.level() instanceof ServerLevel level)) {
            return;
        }
        UUID durableOwner = durableOwnerOf(killer);
        Player owner = subjectFor(killer, level);
        // The fallback to the player nearest the stand applies only when the killer has no durable
        // owner at all. An owner who is offline or ineligible gets no lesson, and nobody else
        // does.
        if (owner == null && durableOwner == null) {
            owner = ThreatManager.nearestEligiblePlayer(stand, 64.0);
        }
        if (owner == null) {
            return;
        }
        HuntData data = HuntData.get(level.getServer());
        // merge starts a missing counter at 1.
        data.hunt(owner.getUUID()).traps.merge("decoy", 1, Integer::sum);
        data.markDirty();
    }

    /**
     * The player a mob is hunting: the live eligible owner of its pack, or,
     * only when no durable owner exists, the nearest eligible player.
     */
    private static Player subjectFor(Mob mob, ServerLevel level) {
        UUID owner = durableOwnerOf(mob);
        if (owner == null) {
            return ThreatManager.nearestEligiblePlayer(mob, 64.0);
        }
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(owner);
        // With a durable owner, a player who is absent, dead, in another level or ineligible gives
        // null. There is no fallback to the nearest player.
        return player != null && player.level() == level && player.isAlive()
                && ThreatManager.isEligiblePlayer(player)
                ? player
                : null;
    }

    /**
     * The first owner found wins, in this order: pack, bloodline, nemesis.
     */
    private static UUID durableOwnerOf(Mob mob) {
        UUID owner = SquadManager.packOwnerOf(mob);
        if (owner == null) {
            owner = Bloodline.ownerOf(mob);
        }
        if (owner == null) {
            owner = Nemesis.ownerOf(mob);
        }
        return owner;
    }
}
