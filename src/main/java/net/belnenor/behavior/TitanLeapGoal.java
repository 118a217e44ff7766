package net.belnenor.behavior;

import java.util.EnumSet;

import net.belnenor.util.Fx;
import net.belnenor.util.FxWaves;
import net.belnenor.util.WorldRules;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The Leaper Colossus: from stage 2 it crouches, screams and hurls itself at a distant target, and
 * EVERY LANDING IS AN EVENT: a quake breaks nearby soft blocks, scars the grass, knocks nearby
 * players back and rolls an expanding dust shockwave outward.
 */
public final class TitanLeapGoal extends Goal {

    /**
     * 400 ticks is 20 s before cooldownScale is applied.
     */
    private static final int COOLDOWN = 400;
    private static final int CROUCH = 15;

    private final Mob titan;
    private int cooldown = 200;
    private int crouch;
    private boolean airborne;
    /**
     * -1 means no shockwave is running.
     */
    private int shockwaveTicks = -1;

    public TitanLeapGoal(Mob titan) {
        this.titan = titan;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
    }

    @Override
    public boolean canUse() {
        if (TitanState.isStaggered(titan) || TitanState.isSleeping(titan)) return false;
        if (TitanState.stage(titan) < 2) return false;
        // While the shockwave plays, the goal stays selectable and skips the cooldown countdown.
        if (shockwaveTicks >= 0) return true;
        // The countdown runs once per canUse poll.
        if (--cooldown > 0) return false;
        LivingEntity target = titan.getTarget();
        if (target == null) {
            // With no target, it checks again 30 polls later.
            cooldown = 30;
            return false;
        }
        double distSq = titan.distanceToSqr(target);
        // Between 16 and 45 blocks away: always leap if navigation has given up,
        // otherwise on a coin flip.
        boolean stuck = titan.getNavigation().isDone() && distSq > 14.0 * 14.0;
        // The target must be 16 to 45 blocks away, compared squared (256 to 2025).
        return distSq > 16.0 * 16.0 && distSq < 45.0 * 45.0
                && (stuck || titan.getRandom().nextFloat() < 0.5f);
    }

    @Override
    public boolean canContinueToUse() {
        // The goal runs through three phases in order: crouch, flight, then shockwave.
        return crouch > 0 || airborne || shockwaveTicks >= 0;
    }

    @Override
    public void start() {
        crouch = CROUCH;
        airborne = false;
        titan.getNavigation().stop();
        titan.level().playSound(null, titan.getX(), titan.getY(), titan.getZ(),
                SoundEvents.RAVAGER_CELEBRATE, SoundSource.HOSTILE, 3.0f, 0.35f); // the wind-up scream
        TitanAnimated.trigger(titan, "leap");
    }

    @Override
    public void stop() {
        // Every ending resets the cooldown, even one where no leap happened.
        cooldown = (int) (COOLDOWN * TitanState.cooldownScale(titan));
        if (titan.entityTags().contains("escalation.enrage2")
                && titan.getRandom().nextFloat() < 0.3f) {
            cooldown = 20; // phase 2 double-leap: sometimes there's no breather at all
        }
        crouch = 0;
        airborne = false;
        shockwaveTicks = -1;
        TitanState.setRecover(titan, 30); // the quake kneels it briefly
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        ServerLevel level = (ServerLevel) titan.level();
        LivingEntity target = titan.getTarget();

        // While the shockwave runs, it takes the whole tick.
        if (shockwaveTicks >= 0) {
            shockwave(level);
            return;
        }
        if (crouch > 0) {
            // The telegraph: crouched, glaring, dust gathering under it.
            titan.setPose(Pose.CROUCHING);
            if (target != null) TitanState.face(titan, target);
            level.sendParticles(ParticleTypes.CLOUD, titan.getX(), titan.getY() + 0.2, titan.getZ(),
                    6, 1.5, 0.1, 1.5, 0.02);
            crouch--;
            // If the target is gone when the crouch ends, there is no launch. The goal ends with
            // airborne still false.
            if (crouch == 0 && target != null) {
                double dx = target.getX() - titan.getX();
                double dz = target.getZ() - titan.getZ();
                // The floor of 1 keeps the direction division finite when the target is directly
                // overhead.
                double dist = Math.max(1.0, Math.sqrt(dx * dx + dz * dz));
                // Ballistic hurl scaled to the horizontal distance.
                double speed = Math.min(2.4, 0.75 + dist * 0.05);
                titan.setDeltaMovement(dx / dist * speed, 0.9 + dist * 0.012, dz / dist * speed);
                airborne = true;
                titan.setPose(Pose.STANDING);
                level.playSound(null, titan.getX(), titan.getY(), titan.getZ(),
                        SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 2.5f, 0.4f);
                level.sendParticles(ParticleTypes.EXPLOSION, titan.getX(), titan.getY() + 0.3,
                        titan.getZ(), 2, 0.8, 0.2, 0.8, 0);
            }
            return;
        }
        // Landing is the first grounded tick after launch.
        if (airborne && titan.onGround()) {
            airborne = false;
            quake(level);
            // Setting 0 starts shockwave() on the next tick.
            shockwaveTicks = 0; // the expanding ground shockwave follows
        }
    }

