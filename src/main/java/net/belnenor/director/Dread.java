/*
 * Plays per-player ambient scares once the Threat Level reaches 25, unless the dread option is off
 * or the player has a quiet night, a silent night or a pending ambush. ambientTick first finds the
 * nearest monster within 15 blocks that Stealth.isSeenBy reports as not seeing the player. It then
 * independently rolls a colossus heartbeat, stalker sounds and mist, a possible lunge, distant
 * particles, thunder growls and footsteps behind the player. Lunges share a per-player cooldown in
 * LAST_SCARE, which resetTransient clears.
 */
package net.belnenor.director;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.belnenor.EscalationConfig;
import net.belnenor.behavior.Stealth;
import net.belnenor.packs.Nemesis;
import net.belnenor.util.Fx;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.levelgen.Heightmap;

public final class Dread {

    private Dread() {}

    /**
     * Game ticks between lunges for one player, half of a 24000-tick day.
     */
    private static final long SCARE_COOLDOWN = 12000L;

    private static final Map<UUID, Long> LAST_SCARE = new HashMap<>();

    public static void resetTransient() { LAST_SCARE.clear(); }

    public static void ambientTick(ServerPlayer player, double threatLevel) {
        if (threatLevel < 25.0) return;
        if (!(player.level() instanceof ServerLevel level)) return;
        if (!EscalationConfig.dread.getAsBoolean()) return;
        if (QuietNights.isQuiet(player)) return;
        if (SilentNight.isSilent(player)) return;
        if (DirectorRuntime.isAmbushPending(player)) return;

        RandomSource random = player.getRandom();

        Mob stalker = nearestUnseenStalker(player, level);

        // Only the first colossus in range drives the heartbeat.
        for (Mob titan : level.getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(40.0),
                m -> m.entityTags().contains("escalation.colossus"))) {
            // Louder the closer the colossus: 12 blocks gives 1.4 − 0.4 = 1.0, and from 33 blocks
            // out the 0.30 floor applies.
            float vol = (float) Math.max(0.30, 1.4 - Math.sqrt(titan.distanceToSqr(player)) / 30.0);
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.WARDEN_HEARTBEAT, SoundSource.HOSTILE, vol, 0.55f);
            break;
        }

        if (stalker != null && random.nextFloat() < 0.35f) {
            level.playSound(null, stalker.getX(), stalker.getY(), stalker.getZ(),
                    ambientOf(stalker), SoundSource.HOSTILE, 0.35f, 0.75f);
            Fx.dreadMist(level, stalker.getX(), stalker.getY() + 0.4, stalker.getZ(), 3);
        }
        // Stalkers without sky above them lunge at 30% odds and those under open sky at 10%;
        // maybeLunge still applies its own distance and cooldown checks.
        if (stalker != null && !level.canSeeSky(stalker.blockPosition())) {
            maybeLunge(player, level, stalker, random, 0.30f);
        } else if (stalker != null) {
            maybeLunge(player, level, stalker, random, 0.10f);
        }

        // Picks a surface point 12 to 18 blocks away in a random direction and shows two particles
        // 0.3 apart there. This happens only if the point is within 12 blocks vertically of the
        // player and its raw light is below 6, and the particles are sent to this player alone.
        if (random.nextFloat() < 0.18f) {
            double angle = random.nextDouble() * Math.PI * 2;
            double dist = 12.0 + random.nextDouble() * 6.0;
            int x = (int) (player.getX() + Math.cos(angle) * dist);
            int z = (int) (player.getZ() + Math.sin(angle) * dist);
            BlockPos pos = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    new BlockPos(x, 0, z));
            if (Math.abs(pos.getY() - player.getY()) < 12.0
                    && level.getRawBrightness(pos, 0) < 6) {
                DustParticleOptions eye = new DustParticleOptions(0xFF2A00, 0.9f);
                double y = pos.getY() + 1.6;
                level.sendParticles(player, eye, false, true, x + 0.35, y, z, 1, 0, 0, 0, 0);
                level.sendParticles(player, eye, false, true, x + 0.65, y, z, 1, 0, 0, 0, 0);
            }
        }

        // Thunder growls need TL 50 and a storm, and are placed up to 30 blocks off horizontally
        // and 20 blocks above.
        if (threatLevel >= 50.0 && level.isThundering() && random.nextFloat() < 0.10f) {
            level.playSound(null,
                    player.getX() + (random.nextDouble() - 0.5) * 60.0,
                    player.getY() + 20.0,
                    player.getZ() + (random.nextDouble() - 0.5) * 60.0,
                    SoundEvents.ENDER_DRAGON_GROWL, SoundSource.HOSTILE, 1.2f, 0.4f);
        }

        if (stalker != null && Nemesis.isFor(stalker, player) && random.nextFloat() < 0.50f) {
            level.playSound(null, stalker.getX(), stalker.getY(), stalker.getZ(),
                    SoundEvents.WARDEN_HEARTBEAT, SoundSource.HOSTILE, 0.8f, 0.7f);
        }

        if (random.nextFloat() < 0.06f) {
            // The negated view vector points behind the player; the angle is jittered by up to
            // ±0.6 radians and the step sound is placed 3 blocks away.
            double angle = Math.atan2(-player.getViewVector(1f).z, -player.getViewVector(1f).x)
                    + (random.nextDouble() - 0.5) * 1.2;
            double sx = player.getX() + Math.cos(angle) * 3.0;
            double sz = player.getZ() + Math.sin(angle) * 3.0;
            level.playSound(null, sx, player.getY(), sz,
                    random.nextBoolean() ? SoundEvents.GRASS_STEP : SoundEvents.STONE_STEP,
                    SoundSource.HOSTILE, 0.25f, 0.9f);
        }
    }

    private static void maybeLunge(ServerPlayer player, ServerLevel level, Mob stalker,
                                   RandomSource random, float chance) {
        long now = level.getGameTime();
        if (now < LAST_SCARE.getOrDefault(player.getUUID(), 0L)) return;
        double d2 = stalker.distanceToSqr(player);
        // Lunges only between 2.5 and 7 blocks (squared 6.25 and 49), and only when the random
        // roll falls within the chance.
        if (d2 > 49.0 || d2 < 6.25 || random.nextFloat() > chance) return;
        // The cooldown starts only when a lunge actually happens, so a failed distance or chance
        // check leaves the next tick free to try again.
        LAST_SCARE.put(player.getUUID(), now + SCARE_COOLDOWN);
        double dx = player.getX() - stalker.getX(), dz = player.getZ() - stalker.getZ();
        // Builds a horizontal unit vector toward the player, with len floored at 0.001 to avoid
        // dividing by zero when the positions coincide. The mob is pushed 0.85 horizontally and
        // 0.42 up, then set to target the player.
        double len = Math.max(0.001, Math.sqrt(dx * dx + dz * dz));
        stalker.setDeltaMovement(dx / len * 0.85, 0.42, dz / len * 0.85);
        stalker.setTarget(player);
        level.playSound(null, stalker.getX(), stalker.getY(), stalker.getZ(),
                SoundEvents.ENDERMAN_STARE, SoundSource.HOSTILE, 1.3f, 1.5f);
    }

    private static Mob nearestUnseenStalker(ServerPlayer player, ServerLevel level) {
        Mob best = null;
        // Starts at 225, the square of 15 blocks, so only monsters strictly closer than the search
        // radius qualify; on a tie the first one found is kept.
        double bestDist = 225.0;
        for (Monster monster : level.getEntitiesOfClass(Monster.class,
                player.getBoundingBox().inflate(15.0))) {
            double d = monster.distanceToSqr(player);
            if (d < bestDist && !Stealth.isSeenBy(monster, player)) {
                bestDist = d;
                best = monster;
            }
        }
        return best;
    }

    private static SoundEvent ambientOf(Mob mob) {
        // Matches by substring of the entity type's string form, with the first match winning;
        // creepers get their primed sound and anything unmatched falls back to the zombie sound.
        String type = mob.getType().toString();
        return type.contains("skeleton") ? SoundEvents.SKELETON_AMBIENT
                : type.contains("spider") ? SoundEvents.SPIDER_AMBIENT
                : type.contains("creeper") ? SoundEvents.CREEPER_PRIMED
                : SoundEvents.ZOMBIE_AMBIENT;
    }
}
