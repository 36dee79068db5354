/*
 * Renderer for Setup cells that checks IP setups through IPSubnetDocument and shows a placeholder
 * when the cell text is empty.
 */
package no.dravivio.client.appl.mcn.pages.dcc;

import javax.swing.JTextField;

import no.dravivio.client.gui.table.AxxTableRenderer;
import no.dravivio.client.gui.text.IPSubnetDocument;

public class SetupRenderer extends AxxTableRenderer {
    private static final String NO_VALUE = "<ip address / subnet mask>";
    private JTextField field = new JTextField();
    private IPSubnetDocument doc = new IPSubnetDocument(field);

    public SetupRenderer() {
        field.setDocument(doc);
    }

    /**
     * Non-IP setups are always valid. For IP, empty text shows NO_VALUE and counts as invalid;
     * otherwise the document decides after the setup's string is loaded into the private field.
     */
    protected boolean isValid(Object value) {
        Setup setup = (Setup) value;
        if (setup.type == Setup.IP) {
            String v = getText();
            if (v != null && !v.equals("")) {
                field.setText(value.toString());//This should be the ip / subnet anyway!
                return ((IPSubnetDocument) field.getDocument()).isValid();
            } else {
                setText(NO_VALUE);
                return false;
            }
        }
        return true;
    }
}
