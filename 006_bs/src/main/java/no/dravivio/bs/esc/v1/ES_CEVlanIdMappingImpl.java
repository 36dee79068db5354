/*
 * Loads, caches and validates each UNI's mapping of CE-VLAN ID ranges to services. loadTable
 * fetches the default-mapping settings and the table rows for the currently selected UNI from the
 * management server, publishes editability and default values into the model, and caches the rows
 * per UNI in uniDataMap so later calls reuse them. validate collects the selected UNIs, loads the
 * current table so it is cached, and runs validatePerUNI on each cached, selected UNI until one
 * fails, storing the message in the model. The per-UNI check combines the model's default-mapping
 * values with that UNI's bundling value and checks ranges for order, bounds 1..4094 and overlap.
 */
package no.dravivio.bs.esc.v1;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import no.dravivio.bs.esc.ESAttribute;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.common.EmptyIterator;
import no.dravivio.common.val.AxxAttributeListEnum;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxEnumConstraint;
import no.dravivio.common.val.AxxInteger;
import no.dravivio.im.common.wfm.oldimpl.Committable;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AxxMBTableMBean;
import no.dravivio.mgt.MBeanProxy;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.TableRef;

/**
 * Table attribute whose rows are AttributeLists carrying the four columns below, cached per UNI
 * keyed by their Id value; validation results go to the model key EsUniCeVlansError.
 */
public class ES_CEVlanIdMappingImpl  extends UNIContextTable implements ESAttribute {

    private static final String ATTS_ID = "Id";
    private static final String ATTS_FROM = "FromCeVlanId";
    private static final String ATTS_TO = "ToCeVlanId";
    private static final String ATTS_SID = "ServiceId";

    private static final String NE_ATTS_CEVLAN_SETTINGS = "CeVlanIdToEVCSettings";
    private static final String NE_ATTS_CEVLAN_TABLE = "CeVlanIdToEVC";

    /**
     * Column order used both to request rows from the device table and as the list reported by
     * getAllColumnNames.
     */
    public static final String[] columns = { ATTS_ID, ATTS_FROM, ATTS_TO, ATTS_SID };

    /**
     * Construct a new management object context attribute operating on a table.
     *
     * @param attName  the attribute name
     * @param objClass the actual mo class name
     */
    public ES_CEVlanIdMappingImpl(String attName, String objClass) {
        super(attName, objClass);
    }

    protected String getRowClassname() {
        return "no.dravivio.im.bs.esc.ESUNICEVLAN";
    }

    public List getAllColumnNames() {
        return Arrays.asList(columns);
    }

    public String getLabel() {
        return "UNI CE-VLAN ID to EVC mapping";
    }

