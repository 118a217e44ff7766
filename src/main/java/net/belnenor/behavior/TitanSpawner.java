package net.belnenor.behavior;

import java.util.Optional;

import net.belnenor.threat.ThreatManager;
import net.belnenor.upgrade.MobUpgrader;
import net.belnenor.util.Fx;
import net.belnenor.util.FxWaves;
import net.belnenor.util.McRandom;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/**
 * Assembles a Colossus: places it, aims it at its target, records the encounter threat, and puts
 * on the show — visual-only lightning, explosion and sonic-boom particles, a ground ring, embers,
 * dread mist, and the raid horn, wither and ender dragon sounds.
 */
public final class TitanSpawner {

    private static final Identifier COLOSSUS_ID =
            Identifier.fromNamespaceAndPath("escalation", "colossus");

    private TitanSpawner() {}

    /** Spawns at {@code pos} and engages {@code target}. Returns the live entity (or null). */
    public static Mob spawn(ServerLevel level, BlockPos pos, LivingEntity target) {
        Mob titan = null;

        // The lookup is empty when the type is not registered, which leads to the zombie fallback.
        Optional<Holder.Reference<EntityType<?>>> ref =
                BuiltInRegistries.ENTITY_TYPE.get(COLOSSUS_ID);
        if (ref.isPresent()) {
            // create may give null or a non-Mob; either case also falls back.
            Entity created = ref.get().value().create(level, EntitySpawnReason.EVENT);
            if (created instanceof Mob mob) {
                // +0.5 centres the body on the block.
                mob.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
                level.addFreshEntity(mob);
                titan = mob;
            }
        }

        if (titan == null) {
            // Fallback when no Colossus could be created: a plain zombie forced into a Colossus.
            Mob fallback = (Mob) EntityTypes.ZOMBIE.spawn(level, pos, EntitySpawnReason.EVENT);
            if (fallback != null) {
                MobUpgrader.forceColossus(fallback,
                        new McRandom(level.getRandom()));
            }
            titan = fallback;
        }

        // The target is optional; without one the titan is left untargeted.
        if (titan != null && target != null) {
            titan.setTarget(target);
        }
        if (titan != null) {
            // A player target supplies the threat level. Otherwise it is computed from the titan
            // itself.
            double encounterThreat = target instanceof ServerPlayer targetPlayer
                    ? ThreatManager.threatLevel(targetPlayer)
                    : ThreatManager.threatLevelFor(titan);
            BehaviorInstaller.recordInstalledThreatLevel(titan, encounterThreat);
            MobUpgrader.markExplicitClassification(titan);
        }
        // The result may be null when both the registered type and the zombie fail to spawn.
        return titan;
    }

    /** Runs the spawn spectacle around the Colossus. */
    public static void spectacle(ServerLevel level, Mob titan) {
        // Visual-only lightning strike: no fire, no damage.
        LightningBolt bolt = EntityTypes.LIGHTNING_BOLT.create(level, EntitySpawnReason.EVENT);
        // create may return null, and then the strike is skipped.
        if (bolt != null) {
            bolt.setVisualOnly(true);
            bolt.snapTo(titan.getX(), titan.getY(), titan.getZ());
            level.addFreshEntity(bolt);
        }
        // Explosion bursts around the body and a sonic boom, as particles only.
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, titan.getX(),
                titan.getY() + titan.getBbHeight() / 2.0, titan.getZ(), 2, 1.5, 2.0, 1.5, 0);
        level.sendParticles(ParticleTypes.SONIC_BOOM, titan.getX(), titan.getY() + 1.5,
                titan.getZ(), 1, 0, 0, 0, 0);
        // An expanding shock ring across the ground.
        FxWaves.ring(level, titan.getX(), titan.getY(), titan.getZ(), 20.0, 0.0);

        level.playSound(null, titan.getX(), titan.getY(), titan.getZ(),
                SoundEvents.RAID_HORN.value(), SoundSource.HOSTILE, 4.0F, 0.6F);
        // Embers rise, dread mist settles, and the wither and dragon cries follow.
        Fx.embers(level, titan.getX(), titan.getY() + 2.0, titan.getZ(), 80, 2.2);
        Fx.dreadMist(level, titan.getX(), titan.getY() + 1.0, titan.getZ(), 30);
        level.playSound(null, titan.getX(), titan.getY(), titan.getZ(),
                SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE, 3.0F, 0.55F);
        level.playSound(null, titan.getX(), titan.getY(), titan.getZ(),
                SoundEvents.ENDER_DRAGON_GROWL, SoundSource.HOSTILE, 2.5F, 0.5F);
    }
}
