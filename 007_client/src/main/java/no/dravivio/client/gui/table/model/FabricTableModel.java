package no.dravivio.client.gui.table.model;

import java.util.ArrayList;
import java.util.Map;

import no.dravivio.mgt.MBeanException;

import no.dravivio.client.gui.table.AxxTableRowListener;
import no.dravivio.client.util.ConvUtil;
import no.dravivio.client.util.Filter;
import no.dravivio.im.common.fabric.IEntityDomainManager;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;

/**
 * A table of the objects of a fabric (an entity domain manager, such as the link manager). Rows
 * come from fabric queries as attribute lists and carry the MOID of their object (its "Id") as
 * user data. Saving deletes, creates and updates the objects through the fabric; subclasses
 * give the creation (createRow) and may add to the other steps.
 */
public class FabricTableModel extends AxxPersistenceTableModel {

    private static final long serialVersionUID = 1L;

    protected IEntityDomainManager fabric;

    private AxxTableRowListener rowListener = new AxxTableRowListener() {
        public Map createRow(Map row) throws Exception {
            return FabricTableModel.this.createRow(row);
        }

        public boolean rowDeleted(Map row) throws Exception {
            return FabricTableModel.this.rowDeleted(row);
        }

        public void rowReplaced(Map oldRow, Map newRow) throws Exception {
        }

        public void setAttributes(Map row, Map attributes) throws Exception {
            FabricTableModel.this.setAttributes(row, attributes);
        }
    };

    public FabricTableModel() {
        addRowListener(rowListener);
    }

    public void setFabric(IEntityDomainManager fabric) {
        this.fabric = fabric;
    }

    public IEntityDomainManager getFabric() {
        return fabric;
    }

    /**
     * Adds a query result as a row; its "Id" becomes the row's user data.
     *
     * @return the row added
     */
    public Map add(AttributeList list) {
        Map row = ConvUtil.toMap(list);
        add(row, list.getValueSafe("Id", MOID.class));
        return row;
    }

    /**
     * The row of an object (the row whose user data is the MOID), or null.
     */
    public Map getRow(MOID moid) {
        if (moid == null) {
            return null;
        }
        for (int i = 0; i < getRowCount(); i++) {
            if (moid.equals(getUserData(i))) {
                return getRow(i);
            }
        }
        return null;
    }

    /**
     * The attributes the filter names of an object, read from the fabric, as a row.
     */
    public Map getAttributes(MOID moid, Filter filter) throws MBeanException {
        String[] names = null;
        if (filter != null) {
            names = ConvUtil.toStringArray(new ArrayList(filter.keySet()));
        }
        return ConvUtil.toMap(fabric.getAttributes(moid, names));
    }

    /**
     * Creates the object of an added row; the fabric's creation data is type specific, so this
     * base keeps the row as it is.
     */
    protected Map createRow(Map row) throws MBeanException, IllegalArgumentException {
        return row;
    }

    /**
     * Deletes the object of a row from the fabric.
     */
    protected boolean rowDeleted(Map row) throws MBeanException, IllegalArgumentException {
        MOID moid = (MOID) getUserData(row);
        if (moid != null) {
            fabric.delete(moid, Boolean.FALSE, null);
        }
        return true;
    }

    /**
     * Writes the changed attributes of a row to its object.
     */
    protected void setAttributes(Map row, Map attributes) throws Exception {
        MOID moid = (MOID) getUserData(row);
        if (moid != null) {
            fabric.setAttributes(moid, ConvUtil.toAttributeList(attributes));
        }
    }
}
