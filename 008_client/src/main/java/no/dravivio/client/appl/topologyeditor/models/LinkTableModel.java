/*
 * Table model for topology links. After a link row is deleted, created, or has its Direction
 * changed, it sends two free-list events to the registered IFabricWindow. The first event carries
 * the A port and the second the Z port, each with the row's direction and layer rate. Delete uses
 * event id 1, create uses 2, and a direction change chooses 1 or 2 from the new value.
 */
package no.dravivio.client.appl.topologyeditor.models;

import java.util.Map;

import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.client.gui.template.fabric.IFabricWindow;
import no.dravivio.client.gui.template.fabric.ItemEvent;
import no.dravivio.client.util.ConvUtil;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.Constants;
import no.dravivio.im.tplgy.link.LinkCreateInfo;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;

/**
 * TableModel for managing <code>no.dravivio.im.tplgy.link.TopologyLink</code> instances.
 */
public class LinkTableModel extends BaseTableModel {

    /**
     * Used on each change to look up the IFabricWindow that receives the events.
     */
    protected ApplicationContext appContext;

    public LinkTableModel(ApplicationContext app) {
        // COLUMNS is set before loadConstraints because the filter is built from it.
        COLUMNS = new String[]{"UserLabel", "ANe", "APort", "APortConnected", "ZNe",
            "ZPort", "ZPortConnected", "Direction", "PhysicalMedia",
            "LayerRate", "ConfigurationState", "AdditionalInformation", "Origin"};
        loadConstraints("no.dravivio.im.tplgy.link.TopologyLink");
        appContext = app;
    }

    protected boolean rowDeleted(Map row)
            throws MBeanException, IllegalArgumentException {
        IFabricWindow app =
                (IFabricWindow) appContext.get(IFabricWindow.class);
        // The base deletion runs first, and its result is returned after both events are sent.
        boolean result = super.rowDeleted(row);

        // One list is reused: APort, Direction and LayerRate go with the first event, then APort
        // is swapped for ZPort for the second.
        AttributeList attr = new AttributeList();
        attr.add("APort", row.get("APort"));
        attr.add("Direction", row.get("Direction"));
        attr.add("LayerRate", row.get("LayerRate"));
        app.synchronizeFreeList(new ItemEvent(1, "APort",
                attr));

        attr.removeAttribute("APort");
        attr.add("ZPort", row.get("ZPort"));
        app.synchronizeFreeList(new ItemEvent(1, "ZPort",
                attr));
        return result;
    }

    protected Map createRow(Map row) throws MBeanException,
            IllegalArgumentException {
        IFabricWindow app =
                (IFabricWindow) appContext.get(IFabricWindow.class);
        AttributeList list = ConvUtil.toAttributeList(row);


        // The new row is read back through the filter, so it holds only the selected columns, not
        // the input values.
        MOID moid = fabric.create(0, new LinkCreateInfo(list), null);
        Map newRow = getAttributes(moid, filter);

        AttributeList attr = new AttributeList();
        // The MOID is kept as the new row's user data.
        setUserData(newRow, moid);
        // Port, direction and layer rate come from the input row, not from the row read back.
        attr.add("APort", row.get("APort"));
        attr.add("Direction", row.get("Direction"));
        attr.add("LayerRate", row.get("LayerRate"));
        app.synchronizeFreeList(new ItemEvent(2, "APort",
                attr));

        attr.removeAttribute("APort");
        attr.add("ZPort", row.get("ZPort"));
        app.synchronizeFreeList(new ItemEvent(2, "ZPort",
                attr));

        return newRow;
    }

    protected void setAttributes(Map row, Map attributes) throws Exception {
        super.setAttributes(row, attributes);
        IFabricWindow app =
                (IFabricWindow) appContext.get(IFabricWindow.class);
        AttributeList attr = new AttributeList();

        Object dir = attributes.get("Direction");
        if(dir!= null){
          // Only Direction edits notify: a new value of 1 gives event id 2, any other value gives
          // 1.
          int id =  ((AxxEnum)dir).value() == 1 ? 2 : 1;
          attr.add("APort", row.get("APort"));
          attr.add("Direction", row.get("Direction"));
          attr.add("LayerRate", row.get("LayerRate"));
          app.synchronizeFreeList(new ItemEvent(id, "APort",
                  attr));

          attr.removeAttribute("APort");
          attr.add("ZPort", row.get("ZPort"));
          app.synchronizeFreeList(new ItemEvent(id, "ZPort",
                  attr));
        }
    }

    /**
     * Limits the query to the link type.
     */
    public AttributeList getWhere() {
        AttributeList list = new AttributeList();
        list.add(new Attribute("QueryType", Constants.TYPE_LINK));
        return list;
    }
}