    // Landing impact: a rounded crater of soft blocks, grass scarred to coarse dirt, and damage,
    // knockback and slowness for every player within 8 blocks.
    private void quake(ServerLevel level) {
        level.playSound(null, titan.getX(), titan.getY(), titan.getZ(),
                SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 3.5f, 0.25f);
        level.playSound(null, titan.getX(), titan.getY(), titan.getZ(),
                SoundEvents.WITHER_BREAK_BLOCK, SoundSource.HOSTILE, 3.0f, 0.4f);
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, titan.getX(), titan.getY() + 0.5,
                titan.getZ(), 1, 0, 0, 0, 0);
        FxWaves.ring(level, titan.getX(), titan.getY(), titan.getZ(), 16.0, 2.5);  // surface ripple ring
        Fx.debris(level, titan.getX(), titan.getY() + 0.5, titan.getZ(), 30, 2.5);  // lifted rubble cloud
        // The crater only bites when griefing is allowed and the block may be destroyed here.
        BlockPos feet = titan.blockPosition();
        boolean griefing = WorldRules.canGrief(level, titan);
        int broken = 0;
        // Only the 7x4x7 box around the feet is scanned.
        for (BlockPos pos : BlockPos.betweenClosed(
                feet.offset(-3, -1, -3), feet.offset(3, 2, 3))) {
            // At most 40 blocks break per landing.
            if (broken >= 40) break;
            // distSqr 10.24 is 3.2 squared.
            if (pos.distSqr(feet) > 3.2 * 3.2) continue; // rounded blast, not a box
            BlockState state = level.getBlockState(pos);
            // Blocks that don't block motion and any block with a block entity are left alone.
            if (state.isAir() || !state.blocksMotion() || level.getBlockEntity(pos) != null) continue;
            float hardness = state.getDestroySpeed(level, pos);
            // Negative hardness marks unbreakable blocks.
            if (hardness < 0 || hardness > 3.0f) continue; // soft blocks only, never unbreakable ones
            if (!griefing || !WorldRules.canDestroy(level, pos, titan)) continue;
            if (titan.getRandom().nextFloat() < 0.65f) {
                // Broken blocks drop items; 512 is the neighbour-update limit.
                level.destroyBlock(pos, true, titan, 512);
                broken++;
            }
        }
        // CRACK THE GROUND: grass under a wider ring turns to coarse dirt, as if it took the
        // Colossus's weight.
        for (BlockPos scar : BlockPos.betweenClosed(
                feet.offset(-4, -1, -4), feet.offset(4, -1, 4))) {
            if (!griefing || !WorldRules.canDestroy(level, scar, titan)) continue;
            if (!level.getBlockState(scar).is(Blocks.GRASS_BLOCK)) continue;
            if (titan.getRandom().nextFloat() < 0.5f) {
                level.setBlockAndUpdate(scar, Blocks.COARSE_DIRT.defaultBlockState());
            }
        }
        for (Player victim : level.getEntitiesOfClass(Player.class, titan.getBoundingBox().inflate(8.0))) {
            if (victim.isSpectator() || victim.isCreative()) continue;
            float dmg = (float) titan.getAttributeValue(
                    Attributes.ATTACK_DAMAGE) * 0.7f;
            victim.hurtServer(level, titan.damageSources().mobAttack(titan), dmg);
            double dx = victim.getX() - titan.getX(), dz = victim.getZ() - titan.getZ();
            double len = Math.max(0.001, Math.sqrt(dx * dx + dz * dz));
            victim.push(dx / len * 2.0, 1.0, dz / len * 2.0);
            victim.hurtMarked = true;
            victim.addEffect(new MobEffectInstance(
                    MobEffects.SLOWNESS, 3, 2));
            // Recorded once per player hit.
            TitanState.noteDamageDealt(titan);
        }
    }

    // The shockwave: an expanding dust ring every third tick with a rising rumble, for 30 ticks.
    private void shockwave(ServerLevel level) {
        // The counter rises before the modulo test, so rings appear at ticks 3, 6, ..., 30, ten
        // rings in all.
        shockwaveTicks++;
        if (shockwaveTicks % 3 == 0) {
            // The radius runs from 4.65 at tick 3 to 19.5 at tick 30. Points scale with it, from
            // 23 to 97.
            double radius = 3.0 + shockwaveTicks * 0.55;
            int points = (int) (radius * 5);
            for (int i = 0; i < points; i++) {
                double a = i * Math.PI * 2 / points;
                double x = titan.getX() + Math.cos(a) * radius;
                double z = titan.getZ() + Math.sin(a) * radius;
                level.sendParticles(ParticleTypes.CLOUD, x, titan.getY() + 0.15, z, 1, 0.05, 0.02, 0.05, 0.02);
                if (i % 4 == 0) {
                    level.sendParticles(ParticleTypes.GUST, x, titan.getY() + 0.2, z, 1, 0, 0, 0, 0);
                }
            }
            level.playSound(null, titan.getX(), titan.getY(), titan.getZ(),
                    SoundEvents.RAVAGER_STEP, SoundSource.HOSTILE, 1.8f, 0.3f + shockwaveTicks * 0.01f);
        }
        // Past 30 it resets to -1, which ends the goal and triggers stop().
        if (shockwaveTicks > 30) shockwaveTicks = -1;
    }
}
