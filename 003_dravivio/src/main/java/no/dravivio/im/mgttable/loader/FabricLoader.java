/*
 * Loads rows for transient management tables of cross connects, WAN cross connects, links and
 * end-to-end connections. It picks a data source from a string type key. init checks the key
 * against the types array and stores its position. It then fetches either an IQuery or an
 * IEntityDomainManager, together with a query code and an empty AttributeList filter. load
 * switches on that position and wraps result iterators in closures that fill derived columns such
 * as Direction, OrderIndex, Trunk, Slot, Port and Mapped. init must run before load, because load
 * reads the source, code and filter that init sets.
 */
package no.dravivio.im.mgttable.loader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.common.ChainedAxxIterator;
import no.dravivio.common.EmptyIterator;
import no.dravivio.common.Logger;
import no.dravivio.common.expr.IWhere;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.IMLookup;
import no.dravivio.im.common.SPCBKLM;
import no.dravivio.im.common.SPContainerId;
import no.dravivio.im.common.fabric.IEntityDomainManager;
import no.dravivio.im.common.fabric.IQuery;
import no.dravivio.im.common.xc.PortInfo;
import no.dravivio.im.mgttable.DynamicTransientTable;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;

import org.apache.commons.collections.Closure;

/**
 * Per-instance state is set by init and checkType and read by load and getColumnType; getClosure
 * hands out per-row closures for the wan and link keys.
 */
public class FabricLoader implements TransientTableDataLoader {
    private static final Logger log = Logger.getLogger();    
    
    /**
     * The position of each key is its type index, so this order must match the T_ constants below;
     * for example, wan at position 1 is T_WAN. checkType and getClosure both index into this
     * array.
     */
    public static final String[] types = {
        "xc_pp", // XC Pass-through
        "wan", //  WAN Cross Connect
        "link", // Link 
        "tplgy", // End2End Cross-Connect
        "xc_dc", // XC DC
        "xc_da", // XC DA
        "xc_bc"   // XC BC
    };
    
    /**
     * Marker index for a loader with no backing source. init and getColumnType switch to it when
     * neither fabric nor query was obtained, and load then returns an EmptyIterator.
     */
    public static final int T_EMPTY = -1;    // *Not defined type
    public static final int T_XC_PP = 0;     // xc_pp
    public static final int T_WAN = 1;       // wan
    public static final int T_LINK = 2;      // link
    public static final int T_E2E = 3;       // tplgy
    public static final int T_XC_DC = 4;     // xc_dc
    public static final int T_XC_DA = 5;     // xc_da 
    public static final int T_XC_BC = 6;     // xc_bc        
    
    /**
     * Source that load uses only when query is null; init sets it for the link key and in its
     * default branch.
     */
    private IEntityDomainManager fabric;
    /**
     * When this is non-null, load takes its first switch and the T_ index picks how the results
     * are wrapped.
     */
    private IQuery query;
    private int typeIdx;
    /**
     * init always creates an AttributeList here, which is why load can cast it back for the wan
     * and link paths.
     */
    private IWhere where;
	/**
	 * Column name to Java class name map. It is built on the first getColumnType lookup and kept
	 * for every later lookup on this instance.
	 */
	private HashMap colTypes = null;
	/**
	 * Numeric query code chosen per type by init and passed unchanged to query.query.
	 */
	private int queryType;
    /**
     * NE resolved from the source MOID in init; it selects the XC fabric and is checked for the
     * protected_broadcast feature.
     */
    private MOID neMoid;     
    private static final String A_MAPPED = "Mapped";
    private static final String A_TRUNK = "Trunk";
    
    public FabricLoader() {
        super();
    }    
    
