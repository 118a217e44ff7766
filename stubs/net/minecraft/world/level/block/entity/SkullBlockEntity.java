// Stand-in for Minecraft's SkullBlockEntity: a placed head's custom name and player profile.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.block.state.BlockState;

public class SkullBlockEntity extends BlockEntity {
    private Component customName;
    private ResolvableProfile owner;

    public SkullBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public Component getCustomName() { return customName; }

    /**
     * Reads only the name and profile here; Minecraft's SkullBlockEntity also takes the note block
     * sound component.
     */
    @Override
    protected void applyImplicitComponents(DataComponentMap components) {
        this.customName = components.get(DataComponents.CUSTOM_NAME);
        this.owner = components.get(DataComponents.PROFILE);
    }

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder builder) {
        builder.set(DataComponents.CUSTOM_NAME, customName);
        builder.set(DataComponents.PROFILE, owner);
    }
}
