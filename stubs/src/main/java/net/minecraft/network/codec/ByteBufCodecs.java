// Stand-in for Minecraft's ByteBufCodecs: the primitive, string, byte array and collection stream codecs.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.VarInt;
import net.minecraft.network.VarLong;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;

public interface ByteBufCodecs {
    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    StreamCodec<ByteBuf, Float> FLOAT = StreamCodec.of(ByteBuf::writeFloat, ByteBuf::readFloat);
    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(VarInt::write, VarInt::read);
    StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of(VarLong::write, VarLong::read);
    StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(FriendlyByteBuf.MAX_STRING_LENGTH);

    static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        return StreamCodec.of((buf, s) -> FriendlyByteBuf.writeUtf(buf, s, maxLength), buf -> FriendlyByteBuf.readUtf(buf, maxLength));
    }

    static StreamCodec<ByteBuf, byte[]> byteArray(int maxSize) {
        return StreamCodec.of((buf, b) -> {
            if (b.length > maxSize) throw new IllegalStateException("ByteArray with size " + b.length + " is bigger than allowed " + maxSize);
            VarInt.write(buf, b.length);
            buf.writeBytes(b);
        }, buf -> {
            int n = VarInt.read(buf);
            if (n > maxSize) throw new IllegalStateException("ByteArray with size " + n + " is bigger than allowed " + maxSize);
            byte[] b = new byte[n];
            buf.readBytes(b);
            return b;
        });
    }

    private static int readCount(ByteBuf buf, int max) {
        int n = VarInt.read(buf);
        // Minecraft throws a Netty DecoderException for an oversized count, but this stub throws
        // IllegalStateException, so a catch written for the real type misses it.
        if (n > max) throw new IllegalStateException(n + " elements exceeded max size of: " + max);
        return n;
    }

    static <B extends ByteBuf, V, C extends Collection<V>> StreamCodec<B, C> collection(
            IntFunction<C> factory, StreamCodec<? super B, V> codec, int max) {
        return StreamCodec.of((buf, c) -> {
            if (c.size() > max) throw new IllegalStateException(c.size() + " elements exceeded max size of: " + max);
            VarInt.write(buf, c.size());
            for (V v : c) codec.encode(buf, v);
        }, buf -> {
            int n = readCount(buf, max);
            C c = factory.apply(Math.min(n, 65536));
            for (int i = 0; i < n; i++) c.add(codec.decode(buf));
            return c;
        });
    }

    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list() {
        return codec -> collection(ArrayList::new, codec, Integer.MAX_VALUE);
    }

    static <B extends ByteBuf, K, V, M extends Map<K, V>> StreamCodec<B, M> map(
            IntFunction<? extends M> factory, StreamCodec<? super B, K> keys, StreamCodec<? super B, V> values) {
        return StreamCodec.of((buf, m) -> {
            VarInt.write(buf, m.size());
            m.forEach((k, v) -> {
                keys.encode(buf, k);
                values.encode(buf, v);
            });
        }, buf -> {
            int n = readCount(buf, Integer.MAX_VALUE);
            M m = factory.apply(Math.min(n, 65536));
            for (int i = 0; i < n; i++) m.put(keys.decode(buf), values.decode(buf));
            return m;
        });
    }
}