    /**
     * Per-row closure for link tables. It fills Trunk with the UserLabel from a query-type 32
     * lookup on the link manager, filtered by the row's ANe and ZNe.
     */
    private class LinkClosure implements Closure {
        /**
         * The table argument is accepted but not stored.
         */
        public LinkClosure(DynamicTransientTable t) {
            super();
        }
        /**
         * execute performs its lookup only while this map is empty.
         */
        private HashMap trunkMembership = new HashMap(); 
        /**
         * @see org.apache.commons.collections.Closure#execute(java.lang.Object)
         */
        public void execute(Object o) {
            // Objects that are not AttributeLists pass through untouched.
            if (o instanceof AttributeList) {
                AttributeList atts = (AttributeList)o;
                if (trunkMembership.isEmpty()) {
                    // The query code 32 goes both into the call and into the filter, next to the
                    // two link ends taken from the row.
                    AttributeList where = new AttributeList();
                    where.add("QueryType", new Integer(32));
                    where.add("ANe", atts.getValue("ANe"));
                    where.add("ZNe", atts.getValue("ZNe"));
                    // Only UserLabel is requested, since collect reads nothing else.
                    String[] select = { "UserLabel" };
                    AxxIterator it = fabric.query(32, select, where);                
                    try {
                        // collect returns false when no row with a non-empty label came back. The
                        // first iterator is then closed before the variable is reassigned, so the
                        // finally block only has the second one left to close.
                        if (!collect(atts, it)) {
                            it.close();
                            // retry with the link ends swapped
                            where.set("ZNe", atts.getValue("ANe") );
                            where.set("ANe", atts.getValue("ZNe") );                    
                            it = fabric.query(32, select, where);
                            if (!collect(atts, it)) {
                                // Both end orders found nothing, so Trunk gets an empty string
                                // rather than staying unset.
                                atts.set("Trunk", "");
                            }
                        }                         
                    } finally {
                        // Closes whichever iterator the variable holds at this point: the first
                        // one if it produced a label, otherwise the retry iterator.
                        it.close();
                    }
                }
            }
        }

        /**
         * Reads at most one batch of 10 rows. Each row with a non-empty UserLabel overwrites
         * Trunk, so the last match wins. For labels null, "T1", "T2", Trunk becomes "T2" and the
         * result is true.
         */
        private boolean collect(AttributeList atts, AxxIterator it) {
            boolean rc = false;
            if (it.hasNext()) {
                final Object[] o = it.next_n(10);
                for (int i = 0; i < o.length; i++) {
                    AttributeList at = (AttributeList) o[i];
                    final String userLabel = (String)at.getValue("UserLabel");
                    if (null != userLabel && 0 < userLabel.length()) {
                        atts.set("Trunk", userLabel);
                        rc = true;                        
                    }                        
                }
            } 
            return rc;
        }
    }

    /**
     * Per-row closure for wan tables. It copies missing Slot and Port from the A end and derives
     * Mapped from the B end.
     */
    private class WanClosure implements Closure {
        public WanClosure(DynamicTransientTable t) {
            super();
        }
        /**
         * @see org.apache.commons.collections.Closure#execute(java.lang.Object)
         */
        public void execute(Object o) {
            if (o instanceof AttributeList) {
                AttributeList atts = (AttributeList) o;
                checkSlotPortValues(atts);
                setMapped(atts);                
            }
        }
        /**
         * An existing Boolean Mapped value is kept. Otherwise Mapped is true only when the B end's
         * slot and port are both greater than zero; slot 3 with port 0 gives false. B must be a
         * non-null SPCBKLM, or the cast or the getSlot call throws.
         */
        private void setMapped(AttributeList atts) {
            final Object o = atts.getValue(A_MAPPED);
            if (null == o || !(o instanceof Boolean)) {
                final SPCBKLM b = (SPCBKLM) atts.getValue("B");
                atts.set(A_MAPPED, new Boolean( 0 < b.getSlot().intValue() && 0 < b.getPort().intValue() ) );                                    
            }            
        }
        /**
         * Fills only columns that are still null, so Slot and Port values returned by the query
         * are not replaced. A must be a non-null SPCBKLM when either column is missing.
         */
        private void checkSlotPortValues(AttributeList atts) {
            final SPCBKLM a = (SPCBKLM) atts.getValue("A");
            if (null == atts.getValue("Slot")) {
                atts.set("Slot", a.getSlot());    
            }
            if (null == atts.getValue("Port")) {
                atts.set("Port", a.getPort());
            }
        }
    }
    
