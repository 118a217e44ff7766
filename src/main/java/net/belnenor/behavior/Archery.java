package net.belnenor.behavior;

import net.belnenor.threat.ThreatManager;
import net.belnenor.util.PlayerMotion;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.skeleton.AbstractSkeleton;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/** Aimed, leading bow fire for skeleton archers. */
public final class Archery {
    private Archery() {
    }

    /** True when the skeleton holds a bow. */
    public static boolean hasBow(AbstractSkeleton skeleton) {
        // The hand lookup falls back to the main hand. The is() check makes a skeleton holding no
        // bow return false.
        return skeleton.getItemInHand(ProjectileUtil.getWeaponHoldingHand(skeleton, Items.BOW)).is(Items.BOW);
    }

    /** Leads the target's velocity (capped), aims upward on the gravity arc, and fires. */
    public static void fireAimedShot(AbstractSkeleton skeleton, LivingEntity target) {
        // Does nothing on the client or without a bow. In both cases no arrow is made and no sound
        // or particles play.
        if (!(skeleton.level() instanceof ServerLevel level) || !hasBow(skeleton)) return;
        double tl = ThreatManager.threatLevelFor(skeleton);
        InteractionHand hand = ProjectileUtil.getWeaponHoldingHand(skeleton, Items.BOW);
        ItemStack bow = skeleton.getItemInHand(hand);
        ItemStack projectile = skeleton.getProjectile(bow);
        AbstractArrow arrow = ProjectileUtil.getMobArrow(skeleton, projectile, 1.0f, bow);
        double dist = Math.sqrt(skeleton.distanceToSqr(target));
        // Lead grows with distance: 10 blocks gives 5.5 ticks. It is capped at 14 ticks from about
        // 25.5 blocks on.
        double leadTicks = Math.min(14.0, dist * 0.55);
        Vec3 vel = PlayerMotion.of(target);
        double xd = target.getX() + vel.x * leadTicks - skeleton.getX();
        // lead the vertical velocity too, amplified for elytra flyers
        double verticalLead = vel.y * leadTicks;
        // Elytra flyers get 35% more vertical lead. For example, a fall speed of -0.5 over 10
        // ticks becomes -6.75 blocks instead of -5.
        if (target.isFallFlying()) verticalLead *= 1.35;
        // Aims a third of the way up the target's height, measured from the arrow's spawn height
        // rather than the skeleton's feet.
        double yd = target.getY(0.333) + verticalLead - arrow.getY();
        double zd = target.getZ() + vel.z * leadTicks - skeleton.getZ();
        // ballistics: aim higher in proportion to horizontal distance to offset the arrow's drop
        double horizontal = Math.sqrt(xd * xd + zd * zd);
        // Threat 0 gives 8.0 and threat 60 gives 3.0. The 0.5 floor is reached at threat 90.
        float inaccuracy = (float) Math.max(0.5, 8.0 - tl / 12.0);   // more accurate at higher threat
        // The raised y offsets the drop: a target 20 blocks away horizontally is aimed at 4 blocks
        // higher.
        Projectile.spawnProjectileUsingShoot(arrow, level, projectile, xd, yd + horizontal * 0.2, zd, 1.6F, inaccuracy);
        // The pitch varies between about 0.83 and 1.25.
        skeleton.playSound(SoundEvents.SKELETON_SHOOT, 1.0F, 1.0F / (skeleton.getRandom().nextFloat() * 0.4F + 0.8F));
        level.sendParticles(ParticleTypes.CRIT, skeleton.getX(), skeleton.getEyeY(), skeleton.getZ(), 2, 0.1, 0.1, 0.1, 0.02);
    }
}
