/*
 * Maps a device's cross-connect table, read through an SNMP adapter, to attribute lists and back.
 * It also creates, modifies and deletes rows by writing column values whose names carry the row
 * index as a suffix. createLoader builds one loader per layer, deriving every column, table and
 * change-counter name from the prefix and the layer string. readXcs either returns a cached list
 * stamped with a change-counter value from CounterFactory, or streams rows through XcIterator.
 * When a filter is given, XcIterator also reads an inverse table indexed B then A and skips
 * connections already seen. Each row read is decoded by createList and registered as a managed
 * bean under a group parent.
 */
package no.dravivio.im.AXXEDGE.xc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import no.dravivio.common.AbstractAxxIterator;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.common.EmptyIterator;
import no.dravivio.common.Logger;
import no.dravivio.common.StringUtil;
import no.dravivio.common.cache.CacheEntry;
import no.dravivio.common.cache.CacheMap;
import no.dravivio.common.cache.NumberValidityStamp;
import no.dravivio.common.cache.ValidityStamp;
import no.dravivio.common.cache.ValidityStampFactory;
import no.dravivio.common.config.ContId;
import no.dravivio.common.feature.FeatureList;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.SnmpResource;
import no.dravivio.il.snmp.SnmpTable;
import no.dravivio.il.snmp.SnmpTableIterator;
import no.dravivio.im.common.CBKLM;
import no.dravivio.im.common.SPCBKLM;
import no.dravivio.im.common.xc.BasicXc;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.InstanceNotFoundException;
import no.dravivio.mgt.MBeanContext;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.db.MBeanContainerDB;

/**
 * Handler for reading, deleting and creating fixed subnetwork connections.
 */
public class XcLoader implements no.dravivio.im.common.xc.XcConstants {
    static Logger log = Logger.getLogger();
    
    //reuse integer objects - improve memory use
    protected static final Integer[] ints = new Integer[51];
    /**
     * Shared zero-length result that next_n returns when nothing was buffered, so no new array is
     * allocated for an empty batch.
     */
    static AttributeList[] EMPTY_LIST = new AttributeList[0];
    //preallocate CBKLM instances, since they are constants
    protected static CBKLM[] TU12_CBKLM = new CBKLM[64];
    /**
     * Keyed by CBKLM.toString() of each preloaded value, filled once in the static block.
     */
    protected static Map INDEX_TO_CBKLM = new HashMap();
    
    /**
     * Set by the private constructor; tableOid names the primary table and invTableOid the inverse
     * table, which is read only when a filter is given.
     */
    protected String tableOid;
    protected String invTableOid;
    
    /**
     * Column names in the order given by the IDX_ constants; ensureCorrectLabelStatus may shorten
     * this to the first 13 entries.
     */
    protected String[] columnOids;
    protected String[] invColumnOids;
    
    protected String rowStatusOid;
    
    /**
     * Positions inside columnOids and inside every row passed to createList; they must stay in
     * step with the order of the array built in the constructor.
     */
    private static final int IDX_SLOTA = 0;
    private static final int IDX_PORTA = 1;
    private static final int IDX_CBKLMA = 2;
    private static final int IDX_SLOTB = 3;
    private static final int IDX_PORTB = 4;
    private static final int IDX_CBKLMB = 5;
    private static final int IDX_DESCR = 6;
    private static final int IDX_DIR = 7;
    private static final int IDX_TERM = 8;
    private static final int IDX_PROT = 9;
    private static final int IDX_SLOTP = 10;
    private static final int IDX_PORTP = 11;
    private static final int IDX_CBKLMP = 12;
    private static final int IDX_LABEL = 13;
    /**
     * Written to the row-status column of the index: ROW_CREATE_VAL by createXc, and
     * ROW_DELETE_VAL by deleteXc.
     */
    protected final Integer ROW_CREATE_VAL = new Integer(4);
    protected final Integer ROW_DELETE_VAL = new Integer(6);
    
    /**
     * Index into layerString. readXcs returns no rows for layer 4 unless the vc4-4c feature is
     * enabled.
     */
    protected int layer;
    protected AxxEnum layerEnum;
    protected String oidPrefix;

