// Stand-in for Minecraft's skull blocks (standing and wall heads): keep their name and profile in a SkullBlockEntity.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SkullBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Has no skull type or rotation, unlike Minecraft's.
 */
public class SkullBlock extends Block implements EntityBlock {
    public SkullBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new SkullBlockEntity(pos, state); }
}
