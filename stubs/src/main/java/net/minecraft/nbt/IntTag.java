// Stand-in for Minecraft's IntTag: one int NBT value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class IntTag extends NumericTag {
    private IntTag(int v) {
        super(v, "");
    }

    /**
     * New per call; Minecraft caches small values.
     */
    public static IntTag valueOf(int v) {
        return new IntTag(v);
    }

    public byte getId() {
        return TAG_INT;
    }

    public void write(DataOutput out) throws IOException {
        out.writeInt(value.intValue());
    }
}
