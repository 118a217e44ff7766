// Stand-in for Minecraft's ThrownTrident: a thrown trident, 8 damage on a hit.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ThrownTrident extends AbstractArrow {
    private final ItemStack pickup;

    public ThrownTrident(Level level, LivingEntity owner, ItemStack pickup) {
        super(EntityTypes.TRIDENT, level);
        this.pickup = pickup;
        setOwner(owner);
        setPos(owner.getX(), owner.getEyeY() - 0.1, owner.getZ());
    }

    @Override
    protected void onHitEntity(ServerLevel level, LivingEntity target) {
        // Always 8, with no enchantment bonus; Minecraft's trident also bounces off rather than
        // vanishing.
        target.hurtServer(level, level.damageSources().source(DamageTypes.TRIDENT, this, getOwner()), 8.0F);
    }
}
