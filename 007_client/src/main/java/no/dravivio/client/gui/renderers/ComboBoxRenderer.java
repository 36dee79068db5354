package no.dravivio.client.gui.renderers;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import no.dravivio.client.util.GUIMOID;
import no.dravivio.common.val.AxxMOIDEnum;
import no.dravivio.mgt.MOID;

/**
 * Combo box renderer showing objects by their label and icon; other values by their text.
 */
public class ComboBoxRenderer extends DefaultListCellRenderer
{
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean hasFocus)
    {
        Object label = value instanceof AxxMOIDEnum ? ((AxxMOIDEnum) value).getLabel() : value;
        super.getListCellRendererComponent(list, label, index, isSelected, hasFocus);
        if (label instanceof MOID)
        {
            GUIMOID moid = GUIMOID.getInstance((MOID) label);
            setText(moid.getLabel());
            setIcon(moid.getIcon());
        }
        return this;
    }
}
