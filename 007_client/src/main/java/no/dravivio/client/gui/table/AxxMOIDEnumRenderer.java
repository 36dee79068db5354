/*
 * Draws AxxMOIDEnum values and hands any other value to GUIMOIDRenderer. When the enum's label is
 * a MOID, the constraint's flags decide whether the MOID's icon and label are shown, in base or
 * full form according to useBaseIcon. The enum's description is then appended after " - " or used
 * on its own. When the label is a String, it is shown without an icon.
 */
package no.dravivio.client.gui.table;

import javax.swing.JComponent;

import no.dravivio.client.util.GUIMOID;
import no.dravivio.common.val.AxxMOIDEnum;
import no.dravivio.common.val.AxxMOIDEnumConstraint;
import no.dravivio.mgt.MOID;

public class AxxMOIDEnumRenderer extends GUIMOIDRenderer {

    public AxxMOIDEnumRenderer() {
    }

    /**
     * @see no.dravivio.client.gui.table.GUIMOIDRenderer#getComponent(java.lang.Object)
     */
    public JComponent getComponent(Object value) {
        if (value instanceof AxxMOIDEnum) {
            AxxMOIDEnum ame = (AxxMOIDEnum)value;

            //handle description as text if set
            String desc = ame.getDescription();
            // The constraint of an AxxMOIDEnum is cast to AxxMOIDEnumConstraint, so these values
            // need that type of constraint.
            boolean doRenderMoidIcon = ((AxxMOIDEnumConstraint)ame.getConstraint()).doRenderMoidIcon();
            boolean doRenderMoidOid = ((AxxMOIDEnumConstraint)ame.getConstraint()).doRenderMoidOid();
            Object enum_label = ((AxxMOIDEnum)value).getLabel();

            if (enum_label instanceof MOID) {
                MOID moid = (MOID)enum_label;
                GUIMOID guiMoid = GUIMOID.getInstance(moid);
                if (doRenderMoidIcon) {
                    if (useBaseIcon) {
                        setIcon(guiMoid.getBaseIcon());
                    } else {
                        setIcon(guiMoid.getIcon());
                    }

                } else {
                    setIcon(null);
                }

                String text = null;
                if (doRenderMoidOid) {
                    text = useBaseIcon ? guiMoid.getBaseLabel() : guiMoid.getLabel();
                }

                // Label "Node A" with description "spare" gives "Node A - spare"; with the label
                // switched off the text is just "spare"; with neither it is "<no text>".
                if (desc != null && !desc.equals("")) {
                    if (text == null) {
                        text = desc;
                    } else {
                        text = text + " - " + desc;
                    }
                }

                if (text != null) {
                    setText(text);
                } else {
                    setText("<no text>");
                }

            } else if (enum_label instanceof String) {
                // A label of any other type leaves the icon and text as they were before.
                String lbl = (String) enum_label;
                setIcon(null);
                setText(lbl);
            }
            return this;
        } else {
            return super.getComponent(value);
        }

    }
}
