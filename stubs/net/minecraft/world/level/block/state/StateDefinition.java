// Stand-in for Minecraft's StateDefinition: a block's properties and every state their values make.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public final class StateDefinition {
    private final Block owner;
    private final Map<String, Property<?>> properties = new LinkedHashMap<>();
    private final List<BlockState> states = new ArrayList<>();

    private StateDefinition(Block owner, List<Property<?>> properties) {
        this.owner = owner;
        for (Property<?> property : properties) this.properties.put(property.getName(), property);
        List<Map<Property<?>, Comparable<?>>> combinations = new ArrayList<>();
        combinations.add(new LinkedHashMap<>());
        for (Property<?> property : properties) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> values : combinations) {
                for (Comparable<?> value : property.getPossibleValues()) {
                    Map<Property<?>, Comparable<?>> extended = new LinkedHashMap<>(values);
                    extended.put(property, value);
                    next.add(extended);
                }
            }
            combinations = next;
        }
        for (Map<Property<?>, Comparable<?>> values : combinations) states.add(new BlockState(owner, this, values));
    }

    public Block getOwner() { return owner; }

    /** The first state: every property at its first value. */
    public BlockState any() { return states.getFirst(); }

    /** The property with this name, or null. */
    public Property<?> getProperty(String name) { return properties.get(name); }

    BlockState find(Map<Property<?>, Comparable<?>> values) {
        for (BlockState state : states) {
            if (state.values().equals(values)) return state;
        }
        throw new IllegalArgumentException("No state " + values + " of " + owner);
    }

    public static final class Builder {
        private final Block owner;
        private final List<Property<?>> properties = new ArrayList<>();

        public Builder(Block owner) {
            this.owner = owner;
        }

        /**
         * Accepts any name and duplicates here; Minecraft's builder rejects a duplicate property
         * name or a property with fewer than two values.
         */
        public Builder add(Property<?>... added) {
            properties.addAll(List.of(added));
            return this;
        }

        /**
         * Takes no arguments here, unlike Minecraft's create, which takes the default-state
         * function and the state factory.
         */
        public StateDefinition create() { return new StateDefinition(owner, properties); }
    }
}
