// Stand-in for Minecraft's Property: a named block state property with its possible values.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Optional;

import net.minecraft.world.level.block.state.BlockState;

/**
 * Has no equals here, so properties compare by identity; Minecraft's Property compares name and
 * value class.
 */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> valueClass;

    protected Property(String name, Class<T> valueClass) {
        this.name = name;
        this.valueClass = valueClass;
    }

    public String getName() { return name; }

    public Class<T> getValueClass() { return valueClass; }

    public abstract List<T> getPossibleValues();

    /** The value's name as written in a state, e.g. "true". */
    public abstract String getName(T value);

    /** The value of this name, if it is one of the possible values. */
    public abstract Optional<T> getValue(String name);

    /** This property's value in the state. */
    public Value<T> value(BlockState state) {
        return new Value<>(this, state.getValue(this));
    }

    /** A property together with one of its values. */
    public record Value<T extends Comparable<T>>(Property<T> property, T value) {
        public String valueName() { return property.getName(value); }
    }

    @Override
    public String toString() { return name; }
}
