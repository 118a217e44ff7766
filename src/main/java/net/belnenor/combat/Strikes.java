package net.belnenor.combat;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Shared melee delivery for mob combat goals. The swing goes through
 * {@code Mob.doHurtTarget} so vanilla damage handling applies. A mob that strikes while
 * falling lands a crit: attack damage is temporarily raised by 50% through an attribute
 * modifier, and crit particles and sound are played at the target.
 */
public final class Strikes {
    private Strikes() {}

    private static final Identifier CRIT_ID = Identifier.fromNamespaceAndPath("escalation", "crit_strike");

    public static final double MELEE_REACH = 2.0;

    /** In reach when inside the mob's own melee range or within two blocks. */
    public static boolean inReach(Mob attacker, LivingEntity target) {
        // 4.0 is MELEE_REACH squared.
        return attacker.isWithinMeleeAttackRange(target) || attacker.distanceToSqr(target) < 4.0;
    }

    public static void strike(ServerLevel level, Mob attacker, LivingEntity target) {
        // Counts as a crit only when airborne and falling faster than 0.05 per tick.
        boolean crit = !attacker.onGround() && attacker.getDeltaMovement().y < -0.05;
        AttributeInstance damage = attacker.getAttribute(Attributes.ATTACK_DAMAGE);
        attacker.swing(InteractionHand.MAIN_HAND);
        // Without an attack damage attribute there is a plain hit, with no crit effects.
        if (crit && damage != null) {
            // ADD_MULTIPLIED_TOTAL 0.5 scales the final value by 1.5, so 6 becomes 9.
            damage.addTransientModifier(new AttributeModifier(CRIT_ID,
                    0.5, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            // finally removes the modifier even if the hit throws. Otherwise the boost stays, and
            // adding the same id again would fail.
            try {
                attacker.doHurtTarget(level, target);
            } finally {
                damage.removeModifier(CRIT_ID);
            }
            // Particles and sound play whether or not the hit did damage.
            level.sendParticles(ParticleTypes.CRIT, target.getX(), target.getY() + 1.2,
                    target.getZ(), 8, 0.3, 0.3, 0.3, 0.2);
            level.playSound(null, target.getX(), target.getY(), target.getZ(),
                    SoundEvents.PLAYER_ATTACK_CRIT, SoundSource.HOSTILE, 0.8f, 1f);
        } else {
            attacker.doHurtTarget(level, target);
        }
    }
}
