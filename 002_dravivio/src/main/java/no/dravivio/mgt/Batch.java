package no.dravivio.mgt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import no.dravivio.common.AxxIterator;
import no.dravivio.mgt.query.QueryPath;

/**
 * The <tt>Batch</tt> class implements a list of <tt>BatchOp</tt> objects. A
 * <tt>Batch</tt> object may contain any number of batch operations that
 * support the <tt>BatchOp</tt> interface.<p>
 *
 * A <tt>Batch</tt> object also contains information about save points, i.e.
 * points in the list of batch operations that can be used for possible
 * roll back recovery. Save points are associated with context information.
 */
public class Batch implements ManagementOperations, Serializable {

    /**
     * If this operation mode is set then a batch overall fails if
     * any of its batch operation fails.
     */
    public final static int OPMODE_FAIL_FAST = 1;

    /**
     * If this operation mode is set then a batch operation's result
     * does not depend on other batch operations' results.
     */
    public final static int OPMODE_BEST_EFFORT = 2;


    private static final long serialVersionUID = -7482651106411964754L;
    /**
     * List of BatchOp objects
     */
    private ArrayList<BatchOp> batchList = new ArrayList<BatchOp>();
    /**
     * Map with entries <li>key: position in the batch list where the save point is set
     * <li>value: context information, e.g. label of the context
     */
    private Map<Integer, Object> savePoints = new LinkedHashMap<Integer, Object>();
    /**
     * Determines the behaviour in case of errors during the batch excecution.
     */
    private int operationMode = OPMODE_FAIL_FAST;
    //operation mode is only used for the whole batch
    //and not for single (sub-)batches
    /**
     * The batch may be canceled.
     */
    private boolean isCanceled = false;

    /**
     * Creates a new batch object.
     */
    public Batch() {
    }


    /**
     * Creates a new batch object.
     */
    public Batch(int operationMode) {
        // The mode is stored unchecked; any int is accepted, not only OPMODE_FAIL_FAST or
        // OPMODE_BEST_EFFORT.
        this.operationMode = operationMode;
    }


    /**
     * Returns an iterator over all <tt>BatchOp</tt> objects in the batch.
     *
     * @return an iterator over all <tt>BatchOp</tt> objects in the batch.
     */
    public Iterator<BatchOp> iterator() {
        return batchList.iterator();
    }


    /**
     * Adds all <tt>BatchOp</tt> objects of the given batch to this batch.
     *
     * @param b the batch whose operations are added.
     */
    public void addAll(Batch b) {
        // Operations are appended in the source's order as the same objects. Save points of b are
        // not carried over. Passing this batch itself makes the iterator throw
        // ConcurrentModificationException, because the list grows while it is iterated.
        Iterator<BatchOp> iter = b.iterator();
        while (iter.hasNext()) {
            BatchOp op = iter.next();
            batchList.add(op);
        }
    }


    /**
     * Gets the first <tt>BatchOp</tt> object within the <tt>Batch</tt>
     * object that has an error. Returns <i>null</i> if the batch
     * does not have any errors.
     *
     * @return the first <tt>BatchOp</tt> object with an error and <i>null</i>
     *         if the <tt>Batch</tt> object doesn't have errors.
     */
    public BatchOp getFirstBatchOpWithError() {
        // Stops at the first failing operation in list order, regardless of save points.
        Iterator<BatchOp> iter = batchList.iterator();
        while (iter.hasNext()) {
            BatchOp b = iter.next();
            if (b.hasErrors())
                return b;
        }
        return null;
    }

    /**
     * Adds a <tt>BatchOp</tt> object to the batch.
     *
     * @param op the <tt>BatchOp</tt> object that is added.
     */
    public void addBatchOperation(BatchOp op) {
        batchList.add(op);
    }


