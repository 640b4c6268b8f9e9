package com.evvitro.games.lib.interop;

/**
 * Boxed number. Mutable through set, and equal to any NSNumber of the same value, so a reused
 * instance can look up set and dictionary entries.
 */
public class NSNumber extends Number {
    private double value;

    public NSNumber(int value) {
        this.value = value;
    }

    private NSNumber(double value) {
        this.value = value;
    }

    public static NSNumber numberWithInt(int value) {
        return new NSNumber(value);
    }

    /**
     * The int's bits are read as an unsigned 32-bit value.
     */
    public static NSNumber numberWithUnsignedInt(int value) {
        return new NSNumber((double) (value & 0xFFFFFFFFL));
    }

    public static NSNumber numberWithFloat(float value) {
        return new NSNumber((double) value);
    }

    /**
     * Sets the value as unsigned, the way numberWithUnsignedInt does, so a reused instance matches
     * the source ids stored with it.
     */
    public NSNumber set(int value) {
        this.value = value & 0xFFFFFFFFL;
        return this;
    }

    @Override
    public int intValue() {
        return (int) (long) value;
    }

    public int unsignedIntValue() {
        return (int) (long) value;
    }

    @Override
    public long longValue() {
        return (long) value;
    }

    @Override
    public float floatValue() {
        return (float) value;
    }

    @Override
    public double doubleValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NSNumber && ((NSNumber) o).value == value;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(value);
    }

    @Override
    public String toString() {
        return value == Math.rint(value) && !Double.isInfinite(value) ? Long.toString((long) value) : Double.toString(value);
    }
}
