package net.belnenor.packs;

import net.belnenor.EscalationConfig;
import net.belnenor.learning.HuntData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.animal.Animal;

/**
 * The nemesis menaces from range: at threat level 30+, with its owner within 128 blocks and not
 * yet engaged up close, it roars on a cooldown and, while the player is within 64 blocks,
 * kills an animal owned by the player within 16 blocks of itself on a longer cooldown.
 * Both depend on the dread setting; cooldown times are kept in HuntData.
 */
public final class NemesisTaunts {

    private NemesisTaunts() {
    }

    /**
     * Game ticks: at 20 ticks per second, 6000 is five minutes and 48000 is forty minutes.
     */
    private static final long CRY_COOLDOWN = 6000L;
    private static final long KILL_COOLDOWN = 48000L;

    public static void resetTransient() {
    }

    public static void tick(ServerPlayer player, double tl) {
        if (tl < 30 || !EscalationConfig.dread.getAsBoolean() || !(player.level() instanceof ServerLevel level)) {
            return;
        }
        // inflate gives a box, so "within 128" is per axis. If several match, whichever comes
        // first is used.
        Mob nemesis = level.getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(128),
                        mob -> mob.isAlive() && Nemesis.isFor(mob, player)).stream()
                .findFirst().orElse(null);
        if (nemesis == null) {
            return;
        }
        // Already hunting this player up close: no taunts.
        if (nemesis.getTarget() == player && nemesis.distanceToSqr(player) < 1600.0) {
            return;
        }
        // A nemesis within 40 blocks (1600 squared) that targets the player has already returned
        // above.
        long gameTime = level.getGameTime();
        HuntData huntData = HuntData.get(level.getServer());
        HuntData.Hunt hunt = huntData.hunt(player.getUUID());
        // Unset timestamps start at now. Left at Long.MIN_VALUE, the cooldown check would pass at
        // once and the first taunt would fire on first sight.
        if (hunt.lastNemesisCry == Long.MIN_VALUE || hunt.lastNemesisKill == Long.MIN_VALUE) {
            if (hunt.lastNemesisCry == Long.MIN_VALUE) {
                hunt.lastNemesisCry = gameTime;
            }
            if (hunt.lastNemesisKill == Long.MIN_VALUE) {
                hunt.lastNemesisKill = gameTime;
            }
            huntData.markDirty();
        }
        // Once the cooldown has passed, each call has a 40% chance to roar.
        if (gameTime >= hunt.lastNemesisCry + CRY_COOLDOWN && player.getRandom().nextFloat() < 0.4f) {
            hunt.lastNemesisCry = gameTime;
            huntData.markDirty();
            // Pitch varies per individual nemesis.
            float pitch = 0.45f + (Math.floorMod(nemesis.getUUID().hashCode(), 25) / 100.0f);
            // floorMod keeps the offset in 0..24, so the pitch lies in 0.45–0.69 and stays fixed
            // for a given nemesis.
            level.playSound(null, nemesis.getX(), nemesis.getY(), nemesis.getZ(),
                    SoundEvents.WARDEN_ROAR, SoundSource.HOSTILE, 1.1f, pitch);
        }
        // 4096 is 64 squared. The search box is 16 blocks around the nemesis, not the player.
        if (gameTime >= hunt.lastNemesisKill + KILL_COOLDOWN
                && nemesis.distanceToSqr(player) < 4096.0) {
            for (Animal animal : level.getEntitiesOfClass(Animal.class, nemesis.getBoundingBox().inflate(16))) {
                // Compares by reference with the owner's root owner. Only a matching animal uses
                // up the kill cooldown.
                if (animal instanceof OwnableEntity ownable && ownable.getRootOwner() == player) {
                    hunt.lastNemesisKill = gameTime;
                    huntData.markDirty();
                    // Damage of four times max health is meant to kill in one hit. Only the first
                    // matching animal is hit.
                    animal.hurtServer(level, level.damageSources().mobAttack(nemesis), animal.getMaxHealth() * 4.0f);
                    level.playSound(null, animal.getX(), animal.getY(), animal.getZ(),
                            SoundEvents.WARDEN_ATTACK_IMPACT, SoundSource.HOSTILE, 0.8f, 0.6f);
                    return;
                }
            }
        }
    }
}
