package net.belnenor.behavior;

import java.util.EnumSet;

import net.belnenor.util.Fx;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * COLOSSUS CATCH (stage 2): at melee range the Colossus can snatch its player target, carry and
 * crush them, then throw them away or SLAM THEM INTO THE GROUND. When the grab isn't ready but the
 * target is still close, it strikes the ground around itself instead.
 */
public final class TitanGrabGoal extends Goal {

    /**
     * Durations are in ticks (20 per second), so a grab can recur every 12 s and a hold lasts 2.25
     * s.
     */
    private static final int GRAB_COOLDOWN = 240;
    private static final int SLAM_COOLDOWN = 140;
    private static final int CARRY_TICKS = 45;

    private final Mob titan;
    /**
     * The first grab and slam come sooner than the full cooldowns allow.
     */
    private int grabCooldown = 60;
    private int slamCooldown = 40;
    private int carryTicks;
    private Player carried;

    public TitanGrabGoal(Mob titan) {
        this.titan = titan;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (TitanState.isStaggered(titan) || TitanState.isSleeping(titan)) return false;
        if (TitanState.stage(titan) < 2) return false;
        if (titan.entityTags().contains("escalation.arm_lost")) return false;
        // Both cooldowns count down once per canUse poll. They stay frozen while the titan is
        // staggered, sleeping, below stage 2 or missing an arm, and they keep going below zero
        // until used.
        grabCooldown--;
        slamCooldown--;
        LivingEntity target = titan.getTarget();
        if (!(target instanceof Player player) || player.isSpectator() || player.isCreative()) return false;
        double distSq = titan.distanceToSqr(target);
        // Grab reach grows with body width, e.g. width 2.0 gives 2.0 * 1.2 + 2.5 = 4.9 blocks.
        // Both sides are compared squared.
        double reach = titan.getBbWidth() * 1.2 + 2.5;
        // Grab has priority; slam is the fallback at wider-but-still-close range.
        if (grabCooldown <= 0 && distSq < reach * reach) return true;
        // 49 is 7 squared, so the slam fires within 7 blocks even when the grab is not ready.
        if (slamCooldown <= 0 && distSq < 49.0) return true;
        return false;
    }

    @Override
    public boolean canContinueToUse() {
        // A slam leaves carried null, so the goal ends right after start; only a hold keeps it
        // running.
        return carried != null && carryTicks > 0;
    }

    @Override
    public void start() {
        LivingEntity target = titan.getTarget();
        if (!(target instanceof Player player)) return;
        double distSq = titan.distanceToSqr(player);
        double reach = titan.getBbWidth() * 1.2 + 2.5;
        // This repeats the grab test from canUse, because canUse may have passed on the slam
        // condition alone.
        if (grabCooldown <= 0 && distSq < reach * reach) {
            grab(player);
        } else {
            slam();
        }
    }

    /** Catches a player: a crushing squeeze up in the air, ending in a THROW (or a GROUND SLAM). */
    private void grab(Player player) {
        grabCooldown = GRAB_COOLDOWN;
        carried = player;
        carryTicks = CARRY_TICKS;
        TitanAnimated.trigger(titan, "grab");
        titan.level().playSound(null, titan.getX(), titan.getY(), titan.getZ(),
                SoundEvents.WARDEN_ROAR, SoundSource.HOSTILE, 3.0F, 0.6F);
        ((ServerLevel) titan.level()).sendParticles(ParticleTypes.CRIT,
                player.getX(), player.getY() + 1.0, player.getZ(), 15, 0.5, 0.5, 0.5, 0.2);
    }

