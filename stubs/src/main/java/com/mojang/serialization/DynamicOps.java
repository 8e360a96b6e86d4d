// Stand-in for DFU's DynamicOps: builds and reads one serialized form (json, NBT).
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.util.Map;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    T createNumeric(Number n);

    T createString(String s);

    T createMap(Map<T, T> map);

    DataResult<Number> getNumberValue(T input);

    DataResult<String> getStringValue(T input);

    DataResult<Stream<Pair<T, T>>> getMapValues(T input);

    default T createInt(int i) {
        return createNumeric(i);
    }
}