    /**
     * Returns an iterator over all save points.
     *
     * @return an iterator over all save points.
     */
    public Iterator<SavePoint> savePointIterator() {
        // Each save point covers the operations from the previous save point's position up to its
        // own, exclusive. For example, 3 operations, a save point, 2 more operations and another
        // save point give ranges [0,3) and [3,5). Operations added after the last save point
        // belong to no SavePoint.
        List<SavePoint> result = new ArrayList<SavePoint>();
        int prev = 0;
        Iterator<Map.Entry<Integer, Object>> it = savePoints.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Object> entry = it.next();
            int end = entry.getKey().intValue();
            // Keys ascend because a save point records the current size, the list only grows, and
            // clear() empties both collections. So prev never exceeds end. subList is a view
            // backed by batchList, and adding operations after this call makes using the view
            // throw ConcurrentModificationException.
            List<BatchOp> l = batchList.subList(prev, end);
            result.add(new SavePoint(l, entry.getValue()));
            prev = end;
        }
        return result.iterator();
    }


    /**
     * The class <tt>SavePoint</tt> implements a <tt>Batch</tt>
     * <i>save point</i>. Save points are set within a <tt>Batch</tt>
     * object and used for error recovery. Every <tt>SavePoint</tt>
     * object has a batch list of successor <tt>BatchOp</tt> operations
     * and a context (null, label, user information).
     */
    public static class SavePoint {

        private List<BatchOp> batchList = new ArrayList<BatchOp>();
        private Object context = null;

        /**
         * Creates a new <tt>SavePoint</tt> object.
         *
         * @param batchList the list of succcessor <tt>BatchOp</tt> operations. May be
         *                  empty
         * @param context the context of the save point. May be null if not needed.
         */
        public SavePoint(List<BatchOp> batchList, Object context) {
            // Kept as passed, not copied. For save points from savePointIterator this is a view on
            // the batch list.
            this.batchList = batchList;
            this.context = context;
        }


        /**
         * Returns a list of <tt>BatchOp</tt> operations that represents all successor
         * batch operations of this save point. May be empty.
         *
         * @return a list of <tt>BatchOp</tt> objects. May be empty.
         */
        public List<BatchOp> getBatchList() {
            return batchList;
        }


        /**
         * Gets the context information.
         *
         * @return the context information
         */
        public Object getContext() {
            return context;
        }

        /**
         * Checks all contained <tt>BatchOp</tt> objects for errors and
         * returns <i>true</i> if at least one object has an error.
         *
         * @return <i>true</i> if at least one <tt>BatchOp</tt> objects has an error.
         */
        public boolean hasErrors() {
            boolean res = false;
            Iterator<BatchOp> iter = batchList.iterator();
            while (iter.hasNext()) {
                BatchOp b = iter.next();
                if (b.hasErrors())
                    return true;
            }
            return res;
        }


        /**
         * Gets the first <tt>BatchOp</tt> object within the <tt>SavePoint</tt>
         * object that has an error. Returns <i>null</i> if the save point does not
         * contain any <tt>BatchOp</tt> objects with errors.
         *
         * @return the first <tt>BatchOp</tt> object with an error and <i>null</i>
         *         if the <tt>SavePoint</tt> object doesn't have errors.
         */
        public BatchOp getFirstBatchOpWithError() {
            Iterator<BatchOp> iter = batchList.iterator();
            while (iter.hasNext()) {
                BatchOp b = iter.next();
                if (b.hasErrors())
                    return b;
            }
            return null;
        }
    }


    /**
     * Adds a save point and context object to the batch list.
     *
     * @param context the context object that can be used for error recovery.
     * @return the position in the batch list.
     */
    public int addSavePoint(Object context) {
        // The save point marks the current end of the list, so it closes the range of operations
        // added since the previous save point. Calling it twice without adding operations reuses
        // the key: the later context replaces the earlier one and the map keeps the first
        // insertion order. On an empty batch the position is 0 and the save point covers no
        // operations.
        int newSavePoint = batchList.size();
        savePoints.put(new Integer(newSavePoint), context);
        return newSavePoint;
    }


    /**
     * Gets the list of <tt>BatchOp</tt> objects.
     *
     * @return the list of <tt>BatchOp</tt> objects.
     */
    public List<BatchOp> getBatchList() {
        // Returns the live list. Inserting or removing through it shifts operations away from the
        // positions stored for save points.
        return batchList;
    }


    /**
     * Returns the size of the batch.
     *
     * @return the size (number of <tt>BatchOp</tt> objects) of this batch.
     */
    public int size() {
        return batchList.size();
    }


    /**
     * Returns <i>true</i> if the list of <tt>BatchOp</tt> objects is empty.
     *
     * @return <i>true</i> if the list of <tt>BatchOp</tt> objects is empty.
     */
    public boolean isEmpty() {
        return batchList.isEmpty();
    }


    /**
     * Empties the batch and save point list.
     */
    public void clear() {
        // Both are cleared together so no save point position lies past the end of the list.
        batchList.clear();
        savePoints.clear();
    }


    /**
     * Adds an <tt>BatchInvoke</tt> object
     * to the <tt>Batch</tt> object.
     *
     * @param moid   the ID of the MBean
     * @param method the name of the operation to invoke
     * @param args   the parameters to pass to the operation
     * @param sigs   the signature of the operation, an array of Strings containing
     *               the name of the Java types of the parameters in the same order
     *               as in the operation signature
     * @return always returns <i>null</i>
     */
    public Object invoke(
            MOID moid,
            String method,
            Object[] args,
            String[] sigs)
            throws MBeanException {

        // The operation is only queued and sigs is not kept. The result is null because nothing
        // runs here.
        BatchInvoke invoke = new BatchInvoke(moid, method, args);
        batchList.add(invoke);

        return null;
    }


    /**
     * Adds a <tt>BatchCreate</tt> object to the <tt>Batch</tt> object.
     *
     * @param moid      the ID of the instance.
     * @param params    the parameters to pass to the operation
     * @param signature the signature of the operation, an array of Strings containing
     *                  the name of the Java types of the parameters in the same order
     *                  as in the operation signature
     * @return always returns <i>null</i>
     */
    public MOID create(MOID moid, Object[] params, String[] signature)
            throws MBeanException {
        // signature is not kept, and null is returned because nothing runs here.
        BatchCreate create = new BatchCreate(moid, params);
        batchList.add(create);
        return null;
    }


    /**
     * Adds a <tt>BatchDelete</tt> object to the <tt>Batch</tt>
     * object.
     *
     * @param moid the ID of the MBean.
     */
    public void delete(MOID moid) {
        BatchDelete delete = new BatchDelete(moid);
        batchList.add(delete);
    }


    /**
     * Adds a <tt>BatchSet</tt> object to the <tt>Batch</tt>
     * object.
     *
     * @param moid        the object ID of an MBean.
     * @param attribute   the attribute to set on the MBean specified by <tt>moid</tt>.
     */
    public void setAttribute(MOID moid, Attribute attribute)
            throws MBeanException {
        // Each call queues its own BatchSet holding a single attribute.
        MoAttributeList moSetAtts = new MoAttributeList(moid);
        moSetAtts.add(attribute);
        BatchSet set = new BatchSet(moSetAtts);
        batchList.add(set);
    }


    /**
     * Adds a <tt>BatchSet</tt> object to the <tt>Batch</tt> object.
     * Nothing is added if <tt>moid</tt> is null or <tt>attributes</tt> is empty.
     *
     * @param moid       the object ID of the MBean instance that has the attributes.
     * @param attributes the list of attributes that will be applied
     */
    public void setAttributes(MOID moid, AttributeList attributes)
            throws MBeanException {
        // A null moid skips the size check. With a non-null moid, a null attributes list throws
        // NullPointerException.
        if (moid != null && attributes.size() > 0) {
            MoAttributeList moSetAtts = new MoAttributeList(moid);
            moSetAtts.addAll(attributes);
            BatchSet set = new BatchSet(moSetAtts);
            batchList.add(set);
        }
    }

    /**
     * Adds a <tt>BatchSet</tt> object to the <tt>Batch</tt> object
     * for each of the given attribute lists.
     *
     * @param manyMoAttributeLists  list
     */
    public void addAllSet(List<MoAttributeList> manyMoAttributeLists) throws MBeanException {
        // Entries with a null MOID or no attributes add nothing, so the batch may grow by fewer
        // operations than the list has entries.
        Iterator<MoAttributeList> it = manyMoAttributeLists.iterator();
        while (it.hasNext()) {
            MoAttributeList moAttList = it.next();
            setAttributes(moAttList.getMOID(),moAttList.getAttributeList());
        }
    }

    /**
     * Not implemented yet.
     */
    public MOIDList queryMBeans(QueryPath qp) {
        throw new UnsupportedOperationException();
    }


    /**
     * Not implemented yet.
     */
    public MOIDList queryMBeans(MOID moid) {
        throw new UnsupportedOperationException();
    }


    /**
     * Not implemented yet.
     */
    public AxxIterator queryMBeans(MOID moid, QueryExp exp) {
        throw new UnsupportedOperationException();
    }


    /**
     * Adds a <tt>BatchGet</tt> object to the <tt>Batch</tt> object.
     * An empty attribute name adds a get for no attributes.
     *
     * @param moid      the object ID of an MBean.
     * @param attribute the attribute to get from the MBean specified by <tt>moid</tt>.
     * @return always <i>null</i>
     * @see #getAttributes(MOID, String[])
     */
    public Object getAttribute(MOID moid, String attribute) throws MBeanException {
        String[] atts;
        // A null attribute throws NullPointerException here. The empty string queues a get with an
        // empty name array.
        if (attribute.equals(""))
            atts = new String[0];
        else
            atts = new String[]{attribute};
        return getAttributes(moid, atts);
    }


    /**
     * Adds a <tt>BatchGet</tt> object to the <tt>Batch</tt> object.<p>
     * <tt>getAttributes</tt> always returns <i>null</i>.
     *
     * @param moid       the object ID of an MBean.
     * @param attributes the names of the attributes to get
     * @return always <i>null</i>
     */
    public AttributeList getAttributes(MOID moid, String[] attributes)
            throws MBeanException {
        BatchGet get = new BatchGet(moid, attributes);
        batchList.add(get);

        return null;
    }


    /**
     * Not implemented yet.
     */
    public String getEquipmentType(RID rid) {
        throw new UnsupportedOperationException();
    }


    /**
     * Adds all batch operations contained in the <tt>Batch</tt> object
     * <tt>b</tt> to the current <tt>Batch</tt>.
     *
     * @param b the source <tt>Batch</tt> object that provides the
     *          batch operations.
     */
    public void add(Batch b) {
        Iterator<BatchOp> it = b.iterator();
        while (it.hasNext()) {
            BatchOp op = it.next();
            batchList.add(op);
        }
    }


    public void executeBatch(Batch batch) {
        throw new UnsupportedOperationException();
    }


    /**
     * Gets the operation mode of the <tt>Batch</tt> object.
     *
     * @return the operation mode
     */
    public int getOperationMode() {
        return operationMode;
    }


    /**
     * Cancels the batch after the last executed batch operation.
     */
    public synchronized void cancel() {
        // synchronized together with isCancelled so a flag set on one thread is seen by another
        // thread that reads it.
        this.isCanceled = true;
    }

    /**
     * Check if the batch was canceled.

     * @return true if the batch was canceled
     */
    public synchronized boolean isCancelled() {
        return isCanceled;
    }


    /**
     * Checks all contained <tt>BatchOp</tt> objects for errors and
     * returns <i>true</i> if at least one object has an error.
     *
     * @return <i>true</i> if at least one <tt>BatchOp</tt> objects has an error.
     */
    public boolean hasErrors() {
        boolean res = false;
        Iterator<BatchOp> iter = batchList.iterator();
        while (iter.hasNext()) {
            BatchOp b = iter.next();
            if (b.hasErrors())
                return true;
        }
        return res;
    }


    @Override
    public String toString() {
        int create = 0;
        int invoke = 0;
        int set = 0;
        int get = 0;
        int delete = 0;
        StringBuffer seq = new StringBuffer();
        Iterator<BatchOp> iter = batchList.iterator();
        while (iter.hasNext()) {
            BatchOp b = iter.next();
            // Each operation adds its name and a trailing comma, so a set followed by a get gives
            // "SET,GET,". Any type code other than 3, 4, 1 and 5 is counted and shown as DELETE.
            if (b.getType() == BatchOp.SET) {
                seq.append("SET");
                set++;
            } else if (b.getType() == BatchOp.INVOKE) {
                seq.append("INVOKE");
                invoke++;
            } else if (b.getType() == BatchOp.CREATE) {
                seq.append("CREATE");
                create++;
            } else if (b.getType() == BatchOp.GET) {
                seq.append("GET");
                get++;
            } else {
                seq.append("DELETE");
                delete++;
            }
            seq.append(",");
        }
        final StringBuilder sb = new StringBuilder();
        sb.append("Batch[");
        sb.append("#InvokeOp=" + invoke);
        sb.append(",#SetOp=" + set);
        sb.append(",#GetOp=" + get);
        sb.append(",#CreateOp=" + create);
        sb.append(",#DeleteOp=" + delete);
        sb.append(",Sequence=");
        sb.append(seq);
        sb.append("]");
        return sb.toString();
    }

}
