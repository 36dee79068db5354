package no.dravivio.im.common;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Groups of class-of-service values (0-7). Each group is a bit mask: bit n set means CoS value
 * n is in the group, so 255 is all values. Text form: the groups separated by ";", each as its
 * values separated by "," ("0,1;2,3,4,5,6,7").
 */
public class CosValueGroups implements Serializable {

    static final long serialVersionUID = 2268517020395163871L;

    private int[] groups;

    /**
     * No groups.
     */
    public CosValueGroups() {
        this(new int[0]);
    }

    public CosValueGroups(int[] groups) {
        setValue(groups);
    }

    /**
     * @param text the text form
     * @throws IllegalArgumentException when it holds values outside 0-7
     */
    public CosValueGroups(String text) {
        String t = (text == null) ? "" : text.trim();
        String[] gs = (t.length() == 0) ? new String[0] : t.split(";");
        int[] masks = new int[gs.length];
        for (int i = 0; i < gs.length; i++) {
            String[] vals = gs[i].split(",");
            for (int v = 0; v < vals.length; v++) {
                String s = vals[v].trim();
                if (s.length() == 0) {
                    continue;
                }
                int cos = Integer.parseInt(s);
                if (cos < 0 || cos > 7) {
                    throw new IllegalArgumentException("CoS value out of range: " + cos);
                }
                masks[i] |= 1 << cos;
            }
        }
        setValue(masks);
    }

    public int[] getValue() {
        return groups;
    }

    public void setValue(int[] groups) {
        this.groups = (groups == null) ? new int[0] : groups;
    }

    public boolean equals(Object o) {
        return o instanceof CosValueGroups && Arrays.equals(groups, ((CosValueGroups) o).groups);
    }

    public int hashCode() {
        return Arrays.hashCode(groups);
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < groups.length; i++) {
            if (i > 0) {
                sb.append(';');
            }
            boolean first = true;
            for (int cos = 0; cos < 8; cos++) {
                if ((groups[i] & (1 << cos)) != 0) {
                    if (!first) {
                        sb.append(',');
                    }
                    sb.append(cos);
                    first = false;
                }
            }
        }
        return sb.toString();
    }
}