    /**
     * Names of the change counters that CounterFactory reads to stamp cache entries; the slot-port
     * counter is specific to each layer.
     */
    protected String slotCountTableOid;
    protected String slotPortCountTableOid;
    protected String slotCountCounterOid;
    protected String slotPortCountCounterOid;
    
    protected String xcClname;
    protected String groupOid;
    protected String moidContext;       // roottype like <SDH>
    
    /**
     * The private constructor uses its own prefix parameter, which shadows this field.
     */
    protected static String prefix = "axxEdgeSdhXc";
    
    /** number of rows fetched per step in hasNext() */
    protected static int STEP = 1;

    static {
        //preallocate reusable Integer objects
        for (int i = 0; i < ints.length;)
            ints[i] = new Integer(i++);
        
        // preload CBKLM instances for c = b = 1, k = 1..3, l = 1..7, m = 1..3
        // and index them by their string form
        
        // index 0 holds the zero CBKLM
        TU12_CBKLM[0] = ZERO_CBKLM;
        
        // c and b stay 1 for every preloaded value; index starts at 1 because slot 0 already holds
        // the zero CBKLM.
        byte cIdx = 1;             // fixed c
        byte bIdx = 1;             // fixed b
        byte index = 1;            // start at index 1 now
        byte kIdx = 1;             // start at k = 1 here
        
        // The loops fill indices in m-fastest order: k=1,l=1,m=1 goes to index 1, k=1,l=1,m=2 to
        // index 2, and k=3,l=7,m=3 to index 63, the last slot of the array.
        for (; kIdx <= 3; kIdx++) {         // k = 1..3
            for (byte lIdx = 1; lIdx <= 7; lIdx++) {      // l = 1..7
                for (byte mIdx = 1; mIdx <= 3; mIdx++) {      // m = 1..3
                
                    CBKLM cbklm = new CBKLM(new byte[]{cIdx,bIdx,kIdx,lIdx,mIdx});
                    TU12_CBKLM[index] = cbklm;
                    String idx = cbklm.toString();
                    INDEX_TO_CBKLM.put(idx, cbklm);
                    index++;
                }
            }
        }
    }
    
    /**
     * Leaves every table, column and counter name null, so a subclass using it must set them
     * before any read or write.
     */
    protected XcLoader() {
        // empty ctor
    }
    
    private XcLoader(String prefix, int layer) {
        // layer must be a valid index into layerString, or this throws
        // ArrayIndexOutOfBoundsException.
        String type = layerString[layer];
        
        columnOids = new String[] {
        	"ASlotNumber",              //0
        	"APortNumber",              //1
            "ACBKLM",                   //2
            "BSlotNumber",              //3
            "BPortNumber",              //4
            "BCBKLM",                   //5
            "Description",              //6
            "Direction",                //7
            "Termination",              //8
            "ProtectedTp",              //9
            "ProtectionTpSlotNumber",   //10
            "ProtectionTpPortNumber",   //11
            "ProtectionTpCBKLM",        //12
            "Label"                     //13
        };
        // One shorter because the inverse table gets no label column; the loop fills its 13
        // entries for i = 0..12.
        invColumnOids = new String [columnOids.length - 1];
        
        for (int i=0; i < columnOids.length; i++) {
            if (i < IDX_LABEL) {
                // With prefix P and type T, column 0 becomes "PTPpASlotNumber" and its inverse
                // "PTPpInvASlotNumber", while the label at index 13 becomes "PLabel" with no type
                // or "Pp".
                invColumnOids[i] = prefix + type + "PpInv" + columnOids[i];
                columnOids[i] = prefix + type + "Pp" + columnOids[i];
            } else {
                columnOids[i] = prefix + columnOids[i];
            }
        }
        
        rowStatusOid = prefix + type + "PpRowStatus";
        tableOid = prefix + type + "PpEntry";
        invTableOid = prefix + type + "PpInvEntry";
        
        slotCountTableOid = prefix + "ChangeCountPerSlotEntry";
        slotCountCounterOid = prefix + "ChangeCount";
        slotPortCountTableOid = prefix + "ChangeCountPerSlotPortEntry";
        // The per-slot counter is shared by all layers, but the per-slot-port counter name
        // includes the layer type.
        slotPortCountCounterOid = prefix + "ChangeCount" + type;
        
        moidContext = "<" + type + ">";
        // For type T, moidContext is "<T>" and groupOid is "<T>t"; both createParent and
        // AbstractXcIterator use groupOid as the group bean id.
        groupOid = moidContext + type.toLowerCase();
        // XcIterator prepends moidContext to this to form each bean id, matching the
        // "<type>table:idx" form that createXc builds, so getIndex(MOID) can recover the index
        // after the colon.
        oidPrefix = tableOid + ":";
        this.layer = layer;
        xcClname = PPXC.class.getName();
        layerEnum = new AxxEnum(layer, "LayerRate");
    }
    
