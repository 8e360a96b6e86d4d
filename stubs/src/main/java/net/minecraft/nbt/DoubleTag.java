// Stand-in for Minecraft's DoubleTag: one double NBT value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class DoubleTag extends NumericTag {
    private DoubleTag(double v) {
        super(v, "d");
    }

    public static DoubleTag valueOf(double v) {
        return new DoubleTag(v);
    }

    public byte getId() {
        return TAG_DOUBLE;
    }

    public void write(DataOutput out) throws IOException {
        out.writeDouble(value.doubleValue());
    }
}
