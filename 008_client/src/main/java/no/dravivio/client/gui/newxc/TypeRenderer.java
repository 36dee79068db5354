/*
 * Renders Integer type codes in a list as readable names by indexing NAMES and shows a placeholder
 * for any other value, leaving the drawing to the indented item renderer.
 */
package no.dravivio.client.gui.newxc;

import java.awt.Component;

import javax.swing.JList;

import no.dravivio.client.gui.renderers.IndentedItemRenderer;

public class TypeRenderer extends IndentedItemRenderer {

    /**
     * Slots without an assigned name stay null.
     */
    public static final String[] NAMES = new String[14];

    static {
        NAMES[0] = "Ethernet over SDH";
        NAMES[1] = "Point to Point";
        NAMES[2] = "Broadcast";
        NAMES[3] = "Drop & Continue";
        NAMES[5] = "Double Add & Drop";
        NAMES[7] = "DCC over VC12";
        NAMES[13] = "MPLS Point to Point";
        // Code 12 shares the Broadcast label.
        NAMES[12] = NAMES[2];
    }

    public Component getListCellRendererComponent(JList list,
            Object value, int index, boolean isSelected, boolean cellHasFocus) {

        if (value instanceof Integer) {
            // A code with no name renders as null, and a code outside 0 to 13 throws.
            value = NAMES[((Integer) value).intValue()];
        } else {
            value = "No items available";
        }

        return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
    }
}