    /**
     * @see no.dravivio.im.mgttable.loader.TransientTableDataLoader#load(java.lang.String[])
     */
    public AxxIterator load(String[] cols) {
        // With an IQuery, pass-through, DC and DA rows get an OrderIndex, wan rows are expanded
        // per port, broadcast rows are flattened, and the remaining type goes straight to the
        // query. Without an IQuery, the empty marker or the entity domain manager answers.
        AxxIterator rc = null;
        if (null != query) {
            switch (typeIdx) {
                                
                // These three share one path; only the queryType that init chose differs (1, 3 or
                // 5), and they share the OrderIndex wrapping.
                case T_XC_PP:
                case T_XC_DC:
                case T_XC_DA:
                    rc = createXCPPIters(queryType, cols, where);
                    break;
                case T_WAN:
                    // Safe cast only because init always stores an AttributeList in where.
                    rc = createWanIters(queryType, cols, (AttributeList) where);
                    break;
                case T_XC_BC:
                    rc = createXCBCIters(queryType, cols, where);
                    break;
                default:
                    rc = query.query(queryType, cols, where);                    
            }           
        } else {
            // Reached for the link key and for the T_EMPTY fallback set when no source could be
            // looked up.
            switch (typeIdx) {
                case T_EMPTY:
                    rc = new EmptyIterator();
                    break;
                case T_LINK:
                    String[] c = new String[cols.length];
                    int j = 0;
                    for (int i = 0; i < cols.length; i++) {
                        if (!cols[i].equals("Trunk")) {
                            c[j++] = cols[i];
                        }
                    }                                  
                    // The link query uses code 1 with a null column list and the filter from init,
                    // which holds QueryType 64. LinkClosure from getClosure sets Trunk per row.
                    rc = fabric.query(
                            1, null, (AttributeList) where);
                    break;
                default:
                    // Any other index asks the domain manager with code -1, the requested columns
                    // and the filter.
                    rc = fabric.query(
                            -1, cols, (AttributeList) where);
	        }
    	}
        return rc;
    }

    /**
     * Reads every broadcast cross connect and sorts them by Layer. Each one is flattened into a
     * source row followed by one row per leg, and all rows are served from an in-memory list. Any
     * exception closes the query iterator, logs the error and yields an empty iterator.
     */
    private AxxIterator createXCBCIters(int type, String[] cols, IWhere w) {
        AxxIterator resIt = null; 
        try {
            // Assumes every row carries a Layer AxxEnum. A null Layer in the first argument throws
            // NullPointerException, which the catch turns into an empty result.
            Comparator c = new Comparator() {
                public int compare(Object o1, Object o2) {
                    AttributeList a1 = (AttributeList) o1;
                    AttributeList a2 = (AttributeList) o2;
                    AxxEnum a1En = (AxxEnum) a1.getValue("Layer");
                    AxxEnum a2En = (AxxEnum) a2.getValue("Layer");
                    
                    return a1En.compareTo(a2En);
                }
            };
            List bcList = new ArrayList();
            // The column argument is null here. The rows must carry A, Protection, Description,
            // Layer and Legs for the flattening below.
            resIt = query.query(type, null, w);
            // The whole result is drained into memory in batches of the iterator's preferred size,
            // so it can be sorted.
            int batch = resIt.getPreferredBatchSize();
            while (resIt.hasNext()) {
                Object[] o = resIt.next_n(batch);
                for (int i = 0; i < o.length; i++) {
                    AttributeList bcAtts = (AttributeList) o[i];
                    bcList.add(bcAtts);
                }
            }
            // The query iterator is closed as soon as it is drained; sorting and flattening work
            // only on the list.
            resIt.close();
            
            // sort by layer
            Collections.sort(bcList, c);
            
            List resList = new ArrayList();
            // The counter is incremented before each source row and again after it. A source thus
            // gets an odd number and all its legs share the next even number; two sources with two
            // legs each give 1, 2, 2, 3, 4, 4.
            int idx = 0;
            // prepare result
            for (Iterator iter = bcList.iterator(); iter.hasNext();) {
                idx++;
                AttributeList list = (AttributeList) iter.next();
                Attribute layerAtt = list.getAttribute("Layer");

                // row for the broadcast source
                AttributeList newBcList = new AttributeList(7);
                newBcList.add(list.getAttribute("A"));
                newBcList.add(list.getAttribute("Protection"));
                newBcList.add("B", null);
                newBcList.add("Type", null);
                newBcList.add(list.getAttribute("Description"));
                newBcList.add(layerAtt);
                newBcList.add("OrderIndex", new Integer(idx));
                resList.add(newBcList);
                
                idx++;
                
                // one row per leg
                List legs = (List) list.getValue("Legs");
                for (Iterator iterator = legs.iterator(); iterator.hasNext();) {
                    AttributeList legList = (AttributeList) iterator.next();
                    
                    AttributeList newLegList = new AttributeList(6);
                    
                    newLegList.add("A", null);
                    newLegList.add("Protection", null);
                    newLegList.add(legList.getAttribute("B"));
                    newLegList.add(legList.getAttribute("Type"));
                    String descr = (String) legList.getValue("Description");
                    // A null leg description becomes an empty string, while the source row copies
                    // Description as it is.
                    newLegList.add("Description", descr == null ? "" : descr);
                    // Leg rows share the source's Layer Attribute object, so each leg carries its
                    // source's layer.
                    newLegList.add(layerAtt);
                    newLegList.add("OrderIndex", new Integer(idx));
                    
                    resList.add(newLegList);
                }
            }
            
            // The result is served from the built list; resIt now refers to this wrapper, not to
            // the closed query iterator.
            resIt = new AxxIteratorWrapper(resList);
        } catch (Exception e) {
            // resIt is null if the first query threw, otherwise it holds whichever iterator was
            // assigned last.
            if (resIt != null) {
                resIt.close();
            }
            resIt = new EmptyIterator();
            log.error("Failed reading Broadcast Cross Connects", e);
        }
        
        return resIt;
    }
    
