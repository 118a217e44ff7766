// Stand-in for Minecraft's SynchedEntityData: an entity's synced values; with client and server in one process, it is a plain map.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.Entity;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> NEXT_ID = new HashMap<>();
    private final Map<Integer, Object> values;

    private SynchedEntityData(Map<Integer, Object> values) {
        this.values = values;
    }

    /** A new key for the class, numbered after its superclasses' keys. */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<? extends Entity> owner, EntityDataSerializer<T> serializer) {
        // Ids here are the class's own count plus 100 per class up to Object, so C extends B
        // extends Object gets 301, 302 and so on. Minecraft instead numbers on from the
        // superclass's ids.
        int id = NEXT_ID.merge(owner, 1, Integer::sum) + 100 * depth(owner);
        return new EntityDataAccessor<>(id, serializer);
    }

    private static int depth(Class<?> c) {
        int depth = 0;
        for (; c != null; c = c.getSuperclass()) depth++;
        return depth;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> key) {
        if (!values.containsKey(key.id())) throw new IllegalArgumentException("Entity data " + key + " was not defined");
        return (T) values.get(key.id());
    }

    public <T> void set(EntityDataAccessor<T> key, T value) {
        get(key);
        values.put(key.id(), value);
    }

    public static class Builder {
        private final Map<Integer, Object> values = new HashMap<>();

        public Builder(Entity entity) {}

        public <T> Builder define(EntityDataAccessor<T> key, T value) {
            values.put(key.id(), value);
            return this;
        }

        public SynchedEntityData build() { return new SynchedEntityData(values); }
    }
}
