/*
 * Renders a GUIMOID cell as its icon and a label prefixed by the label of its network element. Any
 * other value is shown through toString, with no icon.
 */
package no.dravivio.client.appl.pm;

import javax.swing.JComponent;

import no.dravivio.client.gui.table.GUIMOIDRenderer;
import no.dravivio.client.util.GUIMOID;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.mgt.MOID;

/**
 * Table cell renderer for GUIMOIDs in PM windows.
 */
class PMGUIMOIDRenderer extends GUIMOIDRenderer {

    private static final long serialVersionUID = 7686241007068450054L;

    public JComponent getComponent(Object value) {
            if (value instanceof GUIMOID) {
                GUIMOID guiMoid = (GUIMOID)value;
                setIcon(guiMoid.getIcon());

                String label = guiMoid.getLabel();
				// The label is built in one of three ways: a null element adds an unavailable
				// suffix, an element equal to the object itself leaves the label alone, and
				// otherwise the element's label is placed before it with " / ".
				MOID neMoid=MgtUtil.getInstance().getNe( guiMoid );

				if (neMoid==null)
					label+=" / (NE unavailable)";
				else if (!neMoid.equals(guiMoid))
					label=GUIMOID.getInstance(neMoid).getLabel()+" / "+label;
                setText(label);
            }
            else {
                // A null value produces null text rather than the string "null".
                setText(value != null ? value.toString() : null);
                setIcon(null);
            }
            return this;
       }
}