    //~ Cache stuff: uses two "mirror" snmp tables - combine to behave like one table

    /** cache for the remote PPXC table, null if caching is switched off */
    protected transient CacheMap cache;
    
    /** 
     * Switch on/off caching for remote PPXC table. 
     */
    public void useCache(boolean use) {
        if (use) {
            // A fresh CacheMap is created each time, so switching caching on again discards any
            // lists cached before.
            cache = new CacheMap(new CounterFactory());
        } else {
            cache = null;
        }
    }
    
    public static XcLoader createLoader(String inPrefix, int layer) {
    	return new XcLoader(inPrefix, layer);
    }
    
    /**
     * Read all nodes with associated snmp object data.
     */
    public AxxIterator readXcs(MBeanContext context, String filter) {
	    // Check feature: vc4-4c
	    if (layer == 4) {
	        FeatureList flist = context.getResource().getFeatures(false);
	        if (!flist.isEnabled("vc4-4c")) {
	            // Nothing is read from the device when the layer-4 feature is off.
	            return new EmptyIterator();
	        }
	    }
	    
        ManagedResource mr = context.getResource();
        SnmpAdapter adapter = ((SnmpResource) mr).getAdapter();
        AxxIterator result = null;
        CacheEntry entryToUpdate = null;
	    //check if cache holds up-to-date list
	    if (cache != null && filter != null) { // caching limited to non-null filters
	        //inject adapter - DANGER -> ugly. Requires strict sequence of events.
	        ((CounterFactory) cache.getStampFactory()).setAdapter(adapter);
	        // The adapter set just above must already be in place, because
	        // CounterFactory.createStamp reads the change counter through it.
	        ValidityStamp currentStamp = cache.getCurrentStamp(filter);
	        Collection resultCol = (Collection) cache.get(filter, currentStamp);
	        if (resultCol != null) {
	            result = new AxxIteratorWrapper(resultCol);
	        } else {
	            // The new entry carries the stamp read before the table walk. updateCacheOnFinish
	            // stores it only if the counter still gives an equal stamp afterwards, so a change
	            // during the walk prevents caching.
	            entryToUpdate = new CacheEntry(currentStamp, new ArrayList());
	        }
	    }
	    
	    // A cache miss, a null filter or caching switched off all lead to a live walk;
	    // entryToUpdate stays null in the last two cases, so nothing is cached.
	    if (result == null) {
		    result = new XcIterator(context, filter, entryToUpdate, adapter);
	    }
	    
	    return result;
    }
    
    public AttributeList readXc(MBeanContext context, MOID moid) {
    	// Must run first, so the column list matches the xc_label feature before the read.
    	ensureCorrectLabelStatus(context);
    	return readXc(columnOids, context, moid);
    }
    
    /**
     * Check whether label column should be read - if not, make a new array that contains only
     * first 13 columns.  Note potential concurrency problem if two threads access at same time.
     */
	protected void ensureCorrectLabelStatus(MBeanContext ctx) {
		// Nothing here restores the label column, so after one call with the feature off the
		// loader reads 13 columns from then on.
		boolean isEnabled = ctx.getResource().getFeatures(true).isEnabled("xc_label");
    	if (!isEnabled && columnOids.length >= IDX_LABEL) {
    		String[] newOids = new String[IDX_LABEL];
    		System.arraycopy(columnOids, 0, newOids, 0, newOids.length);
    		columnOids = newOids;
    	}
	}