    /**
     * Sets Direction on every row to the AxxEnum given at construction, replacing any value the
     * query returned.
     */
    private class DirClosure implements Closure {
        private AxxEnum dir = null;
        /**
         * @param dir
         */
        public DirClosure(AxxEnum dir) {
            super();
            this.dir = dir;
        }

        /**
         * @see org.apache.commons.collections.Closure#execute(java.lang.Object)
         */
        public void execute(Object o) {
            final AttributeList l = (AttributeList) o;
            l.set("Direction", dir);
            
        }
    }

    /**
     * Queries code 100 for port info, then runs the wan query once per port with the PortInfo
     * itself as the filter. Ports whose LcasOperationalMode is present and not 3 get two queries,
     * with Direction 1 and 2, and their rows are tagged up and down. All other ports get one query
     * tagged by bidirClosure. The sub-iterators are chained in port order.
     */
    private AxxIterator createWanIters(int type, String[] cols, AttributeList w ) {
        Closure downClosure = new DirClosure(new AxxEnum(2, "no.dravivio.im.AXXEDGE.ethernet.WANXC:Direction"));  
        Closure upClosure = new DirClosure(new AxxEnum(1, "no.dravivio.im.AXXEDGE.ethernet.WANXC:Direction"));  
        Closure bidirClosure = new DirClosure(new AxxEnum(2, "Direction"));
        
        // Null columns and a null filter ask for all port info.
        AxxIterator portInfoIt = query.query(100, null, null);
        
        final List iterList = new ArrayList();        
        while (portInfoIt.hasNext()) {
            final Object[] o = portInfoIt.next_n(portInfoIt.getPreferredBatchSize());
            for(int i = 0; i < o.length;i++ ) {
                PortInfo pInfo = (PortInfo) o[i];
                AxxEnum lcasOpMode = (AxxEnum)pInfo.getValue("LcasOperationalMode");
                // A null mode takes the single-query branch, just as value 3 does.
                if (lcasOpMode != null && lcasOpMode.value()!=3) {
                    // up direction
                    pInfo.set("Direction", new AxxEnum(1));
                    AxxIterator it = query.query(type, cols, pInfo);
                    it = new AxxIteratorWrapper(it, upClosure);
                    iterList.add(it);
                    // down direction
                    pInfo.set("Direction", new AxxEnum(2));
                    it = query.query(type, cols, pInfo);
                    it = new AxxIteratorWrapper(it, downClosure);
                    iterList.add(it);
                } else {
                    AxxIterator it = query.query(type, cols, pInfo);
                    it = new AxxIteratorWrapper(it, bidirClosure);
                    iterList.add(it);
                }
            }
        }      
        // Only the port info iterator is closed here. The per-port iterators stay open and are
        // consumed later through the ChainedAxxIterator.
        portInfoIt.close();
        return new ChainedAxxIterator(iterList);
    } 

