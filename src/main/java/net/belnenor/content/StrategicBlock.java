/*
 * A block whose outline is fixed when it is constructed. The outline is either the full cube or
 * one of the Shape presets, and the same one is returned for every state and position.
 */
package net.belnenor.content;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** The campaign's placeable blocks; EscalationEvents reacts when one is placed, used or broken. */
public class StrategicBlock extends Block {
    /**
     * simpleCodec binds to the properties-only constructor, so a block built through this codec
     * gets the full cube outline.
     */
    public static final MapCodec<StrategicBlock> CODEC = simpleCodec(StrategicBlock::new);

    /** The outline of a block that is not a full cube. */
    public enum Shape {
        /**
         * Boxes are measured in pixels of a 16-unit block. TABLE covers the whole footprint but
         * stops at 14; STANDARD is a 4×4 post of full height; BELL and LANTERN are centred smaller
         * boxes.
         */
        TABLE(Block.box(0, 0, 0, 16, 14, 16)),
        STANDARD(Block.box(6, 0, 6, 10, 16, 10)),
        BELL(Block.box(4, 0, 4, 12, 12, 12)),
        LANTERN(Block.box(5, 0, 5, 11, 9, 11));

        private final VoxelShape outline;

        Shape(VoxelShape outline) { this.outline = outline; }
    }

    private final VoxelShape outline;

    public StrategicBlock(Block.Properties properties) {
        super(properties);
        this.outline = Shapes.block();
    }

    public StrategicBlock(Block.Properties properties, Shape shape) {
        super(properties);
        this.outline = shape.outline;
    }

    @Override
    protected MapCodec<? extends Block> codec() { return CODEC; }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return outline;
    }
}
