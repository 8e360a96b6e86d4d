// Stand-in for Minecraft's RegistryOps: DynamicOps that also carry the registry lookup.
package net.minecraft.resources;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.HolderLookup;

import java.util.Map;
import java.util.stream.Stream;

/**
 * Minecraft's RegistryOps forwards every DynamicOps method to its delegate, but this stub forwards
 * only numbers, strings, maps and ints.
 */
public class RegistryOps<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;
    private final HolderLookup.Provider lookup;

    private RegistryOps(DynamicOps<T> delegate, HolderLookup.Provider lookup) {
        this.delegate = delegate;
        this.lookup = lookup;
    }

    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, HolderLookup.Provider lookup) {
        return new RegistryOps<>(delegate, lookup);
    }

    public T createNumeric(Number n) {
        return delegate.createNumeric(n);
    }

    public T createString(String s) {
        return delegate.createString(s);
    }

    public T createMap(Map<T, T> map) {
        return delegate.createMap(map);
    }

    public T createInt(int i) {
        return delegate.createInt(i);
    }

    public DataResult<Number> getNumberValue(T input) {
        return delegate.getNumberValue(input);
    }

    public DataResult<String> getStringValue(T input) {
        return delegate.getStringValue(input);
    }

    public DataResult<Stream<Pair<T, T>>> getMapValues(T input) {
        return delegate.getMapValues(input);
    }
}
