// Stand-in for Minecraft's ItemEntity: a stack lying in the world that players pick up; it is gone after five minutes.
package net.minecraft.world.entity.item;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private static final int LIFETIME = 6000;
    private static final int PICKUP_DELAY = 10;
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
        // Matching stacks lying side by side never merge in this stub, unlike Minecraft's
        // ItemEntity, which joins nearby stacks of the same item.
        if (tickCount >= PICKUP_DELAY && level() instanceof ServerLevel level) {
            for (ServerPlayer player : level.players()) {
                if (item.isEmpty() || !player.isAlive() || player.isSpectator()
                        || !player.getBoundingBox().inflate(1.0, 0.5, 1.0).intersects(getBoundingBox())) continue;
                int before = item.getCount();
                net.minecraft.world.item.Item kind = item.getItem();
                player.getInventory().add(item);
                player.getStats().increment(Stats.ITEM_PICKED_UP, kind, before - item.getCount());
            }
        }
        if (tickCount >= LIFETIME || item.isEmpty()) discard();
    }

    @Override
    public String toString() { return "ItemEntity[" + item + "/" + getId() + ", " + position() + "]"; }
}