	/** 
     * Read data and construct a new XC MBean
     */
    protected AttributeList readXc(String[] columnOids, MBeanContext context, MOID moid) {
        AttributeList result = null;
        ManagedResource mr = context.getResource();
        SnmpAdapter adapter = ((SnmpResource) mr).getAdapter();
        // Index is the text after the first colon of the bean id.
        String idx = getIndex(moid);
        List oids = new ArrayList();
        for (int i = 0; i < columnOids.length; i++) {
            String oid = appendIdx(columnOids[i], idx);
            oids.add(oid);
        }
        
        Map atts = adapter.getAttributes(oids, true, null);
        if (!atts.isEmpty()) {
            result = new BasicXc();
            List row = new ArrayList(atts.size());
            for (int i = 0; i < columnOids.length; i++) {
                String oid = columnOids[i];
                // The adapter keys a value by the column name, or by the name with the index.
                Object val = atts.get(oids.get(i));
                if (val == null) val = atts.get(oid);
                row.add(val);
            }
            result.add("Id", moid);
            result.add("Layer", layerEnum);
            // createList casts each value by position, so the values must arrive in columnOids
            // order with the expected types.
            createList(result, row);
        }
        
        return result;
    }
    
    public void modifyXc (MBeanContext context, MOID xcMoid, AttributeList list)
            throws MBeanException {
        String idx = getIndex(xcMoid);
        // Only Protection, Direction, ProtectedTp, Description and Label are turned into columns;
        // other attributes in the list are not written.
        HashMap values = toMap(list, idx);
        ManagedResource mr = context.getResource();
        SnmpAdapter adapter = ((SnmpResource) mr).getAdapter();
        Map aresult = adapter.setAttributes(values, null);
        // When the change is to Description alone and caching is on, the cached lists under two
        // keys cut from the index are replaced by null. The next readXcs for those filters then
        // falls back to a live walk or a new stamp.
        if ((list.size() == 1) && (list.getAttribute("Description") != null) && (cache != null)) {
            String slotKey = StringUtil.substring(idx, '.', 1);
            if (cache.get(slotKey) != null) {
                cache.put(slotKey, null);
            }
                    
            String slotPortKey = StringUtil.substring(idx, '.', 2);
            if (cache.get(slotPortKey) != null) {
                cache.put(slotPortKey, null);
            }
        }
        
        if (log.isDebugEnabled()) {
            log.debug("modifyXc returned " + aresult.toString());
        }
    }
    
    public MOID createXc(MBeanContext context, AttributeList list)
            throws MBeanException {
        // getIndex removes A and B from the list, so toMap only sees the remaining attributes.
        String idx = getIndex(list);
        Map values = toMap(list, idx);
        String rowStat = appendIdx(rowStatusOid, idx);
        // The row status goes into the same map as the column values, so creation and initial
        // values are sent in one setAttributes call.
        values.put(rowStat, ROW_CREATE_VAL);
        ManagedResource mr = context.getResource();
        SnmpAdapter adapter = ((SnmpResource) mr).getAdapter();
        Map aresult = adapter.setAttributes(values, null);
        if (log.isDebugEnabled()) {
            log.debug("createXc returned " + aresult.toString());
        }
        // Same id form as XcIterator builds, so a later walk finds this bean already in the
        // container.
        String oid = moidContext + tableOid + ":" + idx;
        RID rid = mr.getRID();
        MOID result = new MOID(xcClname, oid, rid);
        MOID parent = createParent(result);
        Collection toAdd = new ArrayList();
        toAdd.add(result);
        // The bean is registered at once instead of waiting for the next table walk.
        XcSynchLoader.createXcMBeans(mr, parent, toAdd);
        return result;
    }
    
    protected MOID createParent(MOID xcMoid) {
        MOID parent = new MOID("no.dravivio.im.AXXEDGE.xc.XcGroup",
                groupOid, xcMoid.getResourceId());
        return parent;
    }
    
