// Stand-in for Minecraft's ComponentSerialization: components as a json-text string (codec and stream).
package net.minecraft.network.chat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public final class ComponentSerialization {
    public static final Codec<Component> FLAT_CODEC = new Codec<>() {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Component c) {
            return DataResult.success(ops.createString(Component.Serializer.toJson(c, null)));
        }

        public <T> DataResult<Component> parse(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input).flatMap(s -> {
                try {
                    return DataResult.success(Component.Serializer.fromJson(s, null));
                } catch (RuntimeException e) {
                    return DataResult.error(() -> "Failed to parse component: " + e.getMessage());
                }
            });
        }
    };
    /**
     * Sends components as a VarInt-prefixed JSON string capped at 262144 characters; the game's
     * stream codec writes them as NBT instead.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC = StreamCodec.of(
            (buf, c) -> FriendlyByteBuf.writeUtf(buf, Component.Serializer.toJson(c, null), 262144),
            buf -> Component.Serializer.fromJson(FriendlyByteBuf.readUtf(buf, 262144), null));

    private ComponentSerialization() {
    }
}
