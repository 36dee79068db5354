/*
 * Abstract table base whose rows are the MOIDs returned by getRows; getRowIterator asks the
 * management server in the context for the requested attributes of each row and wraps the results
 * in an iterator. addRow, addRows, deleteRow, deleteRows, editRows and getAttributes all throw
 * UnsupportedOperationException, clear does nothing, and the rows constraint and default values
 * are both null.
 */
package no.dravivio.im.tplgy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.common.EmptyIterator;
import no.dravivio.common.msg.EnvironmentException;
import no.dravivio.common.val.AxxIntConstraint;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AxxMBTableMBean;
import no.dravivio.mgt.DefaultMo;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.MoAttributeList;
import no.dravivio.mgt.OperationException;

public abstract class SubStructureTable extends DefaultMo implements AxxMBTableMBean{

    public int getAccess() {
        return 1;
    }

    /**
     * Loads every row into a list before returning anything; an exception from getRows or from any
     * single getAttributes call abandons the whole load, so with three rows and a failure on the
     * second, none of the rows are returned.
     */
    public AxxIterator getRowIterator(final String[] fields, boolean throwException) {
        ManagementServer server = context.getManagementServer();
        List l = new ArrayList();
        try {
            MOID[] rows = this.getRows();
            for (int i = 0; i < rows.length; i++) {
                MOID moid = rows[i];
                // Each entry carries the row's MOID together with the attributes fetched for the
                // same fields array used for every row.
                MoAttributeList moList = new MoAttributeList(moid);
                AttributeList atts = server.getAttributes(moid, fields);
                moList.addAll(atts);
                l.add(moList);
            }
        } catch (Exception e) {
            // With throwException set, the failure becomes an EnvironmentException with the cause
            // attached; otherwise it is swallowed and an empty iterator is returned instead.
            if(throwException)
                throw new EnvironmentException("Failed to load rows.", e);
            else
                return new EmptyIterator();
        }
        return new AxxIteratorWrapper(l);
    }
    
    /**
     * Defaults to swallowing load failures and returning an empty iterator.
     */
    public AxxIterator getRowIterator(final String[] fields) {
        return getRowIterator(fields, false);
    }
    
    /* (non-Javadoc)
     * @see no.dravivio.mgt.AxxMBTableMBean#getAttributes(java.lang.String[])
     */
    public AxxIterator getAttributes(String[] fields) {
        throw new UnsupportedOperationException("getAttributes not implemented");
    }

    /* (non-Javadoc)
     * @see no.dravivio.mgt.AxxMBTableMBean#addRow(no.dravivio.mgt.AttributeList)
     */
    public MOID addRow(AttributeList alist) throws MBeanException, OperationException {
        throw new UnsupportedOperationException("addRow not implemented");
    }

    /* (non-Javadoc)
     * @see no.dravivio.mgt.AxxMBTableMBean#addRows(no.dravivio.mgt.AttributeList[])
     */
    public AxxIterator addRows(AttributeList[] attLists) throws MBeanException, OperationException {
        throw new UnsupportedOperationException("addRows not implemented");
    }

    /* (non-Javadoc)
     * @see no.dravivio.mgt.AxxMBTableMBean#deleteRow(no.dravivio.mgt.MOID)
     */
    public void deleteRow(MOID childMoid) throws MBeanException, OperationException {
        throw new UnsupportedOperationException("deleteRow not implemented");
    }

    /* (non-Javadoc)
     * @see no.dravivio.mgt.AxxMBTableMBean#deleteRows(no.dravivio.mgt.MOIDList)
     */
    public AxxIterator deleteRows(MOIDList toDelete) throws MBeanException, OperationException {
        throw new UnsupportedOperationException("deleteRows not implemented");
    }

    /* (non-Javadoc)
     * @see no.dravivio.mgt.AxxMBTableMBean#editRows(no.dravivio.mgt.MoAttributeList[])
     */
    public AxxIterator editRows(MoAttributeList[] toEdit) throws MBeanException, OperationException {
        throw new UnsupportedOperationException("editRows not implemented");
    }
    
    public int getBatchSize(){
        return 1;
    }
    
    /* (non-Javadoc)
     * @see no.dravivio.mgt.AxxMBTableMBean#clear()
     */
    public void clear() throws MBeanException, OperationException {}

    /* (non-Javadoc)
     * @see no.dravivio.mgt.AxxMBTableMBean#getRowsConstraint()
     */
    public AxxIntConstraint getRowsConstraint() {      
        // Always null here, so callers of getRowsConstraint must handle a missing constraint.
        return null;
    }

    /* (non-Javadoc)
     * @see no.dravivio.mgt.AxxMBTableMBean#getDefaultValues()
     */
    public Map getDefaultValues() {
        // Null rather than an empty map, so callers must check before reading default values.
        return null;
    }
}
