// Stand-in for Minecraft's NumericTag: base of the number tags.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    protected final Number value;
    private final String suffix;

    protected NumericTag(Number value, String suffix) {
        this.value = value;
        this.suffix = suffix;
    }

    public Number getAsNumber() {
        return value;
    }

    public int getAsInt() {
        return value.intValue();
    }

    public long getAsLong() {
        return value.longValue();
    }

    public byte getAsByte() {
        return value.byteValue();
    }

    public Tag copy() {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        // Number.equals here: NaN matches NaN, 0.0 not -0.0; Minecraft's DoubleTag uses ==.
        return o != null && o.getClass() == getClass() && ((NumericTag) o).value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value + suffix;
    }
}
