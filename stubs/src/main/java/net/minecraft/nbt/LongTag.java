// Stand-in for Minecraft's LongTag: one long NBT value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class LongTag extends NumericTag {
    private LongTag(long v) {
        super(v, "L");
    }

    /**
     * New per call; Minecraft caches small values.
     */
    public static LongTag valueOf(long v) {
        return new LongTag(v);
    }

    public byte getId() {
        return TAG_LONG;
    }

    public void write(DataOutput out) throws IOException {
        out.writeLong(value.longValue());
    }
}
