// Stand-in for Minecraft's DataComponents: the item components the mod and host use.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

public final class DataComponents {
    /**
     * Plain Codec.INT puts no range on these values, unlike Minecraft's codecs, which limit
     * max_stack_size to 1–99, max_damage to positive and damage to non-negative ints.
     */
    public static final DataComponentType<Integer> MAX_STACK_SIZE = register("max_stack_size", Codec.INT, ByteBufCodecs.VAR_INT);
    public static final DataComponentType<Integer> MAX_DAMAGE = register("max_damage", Codec.INT, ByteBufCodecs.VAR_INT);
    public static final DataComponentType<Integer> DAMAGE = register("damage", Codec.INT, ByteBufCodecs.VAR_INT);
    public static final DataComponentType<Component> CUSTOM_NAME =
            register("custom_name", ComponentSerialization.FLAT_CODEC, ComponentSerialization.STREAM_CODEC);

    private DataComponents() {
    }

    public static void bootstrap() {
    }

    private static <T> DataComponentType<T> register(String id, Codec<T> codec, StreamCodec<? super RegistryFriendlyByteBuf, T> stream) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, ResourceLocation.withDefaultNamespace(id), new DataComponentType<>(codec, stream));
    }
}
