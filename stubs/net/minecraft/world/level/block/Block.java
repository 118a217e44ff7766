// Stand-in for Minecraft's Block: a kind of block with its states, item, name and codec.
package net.minecraft.world.level.block;

import java.util.Objects;
import java.util.function.Function;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block extends BlockBehaviour implements ItemLike {
    public static final MapCodec<Block> CODEC = simpleCodec(Block::new);

    private final StateDefinition stateDefinition;
    private final String descriptionId;
    private BlockState defaultBlockState;

    public Block(Properties properties) {
        super(properties);
        Identifier id = Objects.requireNonNull(this.id, "Block id not set").identifier();
        this.descriptionId = "block." + id.getNamespace() + "." + id.getPath().replace('/', '.');
        StateDefinition.Builder builder = new StateDefinition.Builder(this);
        createBlockStateDefinition(builder);
        this.stateDefinition = builder.create();
        registerDefaultState(stateDefinition.any());
    }

    /** A shape in pixels (0..16) of the block space. */
    public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return Shapes.box(minX / 16.0, minY / 16.0, minZ / 16.0, maxX / 16.0, maxY / 16.0, maxZ / 16.0);
    }

    /** The codec of a block type made from properties alone; the properties are not written out. */
    public static <B extends Block> MapCodec<B> simpleCodec(Function<Properties, B> factory) {
        return MapCodec.of((block, out) -> {}, in -> factory.apply(Properties.of()));
    }

    @Override
    protected MapCodec<? extends Block> codec() { return CODEC; }

    /** Adds the block's state properties; called once from the constructor. */
    protected void createBlockStateDefinition(StateDefinition.Builder builder) {
    }

    protected final void registerDefaultState(BlockState state) { this.defaultBlockState = state; }

    public final BlockState defaultBlockState() { return defaultBlockState; }

    public StateDefinition getStateDefinition() { return stateDefinition; }

    /** The block's item, or air when it has none. */
    @Override
    public Item asItem() { return Item.BY_BLOCK.getOrDefault(this, Items.AIR); }

    public String getDescriptionId() { return descriptionId; }

    public Component getName() { return Component.translatable(descriptionId); }

    @Override
    public String toString() {
        Identifier id = BuiltInRegistries.BLOCK.getKey(this);
        return "Block{" + (id != null ? id : descriptionId) + "}";
    }
}