    /** Titan Slam — the wider fallback strike: a ground blast that hurts and knocks back every
     * player within 7 blocks. Used when the grab is on cooldown or the target is out of grab reach. */
    private void slam() {
        slamCooldown = SLAM_COOLDOWN;
        ServerLevel level = (ServerLevel) titan.level();
        level.playSound(null, titan.getX(), titan.getY(), titan.getZ(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 2.5F, 0.3F);
        // 24 points at 15-degree steps make a full circle of radius 4.
        for (int i = 0; i < 24; i++) {
            double angle = i * Math.PI / 12;
            level.sendParticles(ParticleTypes.CLOUD,
                    titan.getX() + Math.cos(angle) * 4, titan.getY() + 0.2, titan.getZ() + Math.sin(angle) * 4,
                    2, 0.2, 0.05, 0.2, 0.05);
        }
        level.sendParticles(ParticleTypes.GUST,
                titan.getX(), titan.getY() + 0.3, titan.getZ(), 3, 1.0, 0.2, 1.0, 0.0);
        // Inflating the hitbox makes this a box reaching 7 blocks past the titan's edges, not a
        // circle.
        for (Player victim : level.getEntitiesOfClass(Player.class, titan.getBoundingBox().inflate(7.0))) {
            if (victim.isSpectator() || victim.isCreative()) continue;
            // Each victim takes 60% of attack damage, e.g. 12 from 20.
            float dmg = (float) titan.getAttributeValue(Attributes.ATTACK_DAMAGE) * 0.6f;
            victim.hurtServer(level, titan.damageSources().mobAttack(titan), dmg);
            double dx = victim.getX() - titan.getX(), dz = victim.getZ() - titan.getZ();
            // The floor avoids division by zero for a player straight above; their push is then
            // purely upward.
            double len = Math.max(0.001, Math.sqrt(dx * dx + dz * dz));
            victim.push(dx / len * 1.8, 0.85, dz / len * 1.8);
            victim.hurtMarked = true;
        }
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        if (carried == null) return;
        // This counts down before the release checks, so a hold always ends within CARRY_TICKS
        // ticks.
        carryTicks--;

        // Sneaking, stagger or death drops the player without a throw. With carried cleared,
        // stop() does not throw either.
        if (carried.isShiftKeyDown() || TitanState.isStaggered(titan) || !carried.isAlive()) {
            carried = null;
            return;
        }

        // Keep them at hand's length ahead and hanging in the air, then throw them.
        Vec3 look = titan.getViewVector(1.0f);
        // The player is held in front along the look vector at 60% of the titan's height, e.g. 2.1
        // blocks ahead for width 2.0.
        carried.teleportTo(
                titan.getX() + look.x * (titan.getBbWidth() * 0.75 + 0.6),
                titan.getY() + titan.getBbHeight() * 0.6,
                titan.getZ() + look.z * (titan.getBbWidth() * 0.75 + 0.6));
        // Zeroing motion and fall distance each tick stops drift, and the suspended player builds
        // up no fall damage.
        carried.setDeltaMovement(0, 0, 0);
        carried.fallDistance = 0;

        // GRIT — the grip is crushing: a sustained squeeze and a lurching spin while they're held.
        // They can wriggle free by sneaking, or get dropped when the Colossus is staggered.
        float spinYaw = Mth.wrapDegrees(titan.getYRot() + 14.0f);
        // The titan turns 14 degrees per tick, about 630 degrees over a full hold.
        titan.setYRot(spinYaw);
        titan.setYBodyRot(spinYaw);
        titan.setYHeadRot(spinYaw);
        int heldFor = CARRY_TICKS - carryTicks;
        // heldFor is at least 1 here, so squeezes land at 12, 24 and 36 ticks held. The carryTicks
        // test keeps any squeeze out of the first 10 ticks.
        if (heldFor % 12 == 0 && carryTicks < CARRY_TICKS - 10
                && titan.level() instanceof ServerLevel crushLevel) {
            // The squeezes deal 2.08, 3.16 and 4.24 damage.
            float crush = 1.0f + heldFor * 0.09f; // the squeeze tightens as it holds on
            carried.hurtServer(crushLevel, titan.damageSources().mobAttack(titan), crush);
            // Motion is cleared again because taking damage applies knockback.
            carried.setDeltaMovement(0, 0, 0);
            carried.hurtMarked = true;
            crushLevel.playSound(null, titan.getX(), titan.getY(), titan.getZ(),
                    SoundEvents.ZOMBIE_ATTACK_WOODEN_DOOR, SoundSource.HOSTILE, 1.4f, 0.5f);
        }
        if (titan.level() instanceof ServerLevel level) {
            // Sweep flecks and clouds orbit the captive while the Colossus growls.
            double phase = carryTicks * 0.7;
            double r = 1.6;
            level.sendParticles(ParticleTypes.SWEEP_ATTACK,
                    carried.getX() + Math.cos(phase) * r, carried.getY() + 0.8,
                    carried.getZ() + Math.sin(phase) * r, 1, 0, 0, 0, 0);
            level.sendParticles(ParticleTypes.CLOUD,
                    carried.getX() + Math.cos(phase + Math.PI) * r, carried.getY() + 0.4,
                    carried.getZ() + Math.sin(phase + Math.PI) * r, 1, 0.05, 0.05, 0.05, 0.01);
            // A growl plays every 6 ticks, its pitch rising 0.02 per held tick up to 1.4 at 45.
            if (carryTicks % 6 == 0) {
                level.playSound(null, titan.getX(), titan.getY(), titan.getZ(),
                        SoundEvents.ZOMBIE_AMBIENT, SoundSource.HOSTILE, 1.6f,
                        0.5f + heldFor * 0.02f);
            }
        }
        if (carryTicks <= 0) {
            throwCarried();
        }
    }

    @Override
    public void stop() {
        // If the goal is cut off mid-hold, the player is still thrown.
        if (carried != null) {
            throwCarried();
        }
        carried = null;
    }

    // End of a hold: 40% of the time the Colossus hurls the player DOWN into the ground for a
    // crushing hit; otherwise it throws them away.
    private void throwCarried() {
        // carried is cleared before anything else, so a stop() after tick() finds null and cannot
        // throw twice.
        Player player = carried;
        carried = null;
        if (player == null) return;
        TitanState.noteDamageDealt(titan);
        // 40% of holds end in a downward slam; the rest are thrown.
        if (titan.getRandom().nextFloat() < 0.4f && titan.level() instanceof ServerLevel lvl) {
            // Slam them down hard enough to stagger, and bounce the earth with it.
            TitanAnimated.trigger(titan, "slam");
            titan.swing(InteractionHand.MAIN_HAND);
            float dmg = (float) titan.getAttributeValue(
                    Attributes.ATTACK_DAMAGE) * 0.9f;
            player.hurtServer(lvl, titan.damageSources().mobAttack(titan), dmg);
            // Straight-down velocity; hurtMarked makes the server send the new motion to the
            // player's client.
            player.setDeltaMovement(0, -1.6, 0);
            player.hurtMarked = true;
            // Nausea lasts 60 ticks (3 s) at level I.
            player.addEffect(new MobEffectInstance(
                    MobEffects.NAUSEA, 60, 0));
            lvl.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.GENERIC_EXPLODE.value(),
                    SoundSource.HOSTILE, 2.2f, 0.35f);
            // Impact visuals: a shockwave ring plus a cloud burst.
            Fx.shockwave(lvl, player.getX(), player.getY(), player.getZ(), 5.0);
            lvl.sendParticles(ParticleTypes.CLOUD,
                    player.getX(), player.getY() + 0.2, player.getZ(), 20, 1.0, 0.2, 1.0, 0.08);
            return;
        }
        TitanAnimated.trigger(titan, "throw");
        Vec3 look = titan.getViewVector(1.0f);
        // Toss them like a ragdoll along the Colossus's view direction.
        player.push(look.x * 3.4, 1.3, look.z * 3.4);
        player.hurtMarked = true;
        titan.level().playSound(null, titan.getX(), titan.getY(), titan.getZ(),
                SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 2.0f, 0.7f);
        ((ServerLevel) titan.level()).sendParticles(ParticleTypes.GUST,
                player.getX(), player.getY() + 1.0, player.getZ(), 2, 0.3, 0.3, 0.3, 0.0);
        titan.swing(InteractionHand.MAIN_HAND);
    }
}
