package no.dravivio.common.val;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The labelled bits of an {@link AxxBitInteger}, with rules between them: setting a bit may
 * exclude (clear and disable) other bits, or include (set along with it) others. Bits are given
 * by position; the label values are the bit values (1 &lt;&lt; position).
 */
public class AxxBitIntegerConstraint extends AxxValueConstraint {

    private static final long serialVersionUID = 1L;

    /** Bit position to label, in the order added. */
    private final Map labels = new LinkedHashMap();
    /** Pairs {bitpos, excluded bitpos}. */
    private final Set excludes = new HashSet();
    /** Pairs {bitpos, included bitpos}. */
    private final Set includes = new HashSet();

    public AxxBitIntegerConstraint() {
        super();
    }

    public AxxBitIntegerConstraint(String constraintId) {
        super(constraintId);
    }

    /**
     * @param bitpos bit position
     * @param label its label
     */
    public synchronized void addValue(int bitpos, String label) {
        labels.put(Integer.valueOf(bitpos), label);
    }

    /**
     * Setting bit bitpos excludes bit excludedBitpos.
     */
    public synchronized void addExcludeRule(int bitpos, int excludedBitpos) {
        excludes.add(bitpos + ">" + excludedBitpos);
    }

    /**
     * Setting bit bitpos includes bit includedBitpos.
     */
    public synchronized void addIncludeRule(int bitpos, int includedBitpos) {
        includes.add(bitpos + ">" + includedBitpos);
    }

    /**
     * @return the labels, in the order added
     */
    public synchronized String[] getLabels() {
        return (String[]) labels.values().toArray(new String[labels.size()]);
    }

    /**
     * @return the bit values of the labels, in the same order
     */
    public synchronized int[] getLabelValues() {
        int[] values = new int[labels.size()];
        int n = 0;
        for (Iterator i = labels.keySet().iterator(); i.hasNext();) {
            values[n++] = 1 << ((Integer) i.next()).intValue();
        }
        return values;
    }

    /**
     * @param labelValue bit value of a label
     * @param bitValue bit value of the bit being set
     * @return true when setting bitValue excludes labelValue
     */
    public synchronized boolean isExcludedBy(int labelValue, int bitValue) {
        return excludes.contains(position(bitValue) + ">" + position(labelValue));
    }

    /**
     * @param labelValue bit value of a label
     * @param bitValue bit value of the bit being set
     * @return true when setting bitValue includes labelValue
     */
    public synchronized boolean isIncludedBy(int labelValue, int bitValue) {
        return includes.contains(position(bitValue) + ">" + position(labelValue));
    }

    /**
     * @param labelValue bit value of a label
     * @param skip bit values to leave out, or null
     * @return the bit values that setting labelValue excludes
     */
    public synchronized int[] getExclusionAffectedBits(int labelValue, int[] skip) {
        List result = new ArrayList();
        int pos = position(labelValue);
        for (Iterator i = labels.keySet().iterator(); i.hasNext();) {
            int other = ((Integer) i.next()).intValue();
            int otherValue = 1 << other;
            if (excludes.contains(pos + ">" + other) && !contains(skip, otherValue)) {
                result.add(Integer.valueOf(otherValue));
            }
        }
        int[] bits = new int[result.size()];
        for (int i = 0; i < bits.length; i++) {
            bits[i] = ((Integer) result.get(i)).intValue();
        }
        return bits;
    }

    /**
     * @param value a Number
     * @return true when only labelled bits are set
     */
    public synchronized boolean isLegal(Object value) {
        Object v = raw(value);
        if (!(v instanceof Number)) {
            return false;
        }
        int mask = 0;
        int[] values = getLabelValues();
        for (int i = 0; i < values.length; i++) {
            mask |= values[i];
        }
        return (((Number) v).intValue() & ~mask) == 0;
    }

    public AxxValue createValue(Object value) {
        Object v = raw(value);
        AxxBitInteger result = new AxxBitInteger(v instanceof Number ? ((Number) v).intValue() : 0, this);
        result.setConstraintId(getConstraintId());
        result.setContainerId(getContainerId());
        return result;
    }

    private static int position(int bitValue) {
        return Integer.numberOfTrailingZeros(bitValue);
    }

    private static boolean contains(int[] values, int value) {
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                if (values[i] == value) {
                    return true;
                }
            }
        }
        return false;
    }
}
