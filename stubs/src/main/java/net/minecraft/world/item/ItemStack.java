// Stand-in for Minecraft's ItemStack: item, count and component patch, with NBT, json and stream codecs.
package net.minecraft.world.item;

import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;
import org.slf4j.Logger;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public final class ItemStack {
    private static final Logger LOGGER = LogUtils.getLogger();
    public static final ItemStack EMPTY = new ItemStack((ItemLike) null, 0);
    // Vanilla shape: {"id": "minecraft:diamond", "count": 3, "components": {"minecraft:custom_name": "..."}}.
    public static final Codec<ItemStack> CODEC = new Codec<>() {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack s) {
            if (s.isEmpty()) return DataResult.error(() -> "Item must not be minecraft:air");
            Map<T, T> m = new LinkedHashMap<>();
            m.put(ops.createString("id"), ops.createString(BuiltInRegistries.ITEM.getKey(s.item).toString()));
            m.put(ops.createString("count"), ops.createInt(s.count));
            if (!s.patch.isEmpty()) {
                Map<T, T> c = new LinkedHashMap<>();
                for (Map.Entry<DataComponentType<?>, Object> e : s.patch.entrySet()) {
                    DataResult<T> v = encodeValue(e.getKey(), ops, e.getValue());
                    if (v.isError()) return v;
                    c.put(ops.createString(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(e.getKey()).toString()), v.getOrThrow());
                }
                m.put(ops.createString("components"), ops.createMap(c));
            }
            return DataResult.success(ops.createMap(m));
        }

        public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
            try {
                return DataResult.success(decode(ops, input));
            } catch (RuntimeException e) {
                return DataResult.error(e::getMessage);
            }
        }
    };
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC =
            StreamCodec.of(ItemStack::write, ItemStack::read);
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = StreamCodec.of((buf, s) -> {
        if (s.isEmpty()) throw new IllegalStateException("Empty ItemStack not allowed");
        write(buf, s);
    }, buf -> {
        ItemStack s = read(buf);
        if (s.isEmpty()) throw new IllegalStateException("Empty ItemStack not allowed");
        return s;
    });
    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> patch = new LinkedHashMap<>();

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    @SuppressWarnings("unchecked")
    private static <T, V> DataResult<T> encodeValue(DataComponentType<V> type, DynamicOps<T> ops, Object value) {
        return type.codec().encodeStart(ops, (V) value);
    }

    private static <T> Map<String, T> fields(DynamicOps<T> ops, T input) {
        Map<String, T> m = new LinkedHashMap<>();
        ops.getMapValues(input).getOrThrow().forEach(p -> m.put(ops.getStringValue(p.getFirst()).getOrThrow(), p.getSecond()));
        return m;
    }

    private static <T> ItemStack decode(DynamicOps<T> ops, T input) {
        Map<String, T> f = fields(ops, input);
        if (!f.containsKey("id")) throw new IllegalStateException("No key id in MapLike" + f);
        String id = ops.getStringValue(f.get("id")).getOrThrow();
        ResourceLocation rl = ResourceLocation.tryParse(id);
        if (rl == null || !BuiltInRegistries.ITEM.containsKey(rl))
            throw new IllegalStateException("Unknown registry key in ResourceKey[minecraft:root / minecraft:item]: " + id);
        Item item = BuiltInRegistries.ITEM.get(rl);
        if (item == Items.AIR) throw new IllegalStateException("Item must not be minecraft:air");
        // Like vanilla's count field with orElse(1): a missing or out-of-range count reads as 1.
        int count = f.containsKey("count") ? ops.getNumberValue(f.get("count")).result().map(Number::intValue).orElse(1) : 1;
        ItemStack s = new ItemStack(item, count < 1 || count > 99 ? 1 : count);
        if (f.containsKey("components")) fields(ops, f.get("components")).forEach((k, v) -> {
            ResourceLocation key = ResourceLocation.tryParse(k);
            DataComponentType<?> type = key == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.get(key);
            if (type == null) throw new IllegalStateException("Unknown component type: " + k);
            s.patch.put(type, type.codec().parse(ops, v).getOrThrow());
        });
        return s;
    }

    private static void write(RegistryFriendlyByteBuf buf, ItemStack s) {
        if (s.isEmpty()) {
            buf.writeVarInt(0);
            return;
        }
        buf.writeVarInt(s.count);
        buf.writeVarInt(BuiltInRegistries.ITEM.getId(s.item));
        buf.writeVarInt(s.patch.size());
        buf.writeVarInt(0);
        s.patch.forEach((type, v) -> {
            buf.writeVarInt(BuiltInRegistries.DATA_COMPONENT_TYPE.getId(type));
            writeValue(type, buf, v);
        });
    }

    @SuppressWarnings("unchecked")
    private static <V> void writeValue(DataComponentType<V> type, RegistryFriendlyByteBuf buf, Object value) {
        type.streamCodec().encode(buf, (V) value);
    }

    /**
     * Unlike vanilla, which keeps the listed removals on the stack, a patch that removes
     * components throws UnsupportedOperationException here.
     */
    private static ItemStack read(RegistryFriendlyByteBuf buf) {
        int count = buf.readVarInt();
        if (count <= 0) return EMPTY;
        ItemStack s = new ItemStack(BuiltInRegistries.ITEM.byId(buf.readVarInt()), count);
        int added = buf.readVarInt(), removed = buf.readVarInt();
        for (int i = 0; i < added; i++) {
            DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.byId(buf.readVarInt());
            s.patch.put(type, type.streamCodec().decode(buf));
        }
        if (removed > 0) throw new UnsupportedOperationException("removed components in an ItemStack patch");
        return s;
    }

    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        return CODEC.parse(RegistryOps.create(NbtOps.INSTANCE, registries), tag)
                .resultOrPartial(e -> LOGGER.error("Tried to load invalid item: '{}'", e));
    }

    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY);
    }

    public Tag save(HolderLookup.Provider registries) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        return CODEC.encodeStart(RegistryOps.create(NbtOps.INSTANCE, registries), this).getOrThrow();
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return a.is(b.getItem()) && (a.isEmpty() && b.isEmpty() || a.patch.equals(b.patch));
    }

    public boolean isEmpty() {
        return item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) this.count = count;
    }

    public void grow(int n) {
        setCount(count + n);
    }

    public void shrink(int n) {
        grow(-n);
    }

    public ItemStack split(int n) {
        int taken = Math.min(n, getCount());
        ItemStack s = copyWithCount(taken);
        shrink(taken);
        return s;
    }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack s = new ItemStack(item, count);
        s.patch.putAll(patch);
        return s;
    }

    public ItemStack copyWithCount(int n) {
        if (isEmpty()) return EMPTY;
        ItemStack s = copy();
        s.setCount(n);
        return s;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return patch.containsKey(type) ? (T) patch.get(type) : (T) getItem().components().get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T v = get(type);
        return v != null ? v : fallback;
    }

    public boolean has(DataComponentType<?> type) {
        return get(type) != null;
    }

    public <T> T set(DataComponentType<? super T> type, T value) {
        @SuppressWarnings("unchecked") T old = (T) get(type);
        // A null value only drops the patch entry, so the item's default shows through again.
        // Vanilla records a removal instead, and the component then reads null. For example, after
        // set(MAX_STACK_SIZE, null) on a diamond, getMaxStackSize gives 64 here but 1 in vanilla.
        if (value == null || Objects.equals(getItem().components().get(type), value)) patch.remove(type);
        else patch.put(type, value);
        return old;
    }

    public int getMaxStackSize() {
        return getOrDefault(DataComponents.MAX_STACK_SIZE, 1);
    }

    public boolean isDamageableItem() {
        // Only max damage is checked. Vanilla also answers false for a stack that has the
        // unbreakable component or has no damage component.
        return getOrDefault(DataComponents.MAX_DAMAGE, 0) > 0;
    }

    public Component getHoverName() {
        Component name = get(DataComponents.CUSTOM_NAME);
        return name != null ? name : getItem().getName(this);
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
