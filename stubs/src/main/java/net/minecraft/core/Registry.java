// Stand-in for Minecraft's Registry: an ordered id <-> value map, optionally with a default entry.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Registry<T> implements Iterable<T> {
    public static final ResourceLocation ROOT_REGISTRY_NAME = ResourceLocation.withDefaultNamespace("root");
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultId;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();
    private final List<T> byIndex = new ArrayList<>();

    public Registry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    public static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        // Registries never freeze here, so late registration always works; Minecraft's built-in
        // registries reject new entries once frozen.
        if (registry.byId.containsKey(id))
            throw new IllegalStateException("Adding duplicate key '" + id + "' to registry " + registry.key.location());
        registry.byId.put(id, value);
        registry.byValue.put(value, id);
        registry.byIndex.add(value);
        return value;
    }

    public static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        return register(registry, key.location(), value);
    }

    public static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceLocation id, T value) {
        return new Holder.Reference<>(ResourceKey.create(registry.key, id), register(registry, id, value));
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    public T get(ResourceLocation id) {
        T v = byId.get(id);
        return v != null || defaultId == null ? v : byId.get(defaultId);
    }

    public ResourceLocation getKey(T value) {
        ResourceLocation id = byValue.get(value);
        return id != null ? id : defaultId;
    }

    public boolean containsKey(ResourceLocation id) {
        return byId.containsKey(id);
    }

    public int getId(T value) {
        return byIndex.indexOf(value);
    }

    public T byId(int id) {
        return id >= 0 && id < byIndex.size() ? byIndex.get(id) : defaultId == null ? null : get(defaultId);
    }

    @Override
    public Iterator<T> iterator() {
        return byIndex.iterator();
    }
}
