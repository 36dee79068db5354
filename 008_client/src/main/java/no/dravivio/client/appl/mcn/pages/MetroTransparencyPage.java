/*
 * Metro variant of the transparency page that supplies its own page id, its table id and a
 * three-column filter for that table.
 */
package no.dravivio.client.appl.mcn.pages;

import no.dravivio.client.util.Filter;

public class MetroTransparencyPage extends TransparencyPage {

    //~ Methods --------------------------------------------------------------------------------------------------------

    public String getId() {
        return "TRANSPARENCY_METRO";
    }


    protected Filter getFilter() {
        return new Filter(0,
                          new String[] { "Dcc_a", "Dcc_b", "Usage" });
    }


    protected String getTableId() {
        return "MAV-Transparency";
    }
}