    /** 
     * Get snmp identifier ('index') of an XC.
     */
    protected String getIndex(AttributeList list) throws MBeanException {
        // Both A and B must be present and hold SPCBKLM values; a missing attribute makes getValue
        // fail on null.
        SPCBKLM a = (SPCBKLM) list.removeAttribute("A").getValue();
        SPCBKLM b = (SPCBKLM) list.removeAttribute("B").getValue();
        StringBuffer idxsb = new StringBuffer(a.toString());
        idxsb.append(".").append(b);
        // The index is A's printed form, a dot, then B's, with every '/' turned into '.', so the
        // result is a purely dotted SNMP index.
        String idx = idxsb.toString().replace('/', '.');
        return idx;
    }
    
  public AttributeList deleteXc(MBeanContext context, MOID xcMoid) throws MBeanException {
    AttributeList newRow = null;
        
        String idx = getIndex(xcMoid);
        HashMap values = new HashMap();
        // Deletion writes only the row-status column; no other column is sent.
        addWithIdx(values, rowStatusOid, idx, ROW_DELETE_VAL);
        
    
        ManagedResource mr = context.getResource();
        SnmpAdapter adapter = ((SnmpResource) mr).getAdapter();
        Map aresult = adapter.setAttributes(values, null);
        
        if (log.isDebugEnabled()) {
            log.debug("deleteXc [" + xcMoid.toString() + "] returned "
                      + aresult.toString());
        }
        
        return newRow;
    }
    
    /** <code>AttributeList</code> to map of snmp oids with index and values.
     */
    protected HashMap toMap (AttributeList list, String idx) {
        // LinkedHashMap keeps insertion order, and since it is a HashMap subclass the cast on
        // return succeeds.
        Map values = new LinkedHashMap();
        SPCBKLM p = ((SPCBKLM) getValue(list, "Protection", false));
        AxxEnum dir = (AxxEnum) getValue(list, "Direction", false);
        AxxEnum protTp = (AxxEnum) getValue(list, "ProtectedTp", false);
        String descr = (String) getValue(list, "Description", false);
        String label = (String) getValue(list, "Label", false);

        // Absent attributes are skipped, so a partial list only writes the columns it carries.
        if (p != null) {
            addWithIdx(values, columnOids[IDX_SLOTP], idx, p.getSlot());
            addWithIdx(values, columnOids[IDX_PORTP], idx, p.getPort());
            addWithIdx(values, columnOids[IDX_CBKLMP], idx, p.getCbklm());
        }
        if (dir != null) {
            addWithIdx(values, columnOids[IDX_DIR], idx, dir.getValue());
        }
        if (protTp != null) {
            addWithIdx(values, columnOids[IDX_PROT], idx, protTp.getValue());
        }
        if (descr != null) {
            addWithIdx(values, columnOids[IDX_DESCR], idx, descr);
        }
        if (label != null) {
            addWithIdx(values, columnOids[IDX_LABEL], idx, label);
        }

        return (HashMap) values;
    }
    
    /**
     * Returns null both when the attribute is missing and when its value is a Throwable. It logs
     * only when errorIfNotFound is true, and every call in toMap passes false.
     */
    protected static final Object getValue(AttributeList list,
                                           String attName,
                                           boolean errorIfNotFound) {
        Object result = null;
        Attribute att = list.getAttribute(attName);
        if (att == null) {
            if (errorIfNotFound)
                log.warn("Att " + attName + " not found in " + list);
        } else {
            Object value = att.getValue();
            if (value instanceof Throwable) {
                if (errorIfNotFound)
                    log.error("Could not get att " + attName + " from " + list, (Throwable) value);
            } else {
                result = value;
            }
        }
        return result;
    }
    
    protected final void addWithIdx(Map values, String oid, String idx, Object value) {
        oid = appendIdx(oid, idx);
        values.put(oid, value);
    }
    
    /**
     * Joins column and index with a dot, e.g. "col" and "1.2" give "col.1.2".
     */
    protected static final String appendIdx(String oid, String idx) {
        StringBuffer sb = new StringBuffer(oid);
        sb.append(".").append(idx);
        oid = sb.toString();
        return oid;
    }
    
