package no.dravivio.im.common;

import java.io.Serializable;

/**
 * An MPLS label (20 bits, 0 to 1048575).
 */
public class MPLSLabel implements Serializable, Comparable {

    static final long serialVersionUID = 3350877135212390211L;

    /** Largest label. */
    public static final int MAX = 1048575;

    private final int label;

    /**
     * @throws IllegalArgumentException when the label is out of range
     */
    public MPLSLabel(int label) {
        if (label < 0 || label > MAX) {
            throw new IllegalArgumentException("MPLS label out of range: " + label);
        }
        this.label = label;
    }

    public MPLSLabel(String label) {
        this(Integer.parseInt(label.trim()));
    }

    public int intValue() {
        return label;
    }

    public boolean equals(Object o) {
        return o instanceof MPLSLabel && ((MPLSLabel) o).label == label;
    }

    public int hashCode() {
        return label;
    }

    public int compareTo(Object o) {
        return label - ((MPLSLabel) o).label;
    }

    public String toString() {
        return String.valueOf(label);
    }
}
