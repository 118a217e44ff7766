// Stand-in for Minecraft's Projectile: a shot with an owner that hits the first living entity on its path.
package net.minecraft.world.entity.projectile;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Projectile extends Entity {
    private Entity owner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public Entity getOwner() { return owner; }

    public void setOwner(Entity owner) { this.owner = owner; }

    /** Sets the motion along (dx, dy, dz) at the velocity, spread by the inaccuracy. */
    public void shoot(double dx, double dy, double dz, float velocity, float inaccuracy) {
        Vec3 dir = new Vec3(dx, dy, dz).normalize();
        Vec3 spread = new Vec3(random.nextGaussian(), random.nextGaussian(), random.nextGaussian()).scale(0.0075 * inaccuracy);
        Vec3 motion = dir.add(spread).scale(velocity);
        setDeltaMovement(motion);
        setYRot((float) Math.toDegrees(Math.atan2(motion.x, motion.z)));
    }

    public static <T extends Projectile> T spawnProjectileUsingShoot(T projectile, ServerLevel level, ItemStack stack,
            double dx, double dy, double dz, float velocity, float inaccuracy) {
        projectile.shoot(dx, dy, dz, velocity, inaccuracy);
        level.addFreshEntity(projectile);
        return projectile;
    }

    /** What happens when the projectile strikes a living entity. */
    protected abstract void onHitEntity(ServerLevel level, LivingEntity target);

    @Override
    public void tick() {
        Vec3 start = position();
        super.tick();
        if (isRemoved() || !(level() instanceof ServerLevel level)) return;
        AABB sweep = new AABB(start, position()).inflate(0.3);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, sweep, e -> e != owner && e.isAlive())) {
            onHitEntity(level, target);
            discard();
            return;
        }
        if (onGround() || horizontalCollision || tickCount > 200) discard();
    }
}