    /**
     * Creates iterators for pass-through, DC and DA cross connects.
     * @param queryType
     * @param cols
     * @param w
     */
    private AxxIterator createXCPPIters(int queryType, String[] cols, IWhere w) {
        // Every row passes through OrderIndexClosure, so OrderIndex follows the row's layer.
        AxxIterator it = query.query(queryType, cols, w);
        it = new AxxIteratorWrapper(it, new OrderIndexClosure());
        return it;
    }

    /**
     * For ordering list of rows
     */
    private static class OrderIndexClosure implements Closure {
        
        public OrderIndexClosure() {
            super();
        }

        /**
         * Copies the Layer enum's value into OrderIndex. Rows without a Layer keep whatever
         * OrderIndex they already had.
         */
        public void execute(Object o) {
            AttributeList list = (AttributeList) o;
            AxxEnum layer = (AxxEnum) list.getValue("Layer");
            
            if (layer != null){
                list.set("OrderIndex", layer.getValue());
            }
        }
    }
    
    /**
     * Do init work 
     * @param type
     * @param source
     * @throws IllegalArgumentException
     */
    public void init(String type, MOID source) throws IllegalArgumentException {
        // checkType throws IllegalArgumentException for an unknown key before any lookup is done.
        checkType(type);		
		neMoid = IMLookup.getNeMoid(source);
        switch (typeIdx) {
            case T_XC_PP:
                query = (IQuery) IMLookup.getXcFabric(neMoid);
                // Each XC type uses the NE's XC fabric and differs only in the query code:
                // pass-through 1, wan 0, DC 3, DA 5.
                queryType = 1;
                where = new AttributeList();
                break;
            case T_WAN:
                query = (IQuery)IMLookup.getXcFabric(neMoid);
                queryType = 0;
                where = new AttributeList();
                break;
            case T_LINK:
                // query is not set here, so load takes its second switch and asks the link
                // manager.
                fabric = (IEntityDomainManager)IMLookup.getLinkManager();                 
                where = new AttributeList();
                ((AttributeList)where).set("QueryType", new Integer(64));            
                break;
            case T_E2E:
                // End-to-end rows come from the SNC manager with code 255 and go through the
                // default branch of load's first switch.
                query = (IQuery) IMLookup.getSNCManager();
                queryType = 255;
                where = new AttributeList();
                break;
            case T_XC_DC:
                query = (IQuery)IMLookup.getXcFabric(neMoid);
                queryType = 3;
                where = new AttributeList();
                break;
            case T_XC_DA:
                query = (IQuery)IMLookup.getXcFabric(neMoid);                
                queryType = 5;
                where = new AttributeList();
                break;
            case T_XC_BC:
                query = (IQuery)IMLookup.getXcFabric(neMoid);
                // Broadcast uses code 12 when protected_broadcast is enabled for this NE, and code
                // 2 otherwise.
                if (IMLookup.getMS().isEnabled(neMoid, "protected_broadcast")) {
                    queryType = 12; 
                } else {
                    queryType = 2;
                }
                where = new AttributeList();
                break;
            default:
                fabric = (IEntityDomainManager) IMLookup.getXcFabric(neMoid);
        }
        
        // If the lookups returned null for both sources, the index falls back to T_EMPTY, so load
        // returns an empty iterator instead of dereferencing a null source.
        if (null == fabric && null == query)
            typeIdx = T_EMPTY;         
    }

    /**
     * Exact, case-sensitive linear search that stops at the first match and stores its position as
     * typeIdx. On failure typeIdx is left unchanged and IllegalArgumentException is thrown; a null
     * key also fails, since equals(null) is false.
     */
    private void checkType(String type) {
        boolean chk = false;
        for (int i = 0; i < types.length && !chk; i++) {
            chk = types[i].equals(type);
            if (chk) 
                this.typeIdx = i; 
        }
        if (!chk) {
            throw new IllegalArgumentException("Not supported: "+type);
        }        
    }
    
