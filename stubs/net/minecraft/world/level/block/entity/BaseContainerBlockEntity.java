// Stand-in for Minecraft's BaseContainerBlockEntity: a block entity that is a container of item stacks.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BaseContainerBlockEntity extends BlockEntity implements Container {
    /**
     * Has no custom name or lock here, unlike Minecraft's container block entities.
     */
    private final SimpleContainer items;

    protected BaseContainerBlockEntity(BlockPos pos, BlockState state, int size) {
        super(pos, state);
        this.items = new SimpleContainer(size);
    }

    @Override
    public int getContainerSize() { return items.getContainerSize(); }

    @Override
    public boolean isEmpty() { return items.isEmpty(); }

    @Override
    public ItemStack getItem(int slot) { return items.getItem(slot); }

    @Override
    public ItemStack removeItem(int slot, int amount) { return items.removeItem(slot, amount); }

    @Override
    public ItemStack removeItemNoUpdate(int slot) { return items.removeItemNoUpdate(slot); }

    /**
     * Changes go only to the inner container and never mark this block entity changed, while
     * Minecraft's marks it on every set or removal.
     */
    @Override
    public void setItem(int slot, ItemStack stack) { items.setItem(slot, stack); }

    @Override
    public void clearContent() { items.clearContent(); }

    @Override
    public String toString() { return getClass().getSimpleName() + items; }
}