    /**
     * If the id has no colon, indexOf gives -1 and substring(0) returns the whole id.
     */
    protected static final String getIndex(MOID moid) {
        String oid = moid.getObjectId().getId();
        int colIdx = oid.indexOf(':');
        String idx = oid.substring(colIdx+1);
        return idx;
    }
    
    //---- helper iterators
    
    /*
     * Common stuff for the XC iterators
     */
    abstract class AbstractXcIterator extends AbstractAxxIterator {
        protected RID rid;
        protected MBeanContext context;
        /**
         * Holds only the beans of the current batch; getNext clears it before each batch and
         * ensureExists removes those already registered.
         */
        protected transient Collection readMoids = new ArrayList();
        protected MOID parent;
        protected CacheEntry toUpdate = null;
        protected String filter;
        protected ContId contId;
        
        public AbstractXcIterator(MBeanContext context, CacheEntry toUpdate, String filter) {
            this.rid = context.getResource().getRID();
            this.context = context;
            this.toUpdate = toUpdate;
            this.filter = filter;
            contId = new ContId(context.getResource().getConstraintRepository().getId().getId());
            parent = new MOID("no.dravivio.im.AXXEDGE.xc.XcGroup", groupOid, rid);
        }
        
        /**
         * Stores the list only when the stamp taken at the start equals the current one. A null
         * starting stamp is only logged. toUpdate is cleared afterwards, so this runs at most once
         * per iterator.
         */
        protected void updateCacheOnFinish() {
            if (toUpdate != null) {
                ValidityStamp currentStamp = cache.getCurrentStamp(filter);
                ValidityStamp newStamp = toUpdate.getStamp();
                if (null != newStamp) {
                    if (newStamp.equals(currentStamp)) {
                        cache.put(filter, toUpdate);
                    }
                 } else {
                    log.warn("Failed to obtain cache validity stamp, will not cache current query result ");
                 }
                toUpdate = null;
            }
        }
        
        /**
         * Removes from the given collection every bean that getMBean already finds, so the
         * caller's collection is changed. It then asks XcSynchLoader to create the rest under
         * parent.
         */
        protected void ensureExists(Collection xcMoids, MOID parent) {
            ManagedResource resource = context.getResource();
            MBeanContainerDB db = resource.getContainerDB();
            Iterator moids = xcMoids.iterator();
            while (moids.hasNext()) {
                MOID moid = (MOID) moids.next();
                try {
                    db.getMBean(moid);
                    moids.remove();
                } catch (InstanceNotFoundException infe) {
                    // not yet created - keep it for creation below
                }
            }
            XcSynchLoader.createXcMBeans(resource, parent, xcMoids);
        }
    }
    
    /**
     * Iterator for xc nodes.  Reads the xc table and, when a filter is given,
     * the inverse table afterwards, skipping xcs already read.
     */
    class XcIterator extends AbstractXcIterator {
        private SnmpTableIterator currentIter;
        private SnmpTableIterator invSnmpIter;
        /**
         * True once the primary table is exhausted and currentIter has been switched to the
         * inverse iterator.
         */
        private boolean readingInv = false;
        /**
         * Filled only while the inverse iterator is still pending, so it holds the beans seen in
         * the primary table that inverse rows must not repeat.
         */
        private Set loaded = new HashSet();
        private transient Collection buffer = new ArrayList();

        public XcIterator(MBeanContext context, String filter, CacheEntry toUpdate, SnmpAdapter adapter) {
            super(context, toUpdate, filter);
        	// Set flag for reading Label attribute.
        	ensureCorrectLabelStatus(context);
            // Without a filter only the primary table is walked and no duplicate tracking is done.
            currentIter = adapter.getSnmpTableIterator(tableOid, columnOids, filter, null);
            if (filter != null) {
                invSnmpIter = adapter.getSnmpTableIterator(invTableOid, invColumnOids, filter, null);
            }
        }

