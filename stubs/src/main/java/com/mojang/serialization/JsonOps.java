// Stand-in for DFU's JsonOps: DynamicOps over gson trees.
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.datafixers.util.Pair;

import java.util.Map;
import java.util.stream.Stream;

public class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    protected JsonOps() {
    }

    public JsonElement createNumeric(Number n) {
        return new JsonPrimitive(n);
    }

    public JsonElement createString(String s) {
        return new JsonPrimitive(s);
    }

    public JsonElement createMap(Map<JsonElement, JsonElement> map) {
        JsonObject o = new JsonObject();
        map.forEach((k, v) -> o.add(k.getAsString(), v));
        return o;
    }

    /**
     * A JSON boolean is an error here, while DFU's JsonOps reads true as 1 and false as 0.
     */
    public DataResult<Number> getNumberValue(JsonElement e) {
        return e instanceof JsonPrimitive p && p.isNumber() ? DataResult.success(p.getAsNumber())
                : DataResult.error(() -> "Not a number: " + e);
    }

    public DataResult<String> getStringValue(JsonElement e) {
        return e instanceof JsonPrimitive p && p.isString() ? DataResult.success(p.getAsString())
                : DataResult.error(() -> "Not a string: " + e);
    }

    public DataResult<Stream<Pair<JsonElement, JsonElement>>> getMapValues(JsonElement e) {
        return e instanceof JsonObject o
                ? DataResult.success(o.entrySet().stream().map(en -> Pair.of((JsonElement) new JsonPrimitive(en.getKey()), en.getValue())))
                : DataResult.error(() -> "Not a JSON object: " + e);
    }
}
