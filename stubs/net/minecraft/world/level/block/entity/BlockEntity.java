// Stand-in for Minecraft's BlockEntity: the extra data of one placed block (a chest's items, a head's name).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockEntity {
    protected final BlockPos worldPosition;
    private BlockState blockState;

    /**
     * Takes only a position and a state here; Minecraft's BlockEntity constructor also takes a
     * BlockEntityType as its first argument.
     */
    protected BlockEntity(BlockPos pos, BlockState state) {
        this.worldPosition = pos;
        this.blockState = state;
    }

    public BlockPos getBlockPos() { return worldPosition; }

    public BlockState getBlockState() { return blockState; }

    /** Takes over the components of the stack the block was placed from (e.g. a head's custom name). */
    public final void applyComponentsFromItemStack(ItemStack stack) {
        applyImplicitComponents(stack.getComponents());
    }

    /** The components this block entity would give back to an item stack. */
    public final DataComponentMap collectComponents() {
        DataComponentMap.Builder builder = DataComponentMap.builder();
        collectImplicitComponents(builder);
        return builder.build();
    }

    protected void applyImplicitComponents(DataComponentMap components) {
    }

    protected void collectImplicitComponents(DataComponentMap.Builder builder) {
    }
}
