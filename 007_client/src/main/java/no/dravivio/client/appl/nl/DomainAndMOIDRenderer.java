/*
 * Draws list cells for domains, custom scope filters and MOIDs. Domains show their name with the
 * multi-NE icon, and NotExprFilter values show a fixed "Custom Scope" text with the filter icon.
 * Both use the table's selection or normal colours. Every other value is drawn by GUIMOIDRenderer.
 */
package no.dravivio.client.appl.nl;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JList;

import no.dravivio.client.gui.table.AxxTable;
import no.dravivio.client.gui.table.GUIMOIDRenderer;
import no.dravivio.common.resource.ResourceService;
import no.dravivio.im.common.Domain;
import no.dravivio.mgt.notification.filter.NotExprFilter;

/**
 * Renders domains, custom scope filters and MOIDs in lists.
 */
public class DomainAndMOIDRenderer extends GUIMOIDRenderer {
    /**
     * Both icons are loaded once, when the class is loaded, and are shared by every instance.
     */
    private static ImageIcon domainIcon = ResourceService.getInstance().getImage("MultiNE.gif");

    private static ImageIcon filterIcon = ResourceService.getInstance().getImage("FilterNE.gif");

    public DomainAndMOIDRenderer() {
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index,
            boolean isSelected, boolean hasFocus) {

        // The same component is returned for every row. Each branch therefore sets colours, icon
        // and text again so nothing carries over from the previous row.
        if (value instanceof Domain) {
            setBackground(isSelected ? AxxTable.SELECTION_BACKGROUND : AxxTable.BACKGROUND);
            setForeground(isSelected ? AxxTable.SELECTION_FOREGROUND : AxxTable.FOREGROUND);
            setIcon(domainIcon);
            setText(((Domain) value).getName());
            return this;
        } else if (value instanceof NotExprFilter) {
            setBackground(isSelected ? AxxTable.SELECTION_BACKGROUND : AxxTable.BACKGROUND);
            setForeground(isSelected ? AxxTable.SELECTION_FOREGROUND : AxxTable.FOREGROUND);
            setText("Custom Scope");
            setIcon(filterIcon);
            return this;
        } else {
            return super.getListCellRendererComponent(list, value, index, isSelected, hasFocus);
        }
    }
}
