package no.dravivio.client.appl.swdownload;

import java.awt.BorderLayout;

import javax.swing.JPanel;

import no.dravivio.client.gui.attributes.AxxAttributePanel;
import no.dravivio.common.ICleanUp;
import no.dravivio.mgt.MOID;

/**
 * The software update policy of an NE that has one (download feature 0x20): the NE's
 * attributes named by the table settings "SWUpdatePolicy", editable and applied to the NE.
 */
public class UpdatePolicyPanel extends JPanel implements ICleanUp {
    private static final long serialVersionUID = 1L;

    /** Table settings naming the attributes of the policy. */
    public static final String CONFIG_ID = "SWUpdatePolicy";

    private final AxxAttributePanel attributes = new AxxAttributePanel();

    public UpdatePolicyPanel() {
        super(new BorderLayout());
        add(attributes, BorderLayout.CENTER);
    }

    /**
     * Shows the policy of an NE.
     */
    public void setNE(MOID ne) {
        attributes.setSource(ne, CONFIG_ID);
    }

    /**
     * Writes the changed policy to the NE.
     */
    public void apply() {
        if (attributes.hasChanges()) {
            attributes.apply();
        }
    }

    public void cleanUp() {
        attributes.cleanUp();
    }
}
