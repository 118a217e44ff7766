// Stand-in for NeoForge's DeferredHolder: the value a DeferredRegister made, once registration has run.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    private final ResourceKey<R> key;
    private T value;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    @SuppressWarnings("unchecked")
    void bind(R registered) {
        this.value = (T) registered;
    }

    @Override
    public T get() {
        // Throws until onRegister has called bind, unlike NeoForge, whose holder looks the value
        // up in the registry by its key.
        if (value == null) throw new IllegalStateException("Registry entry not present: " + key.identifier());
        return value;
    }

    @Override
    public R value() { return get(); }

    public Identifier getId() { return key.identifier(); }

    public ResourceKey<R> getKey() { return key; }
}