    /**
     * @see no.dravivio.im.mgttable.loader.TransientTableDataLoader#getClosure(java.lang.String, no.dravivio.im.mgttable.DynamicTransientTable)
     */
    public Closure getClosure(String loaderType, DynamicTransientTable table) {
        // Matches on the key string, not on typeIdx: types[1] (wan) gives WanClosure and types[2]
        // (link) gives LinkClosure. Every other key gets null, meaning no per-row processing.
        Closure rc = null;
        if (types[1].equals(loaderType)) {
            rc = new WanClosure(table);            
        } else if (types[2].equals(loaderType)) {
            rc = new LinkClosure(table);            
        }        
        return rc;
    }    
    /**
     * @see no.dravivio.im.mgttable.loader.TransientTableDataLoader#getColumnType(java.lang.String, java.lang.String)
     */
    public String getColumnType(String type, String col) {
        // checkType sets typeIdx from the type argument before the switch. A column name missing
        // from the chosen map returns null.
        String rc = null;
        checkType(type);
        switch (typeIdx) {
	        case T_EMPTY:
	            rc = String.class.getName();
	            break;
            case T_XC_PP:
                rc = lookupXCPPCols(col);
                break;
            case T_WAN:
                rc = lookupWanCols(col);
                break;
            case T_LINK:
                rc = lookupLinkCols(col);
                break;
            case T_E2E:
                rc = lookupE2eCols(col);
                break;
            case T_XC_DC:
                // DC columns are described by the pass-through map.
                rc = lookupXCPPCols(col);
                break;
            case T_XC_DA:
                rc = lookupXCDACols(col);
                break;
            case T_XC_BC:
                rc = lookupXCBCCols(col);
                break;
            default:
        }
        // Same fallback as in init: without any source, the index is set back to T_EMPTY after the
        // lookup.
        if (null == fabric && null == query)
            typeIdx = T_EMPTY;
        return rc;
    }
    
    
    /**
     * lookupE2eCols. 
     * @param col
     * @return java type of <code>col</code>
     */
    private String lookupE2eCols(String col) {
        // Builds the map only when none exists yet; otherwise the existing map answers.
        if (null == this.colTypes)
            colTypes = createE2eCols();
        return (String)colTypes.get(col);
    }

    private HashMap createE2eCols() {
        // Class names for end-to-end columns; the end and NE columns are MOIDs.
        HashMap rc = new HashMap();
        rc.put("Valid", Boolean.class.getName());
        rc.put("Name", String.class.getName());
        rc.put("ConnectionRate", AxxEnum.class.getName());
        rc.put("Layer", AxxEnum.class.getName());
        rc.put("Customer", String.class.getName());
        rc.put("AEnd", MOID.class.getName());
        rc.put("ANE", MOID.class.getName());
        rc.put("ZNE", MOID.class.getName());
        rc.put("ZEnd", MOID.class.getName());
        rc.put("Base", Integer.class.getName());
        rc.put("Status", AxxEnum.class.getName());
        rc.put("Description", String.class.getName());
        rc.put("Grouping", String.class.getName());
        return rc;
    }    
    /**
     * lookupLinkCols. 
     * @param col
     * @return java type of <code>col</code>
     */
    private String lookupLinkCols(String col) {
        if (null == this.colTypes)
            colTypes = createLinkCols();
        return (String)colTypes.get(col);
    }

    private HashMap createLinkCols() {
        // Trunk is typed String to match the label that LinkClosure writes into it.
        HashMap rc = new HashMap();
        rc.put("ConfigurationState", AxxEnum.class.getName());
        rc.put("Trunk", String.class.getName());
        rc.put("Origin", AxxEnum.class.getName());
        rc.put("UserLabel", String.class.getName());
        rc.put("APortConnected", Boolean.class.getName());
        rc.put("ANe", MOID.class.getName());
        rc.put("APort", MOID.class.getName());
        rc.put("ZPort", MOID.class.getName());
        rc.put("ZNe", MOID.class.getName());
        rc.put("ZPortConnected", Boolean.class.getName());
        rc.put("Direction", AxxEnum.class.getName());
        rc.put("PhysicalMedia", AxxEnum.class.getName());
        rc.put("LayerRate", AxxEnum.class.getName());
        rc.put("AdditionalInformation", String.class.getName());
        return rc;
    }
    /**
     * lookupWanCols. 
     * @param col
     * @return java type of <code>col</code>
     */
    private String lookupWanCols(String col) {
        if (null == this.colTypes)
            colTypes = createWanCols();
        return (String)colTypes.get(col);
    }

