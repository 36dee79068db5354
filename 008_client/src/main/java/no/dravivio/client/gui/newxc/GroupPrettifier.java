package no.dravivio.client.gui.newxc;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns the labels of a cross-connect group enumeration (layers such as "Au4_Vc4", directions)
 * into tab names, and tab names back into the labels. A label is shown with its underscores as
 * spaces and its first letter in upper case; a label whose pretty form is taken already is
 * shown as it is.
 */
public class GroupPrettifier {

    /** Tab name to group label. */
    private final Map names = new HashMap();

    /**
     * Sets the group labels.
     *
     * @param labels the labels of the group enumeration
     * @return the tab names, in the order of the labels
     */
    public String[] setGroups(String[] labels) {
        names.clear();
        String[] result = new String[labels.length];
        for (int i = 0; i < labels.length; i++) {
            String pretty = prettify(labels[i]);
            if (names.containsKey(pretty)) {
                pretty = labels[i];
            }
            names.put(pretty, labels[i]);
            result[i] = pretty;
        }
        return result;
    }

    /**
     * @param tab a tab name given by {@link #setGroups(String[])}
     * @return its group label; the name itself when it is unknown
     */
    public String get(String tab) {
        String label = (String) names.get(tab);
        return label != null ? label : tab;
    }

    private static String prettify(String label) {
        if (label == null || label.length() == 0) {
            return label;
        }
        String s = label.replace('_', ' ').trim();
        if (s.length() == 0) {
            return label;
        }
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
