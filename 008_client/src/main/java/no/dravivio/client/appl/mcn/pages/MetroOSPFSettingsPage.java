/*
 * Metro variant of the OSPF settings page: it supplies its own page id and the column lists for
 * the area and interface tables, and after the inherited build it turns routerId into read-only,
 * borderless, white and unfocusable text.
 */
package no.dravivio.client.appl.mcn.pages;

import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;

import javax.swing.border.EmptyBorder;

import no.dravivio.client.util.Filter;
import no.dravivio.common.ICleanUp;

public class MetroOSPFSettingsPage extends OSPFSettingsPage implements ICleanUp {

    //~ Methods --------------------------------------------------------------------------------------------------------

    public String getId() {
        return "OSPF_SETTINGS_METRO";
    }


    /**
     * The area table gets the three listed columns; the interface table below gets six, in the
     * given order.
     */
    protected Filter getAreaFilter() {
        return new Filter(0,
                          new String[] { "Id", "AreaId", "ImportAsExternal" });
    }


    protected Filter getInterfaceFilter() {
        return new Filter(0,
                          new String[] {
                              "Id", "AreaId", "InterfaceName",
                              "InterfaceIpAddress", "OspfEnable", "InterfaceState"
                          });
    }


    /**
     * Adjusts routerId only on the first build, right after super.getComponent() has run; later
     * calls return the existing panel unchanged.
     */
    public Component getComponent() {
        if (panel == null) {
            super.getComponent();
            routerId.setBorder(new EmptyBorder(new Insets(0, 0, 0, 0)));
            routerId.setEditable(false);
            routerId.setBackground(Color.WHITE);
            routerId.setFocusable(false);
        }

        return panel;
    }
}
