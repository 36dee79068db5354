/*
 * Map viewer variant of the management toggle-attribute action. execute takes the map object id
 * from the parameter, keeps it in a field and delegates to the inherited execute. The overriding
 * save sends the single attribute change to the map viewer desktop window under that id. Because
 * the id is shared through the field, execute has to store it before save reads it.
 */
package no.dravivio.client.appl.mapviewer.cmd;

import no.dravivio.client.appl.mapviewer.MapViewer;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.common.val.AxxString;
import no.dravivio.mgt.MOID;

public class ToggleAttributeAction extends no.dravivio.client.appl.mgt.cmd.ToggleAttributeAction {

    // --------------------------------------------------------------------------
    // Members
    // --------------------------------------------------------------------------

    private String id;

    // --------------------------------------------------------------------------
    // Public
    // --------------------------------------------------------------------------

    /**
     * @see no.dravivio.client.gui.action.AxxAction#execute(no.dravivio.client.gui.action.AxxParam)
     */
    public AxxResult execute(AxxParam param) {
        ToggleAttributeParam p = (ToggleAttributeParam) param;
        // Kept in a field because save receives only the moid, name and value, not the parameter.
        // The next execute overwrites it.
        this.id = p.id.value();
        return super.execute(param);
    }

    // --------------------------------------------------------------------------
    // Protected
    // --------------------------------------------------------------------------

    /**
     * @see no.dravivio.client.appl.mgt.cmd.ToggleAttributeAction#save(no.dravivio.mgt.MOID,
     *      java.lang.String, java.lang.Object)
     */
    protected void save(MOID moid, String name, Object value) throws Exception {
        ((MapViewer) appContext.getDesktopWindow()).setAttribute(id, moid, name, value);
    }

    // --------------------------------------------------------------------------
    // Parameter
    // --------------------------------------------------------------------------

    /**
     * ToggleAttributeParam. <br>
     */

    public static class ToggleAttributeParam
            extends no.dravivio.client.appl.mgt.cmd.ToggleAttributeAction.ToggleAttributeParam {

        /** ID of map object */
        public AxxString id = AxxString.create(null, null, "Map Object Id");

    }

}
