/*
 * Renders Address entries in a JList as an icon plus a text label, reusing one opaque JLabel for
 * every cell. The label may not have been replaced; this is tested by checking that getLabel()
 * returns the same String object as toString(). If so, the label is rebuilt from a MOID taken from
 * the address's MOID path or parsed from its path, and a shared GUIMOIDRenderer supplies the text
 * and icon. A protocol or file-extension check then picks a fixed icon that overrides anything
 * chosen earlier. DEF_ICON fills in when no icon was found.
 */
package no.dravivio.client.gui.renderers;

import java.awt.Color;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import no.dravivio.client.gui.addressing.Address;
import no.dravivio.client.gui.addressing.MOIDPath;
import no.dravivio.client.gui.table.GUIMOIDRenderer;
import no.dravivio.client.util.GUIMOID;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.resource.ResourceService;
import no.dravivio.mgt.MOID;

public class AddressRenderer extends JLabel implements ListCellRenderer {
    private final static Icon DEF_ICON = ResourceService.getInstance().getImage("16x16/Address.gif");
    private final static Icon MAP_ICON = ResourceService.getInstance().getImage("16x16/Map.gif");
    private final static Icon FORM_ICON = ResourceService.getInstance().getImage("16x16/Form.gif");
    private final static Icon FILE_ICON = ResourceService.getInstance().getImage("16x16/File.gif");
    private final static Icon HTML_ICON = ResourceService.getInstance().getImage("16x16/Html.gif");
    private final static Icon APP_ICON = ResourceService.getInstance().getImage("16x16/App.gif");
    private final static Color BG = UIManager.getColor("List.background");
    private final static Color FG = UIManager.getColor("List.foreground");
    private final static Color SELBG = UIManager.getColor("List.selectionBackground");
    private final static Color SELFG = UIManager.getColor("List.selectionForeground");
    /**
     * Static, so every AddressRenderer shares this one instance; setValue configures it for each
     * cell before reading its text and icon.
     */
    private final static GUIMOIDRenderer moidRenderer = new GUIMOIDRenderer();

    public AddressRenderer() {
        setBorder(new EmptyBorder(1, 2, 1, 0));
        // Opaque so that the background colours set for each cell are actually painted.
        setOpaque(true);
    }

    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean hasFocus) {
        setValue(value, isSelected);
        return this;
    }

    /**
     * A null value clears the icon and text but leaves the colours from the previous cell
     * unchanged.
     */
    public void setValue(Object value, boolean isSelected) {
        if (value != null) {
            Address address = (Address) value;
            String label = address.getLabel();
            Icon icon = address.getIcon();
            String protocol = address.getProtocol();
            int pos = label.indexOf('?');
            String path = address.getPath();
            // Only this local copy is defaulted to "". The labels built below use this local
            // copy.
            protocol = (protocol == null ? "" : protocol);

            // This is an identity comparison, not equals: the MOID relabelling runs only when
            // getLabel() hands back the very same String object as toString().
            if (address.toString() == label) {
                if (pos != -1) {
                    // Everything from the first '?' on is dropped, so "node?x=1" becomes "node";
                    // this trimmed text is kept only when no MOID is found below.
                    label = label.substring(0, pos);
                }
                MOIDPath moidPath = address.getMOIDPath();
                MOID moid = null;
                if (moidPath != null) {
                    moid = moidPath.getLast();
                } else if (MOID.isMOID(path)) {
                    moid = GUIMOID.getInstance(MOID.createMOID(path));
                }
                if (moid != null) {
                    // Configures the shared renderer for this MOID; getIcon() and getText() below
                    // are read from it after this call.
                    moidRenderer.getComponent(moid);
                    if (icon == null) {
                        if (MgtUtil.getInstance().isTable(moid)) {
                            icon = ResourceService.getInstance().getImage("sw/TableLink.gif");
                        } else {
                            icon = moidRenderer.getIcon();
                        }
                    }
                    if (moidPath != null) {
                        try {
                            // If building the label from the whole path throws, the label falls
                            // back to the text of the last MOID alone, still prefixed with the
                            // protocol and "://".
                            label = protocol + "://" + moidPath.getLabel();
                        } catch (Throwable t) {
                            label = protocol + "://" + moidRenderer.getText();
                        }
                    } else {
                        label = protocol + "://" + moidRenderer.getText();
                    }
                }
            }
            // These are checked in this order, and the first match replaces any icon chosen above.
            // Protocol "map" with path "a.form" gets FORM_ICON, and an empty protocol with path
            // "notes.txt" gets FILE_ICON.
            if (protocol.equals("form") || path.endsWith(".form")) {
                icon = FORM_ICON;
            } else if (protocol.equals("map") || path.endsWith(".map")) {
                icon = MAP_ICON;
            } else if (protocol.equals("file") || path.endsWith(".txt")) {
                icon = FILE_ICON;
            } else if (protocol.equals("http") || path.endsWith(".html")) {
                icon = HTML_ICON;
            } else if (protocol.equals("app")) {
                icon = APP_ICON;
            }
            setBackground(isSelected ? SELBG : BG);
            setForeground(isSelected ? SELFG : FG);
            setIcon(icon != null ? icon : DEF_ICON);
            setText(label);
        } else {
            setIcon(null);
            setText("");
        }
    }
}