    /**
     * Returns an empty iterator when the current selection is not a MOID; otherwise the cached
     * rows for that UNI, fetching and caching them on first use. Only the fetch path refreshes the
     * default-mapping and editability values in the model; a cache hit leaves them as they were.
     */
    protected AxxIterator loadTable() {
        getModel().set("EsUniCeVlanStatusReady", Boolean.TRUE);
        Object rc = new EmptyIterator();
        Object currentSelection = getCurrentSelectedUNI();
        if (currentSelection instanceof MOID) {
            MOID selectedUNI = (MOID)currentSelection;
            // A non-null map means this UNI was fully fetched earlier, even if it had zero rows.
            Map uniRows = (Map) uniDataMap.get(selectedUNI);
            if (uniRows == null) {
                try {
                    // The row map is registered only after the whole table has been fetched, so
                    // the cache never holds a partial table.
                    AttRef cevlan_settings = (AttRef) getManagementServer().getAttribute(selectedUNI,
                            NE_ATTS_CEVLAN_SETTINGS);
                    String[] defAtts = {"UseDefaultMapping", "DefaultServiceId"};
                    AttributeList atts = getManagementServer().getAttributes(cevlan_settings.getMoid(), defAtts);
                    Boolean use = (Boolean) atts.getValue(defAtts[0]);
                    AxxEnum def = (AxxEnum) atts.getValue(defAtts[1]);

                    Boolean isDefEditable = resolveCEVLANEditable();
                    Boolean isTblEditable = resolveCEVLANTableEditable();

                    ((AxxEnumConstraint) def.getConstraint()).addValue(9999, "(this service)", "");
                    
                    // For all-to-one bundling the default mapping is forced on, pointing to this service
                    AxxEnum bundling = (AxxEnum) getModel().getAttribute("EsUniServiceMultiplexingBundling").getValue();
                    // The service constraint was just given the value 9999 labelled "(this
                    // service)"; for bundling value 2 the model shows the default mapping enabled
                    // and pointing at it, whatever the device returned.
                    if(bundling != null) {
                        if(bundling.value() == 2) { //All-to-one
                            use = Boolean.TRUE;
                            def.setValue(9999);
                        } 
                    }
                    
                    // validatePerUNI later reads the enabled flag and service id back from these
                    // model keys, not from the device.
                    getModel().set("EsUniDefaultCeVlansEditable", isDefEditable);
                    getModel().set("EsUniCeVlansEditable", isTblEditable);                    
                    getModel().set("EsUniDefaultCeVlansEnabled", use);
                    getModel().set("EsUniDefaultCeVlansServiceId", def);
                    
                    TableRef tr = (TableRef) getManagementServer().getAttribute(cevlan_settings.getMoid(),
                            NE_ATTS_CEVLAN_TABLE);
                    AxxMBTableMBean table = (AxxMBTableMBean) MBeanProxy.createInstance(tr.getMoid(), 
                            getManagementServer());
                    AxxIterator tableIt = table.getRowIterator(columns);
                    // All rows are copied into the cache before the iterator is returned.
                    Map fetchedRows = new HashMap();
                    while (tableIt.hasNext()) {
                        // Rows arrive in batches of up to 25, each an AttributeList.
                        Object[] next_n = tableIt.next_n(25);
                        for (int i = 0; i < next_n.length; i++) {
                            AttributeList rowData = (AttributeList) next_n[i];
                            // Keyed by the Id column, so two rows with an equal Id leave only the
                            // later one.
                            fetchedRows.put(rowData.getValue(ATTS_ID), rowData);
                        }
                    }
                    tableIt.close();
                    uniDataMap.put(selectedUNI, fetchedRows);
                    rc = new AxxIteratorWrapper(fetchedRows.values());
                } catch (Exception e) {
                    // A failure anywhere above happens before the put into uniDataMap, so nothing
                    // is cached and the next call fetches again.
                    throw new RuntimeException("Could not CeVlanIdToEVC table", e);
                }
            } else {
                rc = new AxxIteratorWrapper(uniRows.values());
            }
        }
        return (AxxIterator) rc;
    }

    // Conditions for disabling the default CE-VLAN ID mapping checkbox:
    //  * there is an already configured number of EVCs (> 0)
    //  * bundling type is one-to-one, no service multiplexing or all-to-one
    private Boolean resolveCEVLANEditable() {
        // Starts editable and becomes false if the current UNI's row in the EsSelectedUnis add map
        // has a nonzero NoOfConfiguredEVCs, or if the bundling value is 0, 1, 2 or 3. A missing
        // row, count or bundling skips that condition, so zero EVCs with a null bundling gives
        // TRUE.
        Boolean rc = Boolean.TRUE;
        Object currentSelection = getModel().getValue("EsCurrentUNI");
        if (currentSelection instanceof MOID) {
            UNISelectionTableImpl table = (UNISelectionTableImpl)getModel().getAttribute("EsSelectedUnis");
            AttributeList currentRow = (AttributeList)table.getAddMap().get(currentSelection);
            if (currentRow != null) {
                Integer numberOfEVCs = (Integer)currentRow.getValue("NoOfConfiguredEVCs");
                if (numberOfEVCs != null) {
                    int noEvcs = numberOfEVCs.intValue();
                    if (noEvcs != 0) {
                        rc = Boolean.FALSE;
                    }
                }
            }
        }                
        AxxEnum bundling = (AxxEnum) getModel().getAttribute("EsUniServiceMultiplexingBundling").getValue();
        if ( bundling != null ) {
            if (bundling.value()== 0 || bundling.value()  == 3  || 
                bundling.value() == 1 || bundling.value() == 2) {
                rc = Boolean.FALSE;
            }
        }
        return rc;
    }

    private Boolean resolveCEVLANTableEditable() {
        // Only bundling value 2 locks the table; null or any other value leaves it editable,
        // matching the forced default mapping in loadTable.
        Boolean rc = Boolean.TRUE;
        AxxEnum bundling = (AxxEnum) getModel().getAttribute("EsUniServiceMultiplexingBundling").getValue();
        if ( bundling != null ) {
            if (bundling.value() == 2) {
                rc = Boolean.FALSE;
            }
        }
        return rc;
    }

