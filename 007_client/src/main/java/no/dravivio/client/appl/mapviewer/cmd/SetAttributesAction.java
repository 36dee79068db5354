/*
 * Map viewer variant of the management set-attributes action. execute keeps the typed parameter in
 * a field and then delegates to the inherited execute. The overriding save hook reads that field
 * and sends every attribute in the map to the map viewer desktop window, labelled with the
 * parameter's component name.
 */
package no.dravivio.client.appl.mapviewer.cmd;

import java.util.Iterator;
import java.util.Map;

import no.dravivio.client.appl.mapviewer.MapViewer;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.common.val.AxxString;
import no.dravivio.mgt.MOID;

/**
 * Set attributes action for the map viewer. <br>
 */

public class SetAttributesAction extends no.dravivio.client.appl.mgt.cmd.SetAttributesAction {

    private SetAttributesParam param;

    /**
     * @see no.dravivio.client.gui.action.AxxAction#execute(no.dravivio.client.gui.action.AxxParam)
     */
    public AxxResult execute(AxxParam param) {
        // Stored before delegating so that save can read the name later. A parameter of any other
        // type fails here with a ClassCastException.
        this.param = (SetAttributesParam) param;
        return super.execute(param);
    }

    /**
     * @see no.dravivio.client.appl.mgt.cmd.SetAttributesAction#save(no.dravivio.mgt.MOID,
     *      java.util.Map)
     */
    protected void save(MOID moid, Map attributes) throws Exception {
        // do it by ourself
        MapViewer app = (MapViewer) appContext.getDesktopWindow();
        Iterator iter = attributes.keySet().iterator();
        while (iter.hasNext()) {
            String name = (String) iter.next();
            Object value = attributes.get(name);
            // A null name is passed on as null. Each map entry becomes its own setAttribute call,
            // so two attributes give two calls with the same name and moid.
            app.setAttribute(param.name != null ? param.name.toString() : null, moid, name, value);
        }
    }

    /**
     * Parameter class
     */
    public static class SetAttributesParam
            extends no.dravivio.client.appl.mgt.cmd.SetAttributesAction.SetAttributesParam {

        /** Name of component instance */
        public AxxString name = AxxString.create(null, null, "Object ID");

    }
}
