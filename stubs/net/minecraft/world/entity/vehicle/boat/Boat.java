// Stand-in for Minecraft's Boat: a rideable float that keeps its passengers with it.
package net.minecraft.world.entity.vehicle.boat;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Boat extends Entity {
    public Boat(EntityType<? extends Boat> type, Level level) {
        super(type, level);
    }

    /** Boats float: no gravity while in water. */
    @Override
    public void tick() {
        setNoGravity(isInWater());
        super.tick();
        for (Entity passenger : getPassengers()) passenger.setPos(getX(), getY() + 0.5, getZ());
    }
}
