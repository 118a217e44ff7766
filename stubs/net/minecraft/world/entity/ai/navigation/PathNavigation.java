// Stand-in for Minecraft's PathNavigation: walks straight toward a position or entity.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    private static final double ARRIVED = 1.0;
    protected final Mob mob;
    private Vec3 wanted;
    private Entity following;
    private double speedModifier;
    private Path path;

    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        return moveTo(createPath(BlockPos.containing(x, y, z), 0), speed) && setWanted(new Vec3(x, y, z), null);
    }

    /**
     * Keeps chasing the entity's live position; Minecraft's path ends where the entity stood when
     * it was built.
     */
    public boolean moveTo(Entity entity, double speed) {
        return moveTo(createPath(entity, 0), speed) && setWanted(entity.position(), entity);
    }

    public boolean moveTo(Path newPath, double speed) {
        if (newPath == null) {
            stop();
            return false;
        }
        this.path = newPath;
        this.speedModifier = speed;
        this.wanted = Vec3.atBottomCenterOf(newPath.getTarget());
        this.following = null;
        return true;
    }

    private boolean setWanted(Vec3 position, Entity entity) {
        this.wanted = position;
        this.following = entity;
        return true;
    }

    public Path createPath(Entity entity, int accuracy) { return createPath(entity.blockPosition(), accuracy); }

    /**
     * Always returns a straight-line path; Minecraft runs a pathfinder and may return null.
     */
    public Path createPath(BlockPos target, int accuracy) {
        BlockPos start = mob.blockPosition();
        return new Path(start, target, straightLineClear(mob.level(), start, target));
    }

    /** Every step on the line is free at head height and at most one block up from the last. */
    private static boolean straightLineClear(Level level, BlockPos from, BlockPos to) {
        double dx = to.getX() - from.getX(), dz = to.getZ() - from.getZ();
        int steps = (int) Math.ceil(Math.max(Math.abs(dx), Math.abs(dz)));
        int y = from.getY();
        for (int i = 1; i <= steps; i++) {
            BlockPos column = BlockPos.containing(from.getX() + 0.5 + dx * i / steps, y, from.getZ() + 0.5 + dz * i / steps);
            if (level.getBlockState(column).blocksMotion()) {
                if (level.getBlockState(column.above()).blocksMotion() || level.getBlockState(column.above(2)).blocksMotion()) return false;
                y++;
            } else if (level.getBlockState(column.above()).blocksMotion()) {
                return false;
            }
        }
        return true;
    }

    public void stop() {
        wanted = null;
        following = null;
        path = null;
    }

    /**
     * Done means no wanted spot; Minecraft checks that the path is null or finished.
     */
    public boolean isDone() { return wanted == null; }

    public Path getPath() { return path; }

    /** Sets the mob's walking motion toward the wanted spot; called from the mob's tick. */
    public void tick() {
        // Sets motion directly toward the spot; Minecraft walks path nodes through the mob's move
        // control.
        if (wanted == null) return;
        if (following != null) {
            if (!following.isAlive()) {
                stop();
                return;
            }
            wanted = following.position();
        }
        double dx = wanted.x - mob.getX(), dz = wanted.z - mob.getZ();
        double dist = Math.sqrt(dx * dx + dz * dz);
        if (dist < ARRIVED) {
            if (following == null) stop();
            return;
        }
        double speed = Math.min(dist, mob.getAttributeValue(Attributes.MOVEMENT_SPEED) * speedModifier);
        Vec3 motion = mob.getDeltaMovement();
        mob.setDeltaMovement(dx / dist * speed, motion.y, dz / dist * speed);
        mob.setYRot((float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90.0F);
        mob.setYBodyRot(mob.getYRot());
        BlockPos ahead = BlockPos.containing(mob.getX() + dx / dist, mob.getY(), mob.getZ() + dz / dist);
        if (mob.onGround() && mob.level().getBlockState(ahead).blocksMotion()) mob.getJumpControl().jump();
    }
}
