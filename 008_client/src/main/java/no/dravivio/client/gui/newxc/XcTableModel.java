package no.dravivio.client.gui.newxc;

import java.util.ArrayList;
import java.util.Map;

import no.dravivio.client.gui.table.AxxMultiTableRowListener;
import no.dravivio.client.gui.table.model.AxxMultiPersistenceTableModel;
import no.dravivio.client.util.ConvUtil;
import no.dravivio.common.AbstractAxxIterator;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.IStatusFeedback;
import no.dravivio.im.common.fabric.IEntityDomainManager;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.MoAttributeList;

/**
 * The cross connects of one tab of a cross-connect page. Rows are the attribute maps of the
 * cross connects, each with its MOID as user data (none for a row not yet created). Saving
 * creates the added rows, sets the changed attributes and deletes the deleted rows through the
 * cross-connect fabric of the NE, in batches, with the page's window as feedback.
 */
public class XcTableModel extends AxxMultiPersistenceTableModel {
    private static final long serialVersionUID = 1L;

    /** The page of the model; null for a free-list model. */
    protected AbstractXcPanel owner;

    /** The kind of cross connect (XCFabricMBean.TYPE_*). */
    protected int type;

    /** The cross-connect fabric of the NE; null for a free-list model. */
    protected IEntityDomainManager fabric;

    private final AxxMultiTableRowListener rowListener = new AxxMultiTableRowListener() {
        public AxxIterator createRows(ArrayList rows) throws Exception {
            return XcTableModel.this.createRows(rows);
        }

        public void rowReplaced(Map oldRow, Map newRow) {
        }

        public AxxIterator deleteRows(ArrayList rows) throws Exception {
            return XcTableModel.this.deleteRows(rows);
        }

        public AxxIterator setRows(ArrayList rows, ArrayList attributes) throws Exception {
            return XcTableModel.this.setRows(rows, attributes);
        }
    };

    /**
     * @param owner the page of the model, or null
     * @param type the kind of cross connect
     * @param fabric the cross-connect fabric, or null for a model that is never saved
     */
    public XcTableModel(AbstractXcPanel owner, int type, IEntityDomainManager fabric) {
        this.owner = owner;
        this.type = type;
        this.fabric = fabric;
        addRowListener(rowListener);
    }

    /**
     * Forgets the MOID of a row, so the row counts as not created.
     */
    public void removeUserData(Map row) {
        setUserData(row, null);
    }

    /**
     * Creates the cross connects of the rows.
     *
     * @return the attributes of the created cross connects, in the order of the rows
     */
    protected AxxIterator createRows(ArrayList rows) throws Exception {
        AttributeList[] params = new AttributeList[rows.size()];
        for (int i = 0; i < params.length; i++) {
            params[i] = toAttributeList((Map) rows.get(i));
            params[i].removeAttribute("Id");
        }
        return new ResultIterator(fabric.batchCreate(type, params, getFeedback()));
    }

    /**
     * Sets the changed attributes of the rows.
     *
     * @param rows the rows
     * @param attributes the changed attributes (a map) of each row
     * @return the attributes of the cross connects after the set, in the order of the rows
     */
    protected AxxIterator setRows(ArrayList rows, ArrayList attributes) throws Exception {
        MoAttributeList[] list = new MoAttributeList[rows.size()];
        for (int i = 0; i < list.length; i++) {
            Map row = (Map) rows.get(i);
            list[i] = new MoAttributeList(getMOID(row));
            list[i].addAll(toAttributeList((Map) attributes.get(i)));
        }
        return new ResultIterator(fabric.batchSet(list, getFeedback()));
    }

    /**
     * Deletes the cross connects of the rows.
     *
     * @return one result for each row deleted
     */
    protected AxxIterator deleteRows(ArrayList rows) throws Exception {
        MOIDList victims = new MOIDList();
        for (int i = 0; i < rows.size(); i++) {
            MOID moid = getMOID((Map) rows.get(i));
            if (moid != null) {
                victims.add(moid);
            }
        }
        return new ResultIterator(fabric.batchDelete(victims, Boolean.FALSE, getFeedback()));
    }

    /**
     * @return the attributes of a row as sent to the fabric
     */
    protected AttributeList toAttributeList(Map row) {
        return ConvUtil.toAttributeList(row);
    }

    /**
     * The MOID of a row's cross connect: its user data, else its "Id" column.
     */
    private MOID getMOID(Map row) {
        Object moid = getUserData(row);
        if (!(moid instanceof MOID)) {
            moid = row.get("Id");
        }
        return moid instanceof MOID ? (MOID) moid : null;
    }

    private IStatusFeedback getFeedback() {
        if (appContext != null && appContext.getDesktopWindow() instanceof IStatusFeedback) {
            return (IStatusFeedback) appContext.getDesktopWindow();
        }
        return null;
    }

    /**
     * Hands on the results of a batch operation; a failure in the results (the fabric puts the
     * exception in place of the result and stops) is thrown, so the save reports it.
     */
    private static class ResultIterator extends AbstractAxxIterator {
        private final AxxIterator iter;

        ResultIterator(AxxIterator iter) {
            this.iter = iter;
        }

        public Object[] next_n(int n) {
            Object[] data = iter.next_n(n);
            for (int i = 0; i < data.length; i++) {
                if (data[i] instanceof RuntimeException) {
                    throw (RuntimeException) data[i];
                } else if (data[i] instanceof Throwable) {
                    throw new IllegalStateException(((Throwable) data[i]).getMessage(),
                            (Throwable) data[i]);
                }
            }
            return data;
        }

        public int getPreferredBatchSize() {
            return iter.getPreferredBatchSize();
        }

        public boolean hasNext() {
            return iter.hasNext();
        }

        public int size() {
            return iter.size();
        }

        public void close() {
            iter.close();
        }
    }
}