    /**
     * Returns true only when every UNI that is both cached in uniDataMap and listed in
     * EsSelectedUnis passes validatePerUNI; cached UNIs no longer selected are skipped. On success
     * null is stored in EsUniCeVlansError, clearing an earlier message.
     */
    public boolean validate() {

        try {
            ArrayList selected_unis = new ArrayList();
            // Each selected row holds a UNI enum whose label is an AttributeList; its Id value is
            // the MOID used as the cache key.
            AxxIterator selected_iter = (AxxIterator) getModel().getValue("EsSelectedUnis");
            while (selected_iter.hasNext()) {
                Object[] next_n = selected_iter.next_n(25);
                for (int i = 0; i < next_n.length; i++) {
                    AttributeList next = (AttributeList) next_n[i];
                    AxxAttributeListEnum uniAtt = (AxxAttributeListEnum) next.getValue("UNI");
                    AttributeList uniData = (AttributeList) uniAtt.getLabel();
                    MOID m = (MOID) uniData.getValue("Id");
                    selected_unis.add(m);
                }
            }
            
            String err_msg = null;
            String uni_id = null;
    
            // Load the current table, which caches its rows in uniDataMap
            AxxIterator load_iter = loadTable();
            // The rows are discarded; only the cache that loadTable filled is used below.
            while (load_iter.hasNext()) {
                 load_iter.next_n(25);                
            }
            
            Iterator iter = uniDataMap.keySet().iterator();
            // The loop stops at the first error, so later UNIs are neither checked nor reported.
            while (iter.hasNext() && err_msg == null) {
                 MOID key = (MOID) iter.next();
                 HashMap next_uni_ce_vlan = (HashMap) uniDataMap.get(key);
                 if (selected_unis.contains(key)) {
                     err_msg = validatePerUNI(key, next_uni_ce_vlan);                                  
                 }
                 if (err_msg != null) {
                     uni_id = Committable.prettyPrint(key);
                     err_msg = "CE-VLAN ID to EVC mapping validation failed for " + uni_id + "\n  - " + err_msg;
                 }
            }

            getModel().set("EsUniCeVlansError", err_msg);
            return err_msg == null;
        } catch (Exception e) {
            // Any exception while reading selections, loading or checking yields a generic message
            // and false instead of propagating.
            log.error("Validation failed", e);
            getModel().set("EsUniCeVlansError", "CE-VLAN ID to EVC mapping validation failed");
            return false;
        }
    }

