// Stand-in for NeoForge's DeferredHolder: a registry entry bound when its RegisterEvent fires.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DeferredHolder<R, T extends R> implements Supplier<T> {
    protected final ResourceKey<R> key;
    private T value;

    protected DeferredHolder(ResourceKey<R> key) { this.key = key; }

    @Override
    public T get() {
        if (value == null) throw new NullPointerException("Trying to access unbound value: " + key.location());
        return value;
    }

    /**
     * Set directly; NeoForge's holder resolves its value from the registry.
     */
    void bind(T value) { this.value = value; }

    public ResourceLocation getId() { return key.location(); }
}
