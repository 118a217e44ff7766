// Stand-in for Minecraft's BlockState: one block with one value for each of its properties.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    private final Block owner;
    private final BlockBehaviour behaviour;
    private final StateDefinition definition;
    private final Map<Property<?>, Comparable<?>> values;

    BlockState(Block owner, StateDefinition definition, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.behaviour = owner;
        this.definition = definition;
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    Map<Property<?>, Comparable<?>> values() { return values; }

    public Block getBlock() { return owner; }

    public boolean is(Block block) { return owner == block; }

    public boolean is(TagKey<Block> tag) { return tag.contains(BuiltInRegistries.BLOCK.getKey(owner)); }

    public boolean isAir() { return behaviour.isAir; }

    /** Whether the block stops entities (solid blocks; not air, torches, cobweb or water). */
    public boolean blocksMotion() { return behaviour.hasCollision && !behaviour.isAir; }

    public boolean canOcclude() { return behaviour.canOcclude; }

    /** The hardness; -1 for unbreakable blocks. */
    public float getDestroySpeed(BlockGetter level, BlockPos pos) { return behaviour.destroyTime; }

    public boolean requiresCorrectToolForDrops() { return behaviour.requiresCorrectToolForDrops; }

    public int getLightEmission() { return behaviour.lightEmission.applyAsInt(this); }

    public SoundType getSoundType() { return behaviour.soundType; }

    public FluidState getFluidState() { return behaviour.getFluidState(this); }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        return getShape(level, pos, CollisionContext.empty());
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return behaviour.getShape(this, level, pos, context);
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("No property " + property + " in " + owner);
        return property.getValueClass().cast(value);
    }

    /** The state of the same block with the property at the value. */
    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("No property " + property + " in " + owner);
        }
        if (!property.getPossibleValues().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner);
        }
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return definition.find(changed);
    }

    /** Each property with its value. */
    public List<Property.Value<?>> getValues() {
        List<Property.Value<?>> list = new ArrayList<>();
        for (Property<?> property : values.keySet()) list.add(property.value(this));
        return list;
    }

    /** "minecraft:oak_door[open=false]". */
    @Override
    public String toString() {
        // Starts with the bare id here; Minecraft prints the block as Block{id}, so its state text
        // reads Block{minecraft:oak_door}[open=false].
        Identifier id = BuiltInRegistries.BLOCK.getKey(owner);
        StringBuilder text = new StringBuilder(id != null ? id.toString() : owner.getDescriptionId());
        if (!values.isEmpty()) {
            text.append('[');
            List<String> parts = new ArrayList<>();
            for (Property.Value<?> value : getValues()) parts.add(value.property().getName() + "=" + value.valueName());
            text.append(String.join(",", parts)).append(']');
        }
        return text.toString();
    }
}
