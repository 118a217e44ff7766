// Stand-in for Minecraft's LookControl: turns a mob's head toward a point.
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class LookControl {
    protected final Mob mob;

    public LookControl(Mob mob) {
        this.mob = mob;
    }

    public void setLookAt(Entity entity) { setLookAt(entity, 10.0F, 40.0F); }

    public void setLookAt(net.minecraft.world.phys.Vec3 v) { setLookAt(v.x, v.y, v.z, 10.0F, 40.0F); }

    public void setLookAt(Entity entity, float yMax, float xMax) {
        setLookAt(entity.getX(), entity.getEyeY(), entity.getZ(), yMax, xMax);
    }

    /**
     * Turns the head at once; Minecraft only stores the target here and turns the head in its
     * tick.
     */
    public void setLookAt(double x, double y, double z, float yMax, float xMax) {
        double dx = x - mob.getX(), dy = y - mob.getEyeY(), dz = z - mob.getZ();
        float yaw = (float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90.0F;
        float pitch = (float) -(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)) * 180.0 / Math.PI);
        mob.setYHeadRot(Mth.approachDegrees(mob.getYHeadRot(), yaw, yMax));
        mob.setXRot(Mth.approachDegrees(mob.getXRot(), pitch, xMax));
    }
}
