// Stand-in for Minecraft's ProjectileUtil: which hand holds a weapon, and a mob's arrow.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class ProjectileUtil {
    private ProjectileUtil() {}

    /** The main hand when it holds the item, otherwise the off hand. */
    public static InteractionHand getWeaponHoldingHand(LivingEntity entity, Item item) {
        return entity.getMainHandItem().is(item) ? InteractionHand.MAIN_HAND : entity.getOffhandItem().is(item) ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
    }

    /** An arrow at the shooter's eyes, owned by it; stronger with higher power. */
    public static AbstractArrow getMobArrow(LivingEntity shooter, ItemStack projectile, float power, ItemStack weapon) {
        // The ammunition and weapon stacks are ignored, so this is always a plain arrow; Minecraft
        // builds it from the ammunition, tipped or spectral.
        Arrow arrow = new Arrow(EntityTypes.ARROW, shooter.level());
        arrow.setOwner(shooter);
        arrow.setPos(shooter.getX(), shooter.getEyeY() - 0.1, shooter.getZ());
        arrow.setBaseDamage(power * 2.0 + shooter.getRandom().nextGaussian() * 0.25);
        return arrow;
    }
}