    private HashMap createWanCols() {
        // Includes Mapped under the same name that WanClosure sets, so the derived column has a
        // type.
        HashMap rc = new HashMap();        
        rc.put("Slot", Integer.class.getName());
        rc.put("Port", Integer.class.getName());
        rc.put("Id", MOID.class.getName());
        rc.put("Channel", Integer.class.getName());
        rc.put("RxSeqNumber", Integer.class.getName());
        rc.put("WithinCapacity", Boolean.class.getName());
        rc.put("A", SPCBKLM.class.getName());
        rc.put("B", SPCBKLM.class.getName());
        rc.put("Direction", AxxEnum.class.getName());
        rc.put("Protection", SPCBKLM.class.getName());
        rc.put("ProtectedTp", SPCBKLM.class.getName());
        rc.put("LcasChannelStatus", Boolean.class.getName());
        rc.put("Description", String.class.getName());
        rc.put("Layer", AxxEnum.class.getName());
        rc.put("BNE", MOID.class.getName());
        rc.put("PNE", MOID.class.getName());
        rc.put(A_MAPPED, Boolean.class.getName());
        return rc;
    }
    /**
     * lookupXCBCCols
     * @param col
     * @return java type of <code>col</code>
     */
    private String lookupXCBCCols(String col) {
        if (null == colTypes) {
            colTypes = createXCBCCols();
        }
        return (String) colTypes.get(col);        
    }

    private HashMap createXCBCCols() {
        // Exactly the columns that the flattened broadcast rows carry, except Type, which has no
        // entry and so returns null.
        HashMap rc = new HashMap();
        rc.put("A", SPContainerId.class.getName());
        rc.put("Protection", SPContainerId.class.getName());
        rc.put("Description", String.class.getName());
        rc.put("B", SPContainerId.class.getName());
        rc.put("Layer", AxxEnum.class.getName());
        rc.put("OrderIndex", Integer.class.getName());
        return rc;
    }    
    /**
     * lookupXCDACols
     * @param col
     * @return java type of <code>col</code>
     */
    private String lookupXCDACols(String col) {
        if (null == colTypes) {
            colTypes = createXCDACols();
        }
        return (String) colTypes.get(col);        
    }    
    
    private HashMap createXCDACols() {
        // DA rows carry a second pair of ends, A2 and B2, besides A and B.
        HashMap rc = new HashMap();
        rc.put("A", SPContainerId.class.getName());
        rc.put("B", SPContainerId.class.getName());
        rc.put("A2", SPContainerId.class.getName());
        rc.put("B2", SPContainerId.class.getName());
        rc.put("Description", String.class.getName());
        rc.put("Layer", AxxEnum.class.getName());
        rc.put("OrderIndex", Integer.class.getName());
        return rc;
    }
    /**
     * lookupXCPPCols
     * @param col
     * @return java type of <code>col</code>
     */
    private String lookupXCPPCols(String col) {
        if (null == colTypes) {
            colTypes = createXCPPCols();
        }
        return (String) colTypes.get(col);
    }

    private HashMap createXCPPCols() {
        // OrderIndex is listed because OrderIndexClosure adds it to pass-through rows.
        HashMap rc = new HashMap();
        rc.put("A", SPContainerId.class.getName());
        rc.put("B", SPContainerId.class.getName());
        rc.put("Direction", AxxEnum.class.getName());
        rc.put("Protection", SPCBKLM.class.getName());
        rc.put("ProtectedTp", AxxEnum.class.getName());
        rc.put("Termination", AxxEnum.class.getName());
        rc.put("Description", String.class.getName());
        rc.put("Layer", AxxEnum.class.getName());        
        rc.put("ANE", MOID.class.getName());
        rc.put("BNE", MOID.class.getName());
        rc.put("PNE", MOID.class.getName());
        rc.put("OrderIndex", Integer.class.getName());
        return rc;
    }
}