    /**
     * Returns null when the rows pass, otherwise the first error found; each stage runs only while
     * err_msg is still null: mapping presence, duplicate starts, bundling rules, then order,
     * bounds and overlap of the ranges sorted by start.
     */
    private String validatePerUNI(MOID uniMoid, HashMap next_uni_ce_vlan) {
        String err_msg = null;
        
        // An empty table passes only when the default mapping is enabled and points at 9999;
        // enabled with 9999 passes, disabled or any other service fails.
        if (next_uni_ce_vlan.size() == 0) {
            Boolean def_enabled = (Boolean) getModel().getValue("EsUniDefaultCeVlansEnabled");
            AxxEnum def_service = (AxxEnum) getModel().getValue("EsUniDefaultCeVlansServiceId");
            if (!def_enabled || (def_service.value() != 9999)) {
               err_msg = "CE-VLAN ID to EVC mapping must be configured!";
            }
        } else {
            Iterator rows = next_uni_ce_vlan.values().iterator();
            boolean mapping_found = false;
            // With rows present, at least one must have a missing ServiceId or one of -1; rows
            // naming any other service do not satisfy this.
            while (rows.hasNext() && !mapping_found) {
               AttributeList next_row = (AttributeList) rows.next();
               AxxEnum sid_enum = (AxxEnum) next_row.getValue(ATTS_SID);
               if (sid_enum == null || sid_enum.value() ==  -1) {
                   mapping_found = true;                   
               }
            }                            
            if (!mapping_found) {
               err_msg = "CE-VLAN ID to EVC mapping must be configured!";
            }
        }                
        
        // sorted_by_from holds every row's [from, to] keyed by start, giving ascending order for
        // the overlap scan; new_rows holds only rows whose service resolves to -1, including a
        // missing ServiceId.
        TreeMap sorted_by_from = new TreeMap();
        TreeMap new_rows = new TreeMap();
        Iterator rows = next_uni_ce_vlan.values().iterator();
        while (rows.hasNext() && err_msg == null) {
           AttributeList next_row = (AttributeList) rows.next();
           int from = ((AxxInteger) next_row.getValue(ATTS_FROM)).value();
           int to = ((AxxInteger) next_row.getValue(ATTS_TO)).value();
           int sid = -1;
           AxxEnum sid_enum = (AxxEnum) next_row.getValue(ATTS_SID);
           if (sid_enum != null) {
              sid = sid_enum.value();
           }
           
           Object key = new Integer(from);
           int[] existing = (int[]) sorted_by_from.get(key);
           // Two rows with the same start always intersect; the TreeMap could keep only one, so
           // the duplicate is reported here or the later scan would miss it.
           if (existing == null) {
               sorted_by_from.put(new Integer(from), new int[] {from, to});
               if ( sid == -1 ) {
                   new_rows.put(new Integer(from), new int[] {from, to});
               }
           } else {
               String r1 = "(From:" + existing[0] + ", To:" + existing[1]  + ")";        
               String r2 = "(From:" + from + ", To:" + to  + ")";        
               err_msg =  "Intersecting ranges: Range " + r1 + " and Range " + r2 + "";
           }
        }

        if (err_msg == null) {
            // The bundling value is read for this uniMoid, whereas the default-mapping values come
            // from the model without a UNI key.
            AxxEnum bndl =  (AxxEnum)((UNIContextAttributeImpl)getModel().getAttribute("EsUniServiceMultiplexingBundling")).getValue(uniMoid);

            if ( bndl != null  ) {
               // One to one bundling, only allowed to map one CE-VLAN ID
               if (bndl.value() == 0 || bndl.value() == 3) {
                  int[][] new_values = new int[0][0];
                  new_values = (int[][]) new_rows.values().toArray(new_values);

                  // Only rows in new_rows count: one row (100,100) passes, while one row (100,105)
                  // or two such rows fail.
                  if (new_values.length > 1) {
                      err_msg =  "One-to-one bundling. Only one CE-VLAN ID can be mapped to this service.";
                  } else if (new_values.length == 1) {
                      if (new_values[0][0] != new_values[0][1]) {
                          err_msg = "One-to-one bundling. Only one CE-VLAN ID can be mapped to this service.";
                      }
                  }
               }
                
               // All to one bundling, only allowed to use default service
               if (bndl.value() == 2) {
                  int[][] new_values = new int[0][0];
                  new_values = (int[][]) new_rows.values().toArray(new_values);
                 
                  // Any row with service -1 fails, leaving only the default mapping.
                  if (new_values.length > 0) {
                      err_msg = "All-to-one bundling. Only allowed to specify default mapping.";
                  }
               }
               
               // No service multiplexing, the default mapping may not point to another service
               if (bndl.value() == 1) {
                  Boolean def_enabled = (Boolean) getModel().getValue("EsUniDefaultCeVlansEnabled");
                  AxxEnum def_service = (AxxEnum) getModel().getValue("EsUniDefaultCeVlansServiceId");
                  // Passes when the default is disabled or points at 9999 or 0; enabled with
                  // service 5 fails.
                  if (def_enabled && (def_service.value() != 9999) && (def_service.value() != 0)) {
                      err_msg = "No service multiplexing/bundling. Not allowed to configure default mapping to another service.";                               
                  }
               }
            }
        }
        
        if (err_msg == null) {
           int[][] sorted_values = new int[0][0];
           // The TreeMap yields values in ascending start order, which the neighbour comparison
           // below relies on.
           sorted_values = (int[][]) sorted_by_from.values().toArray(sorted_values);

           for (int i = 0; i < sorted_values.length && err_msg == null; i++) {
               String range = "(From:" + sorted_values[i][0] + ", To:" + sorted_values[i][1]  + ")";        

               if (sorted_values[i][0] > sorted_values[i][1]) {
                  err_msg =  "Range " + range +  " is invalid. Range start must be less or equal to range end";
               }
               // Both ends must lie in 1..4094, so (0,10) and (4000,4095) fail.
               if (err_msg == null && 
                  (sorted_values[i][0] <  1 || sorted_values[i][1] <  1 || sorted_values[i][0] >  4094 || sorted_values[i][1] > 4094)) {
                   err_msg =  "Range " + range +  " is invalid. Values outside the legal range ";
                   err_msg += "1..4094";
               }
               if (err_msg == null) {
                    if (sorted_values.length > (i+1)) {
                        int next_start = sorted_values[i+1][0];
                        // Ranges sharing an endpoint overlap: (10,20) then (20,30) fails, (10,20)
                        // then (21,30) passes. Comparing with the next range alone suffices
                        // because starts ascend: if any later range starts at or before this end,
                        // the next one does too.
                        if (next_start <= sorted_values[i][1]) {
                            String r2 = "(From:" + sorted_values[i+1][0] + ", To:" + sorted_values[i+1][1]  + ")";        
                            err_msg =  "Intersecting ranges: Range " + range + " and Range " + r2 + "";
                        } 
                    } 
               }
           }           
        }

        return err_msg;
    }
}
