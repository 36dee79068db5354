/*
 * Stand-in for com.loox.jloox.LxLayers of the JLoox graphics library (not served by any registry):
 * the set of layers a component lies on or a view shows.
 */
package com.loox.jloox;

/**
 * A set of up to 64 layers, numbered from 0.
 */
public class LxLayers implements java.io.Serializable, Cloneable {
    public static final int MAX_LAYERS = 64;

    private long bits;

    /**
     * @param all true for a set holding every layer, false for an empty set
     */
    public LxLayers(boolean all) {
        bits = all ? -1L : 0L;
    }

    public LxLayers(long bits) {
        this.bits = bits;
    }

    public void setLayer(int layer, boolean on) {
        if (on) {
            bits |= 1L << layer;
        } else {
            bits &= ~(1L << layer);
        }
    }

    public boolean isLayer(int layer) {
        return (bits & (1L << layer)) != 0;
    }

    /** True when the two sets share a layer. */
    public boolean intersects(LxLayers other) {
        return other == null || (bits & other.bits) != 0;
    }

    public long getBits() {
        return bits;
    }

    public boolean equals(Object o) {
        return o instanceof LxLayers && ((LxLayers) o).bits == bits;
    }

    public int hashCode() {
        return Long.hashCode(bits);
    }

    public Object clone() {
        return new LxLayers(bits);
    }
}
