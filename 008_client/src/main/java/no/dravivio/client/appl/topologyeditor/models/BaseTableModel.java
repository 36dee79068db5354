/*
 * Base table model bound to the link manager fabric. Subclasses assign COLUMNS and then call
 * loadConstraints. That call loads constraints for a managed type and builds the filter from
 * COLUMNS. A cached flag is kept, which removeAll resets.
 */
package no.dravivio.client.appl.topologyeditor.models;

import java.util.ArrayList;

import no.dravivio.bs.BSLookup;
import no.dravivio.client.gui.table.model.FabricTableModel;
import no.dravivio.client.util.ConvUtil;
import no.dravivio.client.util.Filter;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.im.common.fabric.IEntityDomainManager;
import no.dravivio.mgt.AttributeList;

public class BaseTableModel extends FabricTableModel {
    /**
     * Must be assigned before getSelect or loadConstraints runs, since both read it.
     */
    protected String[] COLUMNS;
    protected boolean cached = false;


    public BaseTableModel() {
        setFabric((IEntityDomainManager) BSLookup.getLinkManager());
    }

    public ArrayList getSelect() {
        ArrayList list = new ArrayList();
        for (int i = 0; i < COLUMNS.length; i++){
            list.add(COLUMNS[i]);
        }
        return list;
    }

    /**
     * Subclasses override this to restrict the query; the base returns null.
     */
    public AttributeList getWhere() {
        return null;
    }

    protected void loadConstraints(String id) {
        try {
            setConstraints(MgtUtil.getInstance().getConstraints(id));
            // The filter selects exactly the COLUMNS names. Any exception is reported, which leaves
            // the constraints or filter as they were.
            Filter filter = new Filter(0, ConvUtil.toStringArray(getSelect()));
            setFilter(filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public boolean isCached() {
        return cached;
    }
    public void setCached(boolean cached) {
        this.cached = cached;
    }
    public void removeAll(){
      // The flag is cleared before the rows are removed.
      setCached(false);
      super.removeAll();
    }
}