        /**
         * Reads only what is missing beyond the rows hasNext already buffered; e.g. n = 10 with 1
         * buffered asks getNext for 9. The result holds every buffered row and may be shorter than
         * n.
         */
        public Object[] next_n(int n) {
            int size = buffer.size();
            int n2 = n - size;
            int count = getNext(n2);
            if (log.isDebugEnabled()) {
                log.debug("XcItertor: getNext(n2) returned " + count);
            }
            Object[] result;
            if (!buffer.isEmpty()) {
                result = (AttributeList[]) buffer.toArray(new AttributeList[buffer.size()]);
            } else {
                result = EMPTY_LIST;
            }
            // Rows are appended to the pending cache entry before the buffer is cleared, so the
            // cached list collects every batch in order.
            if (toUpdate != null) {
                ((Collection) toUpdate.getItem()).addAll(buffer);
                // -1 means the current table had no rows left when getNext was called. With no
                // inverse table pending, the cached list is then complete.
                if (count == -1 && invSnmpIter == null) {
                    updateCacheOnFinish();
                }
            }
            buffer.clear();
            return result;
        }

        /**
         * Keeps reading single-row steps while getNext returns 0, which happens when every row of
         * a step was an inverse duplicate; -1 means the current table is exhausted.
         */
        public boolean hasNext() {
            boolean result = false;
            if (buffer.size() > 0) {
                result = true;
            } else {
                int count = getNext(STEP);
                while (count != -1 && count == 0) {
                    count = getNext(STEP);
                }
                result = (count != -1);
            }
            
            // Switching to the inverse table reports true before any inverse row is read;
            // invSnmpIter is set to null, so the switch happens only once.
            if (!result && (invSnmpIter != null)) {
                currentIter = invSnmpIter;
                invSnmpIter = null;
                readingInv = true;
                result = true;
            }
            
            // The walk is finished here, so the collected list is offered to the cache.
            if (!result) {
                updateCacheOnFinish();
            }
            return result;
        }

        /**
         * Returns -1 when the current table has no rows left; otherwise it returns the number of
         * rows added to the buffer, which may be 0.
         */
        private int getNext(int n) {
            int result = -1;
            if (currentIter.hasNext()) {
                readMoids.clear();
                result = 0;
                SnmpTable table = currentIter.next_n_table(n);
                SnmpTable idxTable = table.getIndexTable();
                int rowcount = table.getRowCount();
                for (int j=0; j < rowcount; j++) {
                    List  row = table.getRow(j);
                    String idx = (String) idxTable.getValueAt(j, 0);
                    
                    if (readingInv) {
                        // inverse table is indexed B.A - swap to A.B
                        int midIdx = StringUtil.indexOf(idx, '.', 7);
                        String idxB =  idx.substring(0, midIdx);
                        String idxA =  idx.substring(midIdx + 1);
                        idx = idxA + "." + idxB;
                    }
                    
                    // The id matches the form built by createXc, so both paths refer to the same
                    // bean.
                    String oid = moidContext + oidPrefix + idx; 
                    MOID xcMoid = new MOID(xcClname, oid, rid);
                    
                    // Primary rows are always taken; inverse rows only when the same A.B
                    // connection was not read from the primary table.
                    if (!readingInv || !loaded.contains(xcMoid)) {
                        if (invSnmpIter != null) {
                            loaded.add(xcMoid);
                        }

                        AttributeList list = new BasicXc();
                        readMoids.add(xcMoid);
                        list.add("Id", xcMoid);
                        list.add("Layer", layerEnum);
                        try {
                            createList(list, row);
                            buffer.add(list);
                            result++;
                        } catch (ClassCastException cce) {
                            log.error("XcIterator.getNext caugt ClassCastException", cce);
                        }
                    }
                }
                
                // Registers beans for this batch's rows, creating only those the container does
                // not yet hold.
                ensureExists(readMoids, parent);
            }
            return result;
        }
        
        public int size() {
            // Rows are fetched step by step from the device, so the total is not known in advance.
            return UNKNOWN_SIZE;
        }

