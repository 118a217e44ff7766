// Stand-in for Minecraft's TagKey: a named set of registry entries, filled from plain id lists.
package net.minecraft.tags;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, Identifier location) {
    /**
     * Membership lives in this static table, filled by with(); in Minecraft a TagKey is only a
     * name, and its members are bound to registry entries from data packs.
     */
    private static final Map<TagKey<?>, Set<Identifier>> MEMBERS = new ConcurrentHashMap<>();

    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier location) {
        return new TagKey<>(registry, location);
    }

    /** Whether the entry with this id is in the tag. */
    public boolean contains(Identifier id) {
        return id != null && MEMBERS.getOrDefault(this, Set.of()).contains(id);
    }

    /** Whether the entry with this key is in the tag. */
    public boolean contains(ResourceKey<T> key) {
        return key != null && contains(key.identifier());
    }

    /** The ids in the tag. */
    public Set<Identifier> members() {
        return Set.copyOf(MEMBERS.getOrDefault(this, Set.of()));
    }

    /** Adds the vanilla entries (minecraft:path) to the tag; used by the tag tables. */
    TagKey<T> with(String... paths) {
        Set<Identifier> members = MEMBERS.computeIfAbsent(this, key -> ConcurrentHashMap.newKeySet());
        for (String path : paths) members.add(Identifier.withDefaultNamespace(path));
        return this;
    }

    @Override
    public String toString() { return "TagKey[" + registry.identifier() + " / " + location + "]"; }
}
