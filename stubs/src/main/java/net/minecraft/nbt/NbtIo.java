// Stand-in for Minecraft's NbtIo: reads and writes named-root compound tags, plain or gzip-compressed.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {
    }

    public static void writeCompressed(CompoundTag tag, OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(out)));
        write(tag, data);
        data.close();
    }

    public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
        writeCompressed(tag, Files.newOutputStream(file));
    }

    public static CompoundTag readCompressed(InputStream in, NbtAccounter accounter) throws IOException {
        try (DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in)))) {
            return read(data, accounter);
        }
    }

    public static CompoundTag readCompressed(Path file, NbtAccounter accounter) throws IOException {
        return readCompressed(Files.newInputStream(file), accounter);
    }

    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(Tag.TAG_COMPOUND);
        out.writeUTF("");
        tag.write(out);
    }

    public static CompoundTag read(DataInput in) throws IOException {
        return read(in, NbtAccounter.unlimitedHeap());
    }

    public static CompoundTag read(DataInput in, NbtAccounter accounter) throws IOException {
        if (in.readByte() != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a named compound tag");
        in.readUTF();
        return (CompoundTag) readTag(Tag.TAG_COMPOUND, in, accounter);
    }

    private static Tag readTag(byte type, DataInput in, NbtAccounter acc) throws IOException {
        // Every tag costs a flat 16 bytes here, plus its string and array payloads; the game
        // charges each tag type its own size, so quotas trip at different points.
        acc.accountBytes(16);
        switch (type) {
            case Tag.TAG_BYTE:
                return ByteTag.valueOf(in.readByte());
            case Tag.TAG_INT:
                return IntTag.valueOf(in.readInt());
            case Tag.TAG_LONG:
                return LongTag.valueOf(in.readLong());
            case Tag.TAG_DOUBLE:
                return DoubleTag.valueOf(in.readDouble());
            case Tag.TAG_STRING:
                String s = in.readUTF();
                acc.accountBytes(2L * s.length());
                return StringTag.valueOf(s);
            case Tag.TAG_BYTE_ARRAY:
                byte[] b = new byte[in.readInt()];
                acc.accountBytes(b.length);
                in.readFully(b);
                return new ByteArrayTag(b);
            case Tag.TAG_INT_ARRAY:
                int[] a = new int[in.readInt()];
                acc.accountBytes(4L * a.length);
                for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                return new IntArrayTag(a);
            case Tag.TAG_LIST:
                acc.pushDepth();
                byte elem = in.readByte();
                int n = in.readInt();
                ListTag list = new ListTag();
                for (int i = 0; i < n; i++) list.add(readTag(elem, in, acc));
                acc.popDepth();
                return list;
            case Tag.TAG_COMPOUND:
                acc.pushDepth();
                CompoundTag c = new CompoundTag();
                for (byte t; (t = in.readByte()) != Tag.TAG_END; ) {
                    String key = in.readUTF();
                    c.put(key, readTag(t, in, acc));
                }
                acc.popDepth();
                return c;
            // Short, float and long-array tags fail here with IOException; the game reads all
            // three.
            default:
                throw new IOException("Unsupported NBT tag type " + type);
        }
    }
}
