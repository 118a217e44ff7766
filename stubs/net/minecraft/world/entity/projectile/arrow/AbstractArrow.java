// Stand-in for Minecraft's AbstractArrow: a projectile whose damage grows with its speed.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

public abstract class AbstractArrow extends Projectile {
    private double baseDamage = 2.0;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    public void setBaseDamage(double damage) { this.baseDamage = damage; }

    @Override
    protected void onHitEntity(ServerLevel level, LivingEntity target) {
        // No critical-hit bonus here, unlike Minecraft, where a critical arrow adds random extra
        // damage.
        float damage = (float) Math.ceil(getDeltaMovement().length() * baseDamage);
        target.hurtServer(level, level.damageSources().source(DamageTypes.ARROW, this, getOwner()), damage);
    }
}
