package no.dravivio.client.gui.newxc;

import java.awt.Component;

import javax.swing.JList;

import no.dravivio.client.gui.renderers.IndentedItemRenderer;
import no.dravivio.client.util.GUIMOID;
import no.dravivio.im.common.xc.PortInfo;

/**
 * Renders the ports of the cross-connect search panel: the label of the port object, else the
 * port info as text.
 */
public class PortInfoRenderer extends IndentedItemRenderer {
    private static final long serialVersionUID = 1L;

    public Component getListCellRendererComponent(JList list, Object value, int index,
            boolean isSelected, boolean cellHasFocus) {
        if (value instanceof PortInfo) {
            PortInfo info = (PortInfo) value;
            String label = null;
            if (info.getPortId() != null) {
                label = GUIMOID.getInstance(info.getPortId()).getLabel();
            }
            value = label != null ? label : info.toString();
        } else if (value == null) {
            value = "";
        }
        return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
    }
}
