// Stand-in for Minecraft's ItemEntity: a stack lying in the world; it is gone after five minutes.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private static final int LIFETIME = 6000;
    private ItemStack item;

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        super(EntityTypes.ITEM, level);
        this.item = item;
        setPos(x, y, z);
    }

    public ItemStack getItem() { return item; }

    public void setItem(ItemStack item) { this.item = item; }

    @Override
    public void tick() {
        super.tick();
        if (tickCount >= LIFETIME || item.isEmpty()) discard();
    }

    @Override
    public String toString() { return "ItemEntity[" + item + "/" + getId() + ", " + position() + "]"; }
}
