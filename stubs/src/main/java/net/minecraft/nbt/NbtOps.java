// Stand-in for Minecraft's NbtOps: DynamicOps over NBT tags.
package net.minecraft.nbt;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.Map;
import java.util.stream.Stream;

public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    protected NbtOps() {
    }

    /**
     * createLong, createByte and createBoolean are not overridden, so their DynamicOps defaults
     * land here as DoubleTag; the game makes LongTag or ByteTag.
     */
    public Tag createNumeric(Number n) {
        return DoubleTag.valueOf(n.doubleValue());
    }

    @Override
    public Tag createInt(int i) {
        return IntTag.valueOf(i);
    }

    public Tag createString(String s) {
        return StringTag.valueOf(s);
    }

    public Tag createMap(Map<Tag, Tag> map) {
        CompoundTag c = new CompoundTag();
        map.forEach((k, v) -> c.put(k.getAsString(), v));
        return c;
    }

    public DataResult<Number> getNumberValue(Tag t) {
        return t instanceof NumericTag n ? DataResult.success(n.getAsNumber()) : DataResult.error(() -> "Not a number");
    }

    public DataResult<String> getStringValue(Tag t) {
        return t instanceof StringTag s ? DataResult.success(s.getAsString()) : DataResult.error(() -> "Not a string");
    }

    public DataResult<Stream<Pair<Tag, Tag>>> getMapValues(Tag t) {
        return t instanceof CompoundTag c
                ? DataResult.success(c.getAllKeys().stream().map(k -> Pair.of((Tag) StringTag.valueOf(k), c.get(k))))
                : DataResult.error(() -> "Not a map: " + t);
    }
}