        public void close() {
            if (currentIter != null) {
                currentIter.close();
            }
            
            if (invSnmpIter != null) {
                invSnmpIter.close();
            }
        }
    }
    
    /**
     * Fills the given list, or a new BasicXc when it is null, from a row ordered by the IDX_
     * constants.
     */
    protected AttributeList createList(AttributeList list, List row) {
        if (list == null) {
            list = new BasicXc();
        }
    
        // Each cast throws ClassCastException on an unexpected type, and getNext catches that to
        // skip the row.
        Integer slotA = (Integer) row.get(IDX_SLOTA);
        Integer portA = (Integer) row.get(IDX_PORTA);
        CBKLM cbklmA = (CBKLM) row.get(IDX_CBKLMA);
    
        Integer slotB = (Integer) row.get(IDX_SLOTB);
        Integer portB = (Integer) row.get(IDX_PORTB);
        CBKLM cbklmB = (CBKLM) row.get(IDX_CBKLMB);
    
        String descr = (String) row.get(IDX_DESCR);
        Integer dir = (Integer) row.get(IDX_DIR);
        Integer term = (Integer) row.get(IDX_TERM);
        Integer protTp = (Integer) row.get(IDX_PROT);
        Integer slotP   = (Integer) row.get(IDX_SLOTP);
        Integer portP   = (Integer) row.get(IDX_PORTP);
        CBKLM cbklmP = (CBKLM) row.get(IDX_CBKLMP);
        // Label attribute is present only on request
        String label = ((row.size() > IDX_LABEL) ? (String) row.get(IDX_LABEL) : null);

        SPCBKLM spcbklmA = new SPCBKLM(slotA, portA, cbklmA);
        SPCBKLM spcbklmB = new SPCBKLM(slotB, portB, cbklmB);
        SPCBKLM spcbklmP = new SPCBKLM(slotP, portP, cbklmP);
        // Direction, Termination and ProtectedTp must be non-null, because intValue is called on
        // each.
        AxxEnum dirEnum = new AxxEnum(dir.intValue(), "Direction");
        AxxEnum termEnum = new AxxEnum(term.intValue(), "Termination");
        AxxEnum pTpEnum = new AxxEnum(protTp.intValue(), "ProtectedTp");
        
        list.add("A", spcbklmA);
        list.add("B", spcbklmB);
        list.add("Direction", dirEnum);
        list.add("Termination", termEnum);
        list.add("Protection", spcbklmP);
        list.add("ProtectedTp", pTpEnum);
        list.add("Description", descr);
        // The label is added only when the row had a 14th column that held a value.
        if (label != null) {
        	list.add("Label", label);
        }
    
        return list;
    }
    
    /**
     * Builds the validity stamps for cache entries by reading a change counter on the device for
     * the given filter.
     */
    class CounterFactory implements ValidityStampFactory {

        /**
         * Injected by readXcs before each lookup; createStamp uses whichever adapter was set last.
         */
        private SnmpAdapter adapter;
        /**
         * Gives stamps a label of the form "PPXC(<layer string>)".
         */
        private final String stampLabel = "PPXC" + "(" + no.dravivio.im.common.xc.XcConstants.layerString[layer] + ")";
        
        void setAdapter(SnmpAdapter adapter) {
            this.adapter = adapter;
        }
        
        /**
         * A dotted filter selects the per-slot-port counter and any other filter the per-slot
         * counter. For example, "3" reads slotCountCounterOid + ".3" and "3.2" reads
         * slotPortCountCounterOid + ".3.2". A failed read returns null, and updateCacheOnFinish
         * then declines to cache.
         */
        public ValidityStamp createStamp(Object key) {
            String filter = (String) key;
            ValidityStamp result = null;
            String oid;
            if (filter.indexOf('.') != -1) {
                oid= slotPortCountCounterOid;
            } else {
                oid= slotCountCounterOid;
            }
            oid += "." + filter;
            Number counter = (Number) adapter.getAttribute(oid, false, null);
            if (counter == null) {
                log.warn("Failed reading oid " + oid);
            } else {
                result = new NumberValidityStamp(counter, stampLabel);
            }
            return result;
        }
    }    
}
