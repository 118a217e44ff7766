// Stand-in for Minecraft's Projectile: a shot with an owner that hits the first living entity on its path.
package net.minecraft.world.entity.projectile;

import net.minecraft.core.BlockPos;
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
        // Only the yaw is set from the motion in this stub; Minecraft's shoot also sets the pitch
        // from the vertical motion.
        setYRot((float) Math.toDegrees(Math.atan2(motion.x, motion.z)));
    }

    /**
     * The stack argument is ignored here, unlike Minecraft, which applies the spawning stack's
     * enchantment effects to the projectile.
     */
    public static <T extends Projectile> T spawnProjectileUsingShoot(T projectile, ServerLevel level, ItemStack stack,
            double dx, double dy, double dz, float velocity, float inaccuracy) {
        projectile.shoot(dx, dy, dz, velocity, inaccuracy);
        level.addFreshEntity(projectile);
        return projectile;
    }

    /** Flight: air drag 0.99 and gravity 0.05 a tick, no ground friction; a solid block stops it. */
    @Override
    protected void applyMotion() {
        Vec3 motion = getDeltaMovement();
        Vec3 next = position().add(motion);
        if (level().getBlockState(BlockPos.containing(next)).blocksMotion()) {
            setOnGround(true);
            return;
        }
        setPos(next);
        setDeltaMovement(motion.scale(0.99).add(0, isNoGravity() ? 0 : -0.05, 0));
    }

    /** What happens when the projectile strikes a living entity. */
    protected abstract void onHitEntity(ServerLevel level, LivingEntity target);

    @Override
    public void tick() {
        Vec3 start = position();
        super.tick();
        if (isRemoved() || !(level() instanceof ServerLevel level)) return;
        AABB sweep = new AABB(start, position()).inflate(0.3);
        LivingEntity hit = null;
        double nearest = Double.MAX_VALUE;
        // The owner is never hit in this stub, unlike Minecraft, where a projectile can strike its
        // shooter once it has left the shooter's box.
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, sweep, e -> e != owner && e.isAlive())) {
            double along = entryAlong(target.getBoundingBox().inflate(0.3), start, position());
            if (along < nearest) {
                nearest = along;
                hit = target;
            }
        }
        if (hit != null) {
            onHitEntity(level, hit);
            discard();
            return;
        }
        // A landed projectile is removed here; in Minecraft an arrow that strikes a block sticks
        // in it instead.
        if (onGround() || horizontalCollision || tickCount > 200) discard();
    }

    /** Where the segment from a to b first enters the box, as a fraction of its length; MAX_VALUE when it misses. */
    private static double entryAlong(AABB box, Vec3 a, Vec3 b) {
        double[] from = {a.x, a.y, a.z}, d = {b.x - a.x, b.y - a.y, b.z - a.z};
        double[] min = {box.minX, box.minY, box.minZ}, max = {box.maxX, box.maxY, box.maxZ};
        double enter = 0, exit = 1;
        for (int i = 0; i < 3; i++) {
            if (d[i] == 0) {
                if (from[i] < min[i] || from[i] > max[i]) return Double.MAX_VALUE;
                continue;
            }
            double t1 = (min[i] - from[i]) / d[i], t2 = (max[i] - from[i]) / d[i];
            enter = Math.max(enter, Math.min(t1, t2));
            exit = Math.min(exit, Math.max(t1, t2));
        }
        return enter <= exit ? enter : Double.MAX_VALUE;
    }
}
