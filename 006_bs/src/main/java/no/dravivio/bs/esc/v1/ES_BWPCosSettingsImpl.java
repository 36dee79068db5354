/*
 * Builds and validates per-UNI rows that assign a bandwidth profile and a colour-to-priority
 * mapping to CoS value groups. loadTable takes the UNI currently selected in the model and caches
 * rows for it in the inherited uniDataMap. Depending on that UNI's TargetRateLimitation, the
 * cached rows are an empty set, rows read from the UNI's own ingress and egress tables, or rows
 * generated from the chosen CoS profile's value groups plus one egress row. validate walks every
 * UNI cached in uniDataMap, checks profile assignment and then CIR/EIR sums against the port
 * limit, and stores the message in the model. updateProfileEnumerators rebuilds the BWP and CTP
 * enum values of all cached rows while holding a lock on uniDataMap.
 */
package no.dravivio.bs.esc.v1;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import no.dravivio.bs.esc.ES_BWPCosSettings;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.common.EmptyIterator;
import no.dravivio.common.config.ContId;
import no.dravivio.common.val.AxxAttributeListEnum;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxStringEnum;
import no.dravivio.common.val.AxxStringEnumConstraint;
import no.dravivio.im.common.CosValueGroups;
import no.dravivio.im.common.wfm.oldimpl.Committable;
import no.dravivio.im.tech.es.InformationRate;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AxxMBTableMBean;
import no.dravivio.mgt.InstanceNotFoundException;
import no.dravivio.mgt.MBeanProxy;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDUtil;
import no.dravivio.mgt.MoAttributeList;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.TableRef;

/**
 * BWP per CoS configuration table.
 * Rows are kept per selected UNI. The TargetRateLimitation of the selected UNI decides whether
 * the rows are left empty, read from the UNI or generated from the CoS profile groups.
 */
public class ES_BWPCosSettingsImpl extends UNIContextTable implements ES_BWPCosSettings {

    // attributes
    private static final String ATTS_ID = "Id";
    private static final String ATTS_COS_VALUES = "CosTypeValues";
    private static final String ATTS_DIRECTION = "Direction";
    private static final String ATTS_BWP = "Bandwidth";
    private static final String ATTS_CTP = "ColourToPriorityMapping";
    /**
     * Row attribute holding the private-profile map from createPPDefaultValues;
     * validateCirEirPerUNI reads its Cir and Eir entries when the row's bandwidth value is "zzzz".
     */
    private static final String ATTS_PBWP_DATA = "PPData"; // InMemory, manually created
    /**
     * Attribute names on the UNI whose TableRef values point to the ingress and egress tables read
     * by readGroupsFromUNI.
     */
    private static final String ATTS_INGRESS_TBL_REF = "IngressCosBWPs";
    private static final String ATTS_EGRESS_TBL_REF = "EgressCosBWPs";
    /**
     * Attribute on ethServHandler giving the CoS profile table; its rows are matched to the
     * selected profile by the index part of their MOID.
     */
    private static final String ATTS_CTP_TBL_REF = "CosProfile";
    private static final String ATTS_CTP_NAME = "CosProfileName";
    /**
     * Attribute of a CoS profile row that holds its CosValueGroups.
     */
    private static final String ATTS_CVG_DETAILS = "CosVGDetails";

    // constants
    private static final String ENUM_DIRECTION = "BWP_TYPE";
    /**
     * Enum constraint names passed with the UNI's ContId when rows are generated: ingress rows use
     * the ingress instances, and the single egress row uses the plain bandwidth profile instances.
     */
    private static final String ENUM_EG_BWP_INSTANCES = "BANDWIDTH_PROFILE_INSTANCES";
    private static final String ENUM_IN_BWP_INSTANCES = "INGRESS_BANDWIDTH_PROFILE_INSTANCES";
    private static final String ENUM_CTP_INSTANCES = "CTP_PROFILE_INSTANCES";



    // other
    // this have to be set in the constructor
    private MOID ethServHandler = null;

    /**
     * Empty, so getAllColumnNames returns an empty list.
     */
    public static final String columns[] = {
            // no columns
    };


    /**
     * ethServ is kept so loadTable and ensureCoSProfilesLoaded can find the CoS profile table;
     * name and act go to UNIContextTable.
     */
    public ES_BWPCosSettingsImpl(MOID ethServ, String name, String act) {
        super(name, act);
        this.ethServHandler = ethServ;
    }

    protected String getRowClassname() {
        return "no.dravivio.im.bs.esc.ESUNIBWPCOS";
    }

    public List getAllColumnNames() {
        return Arrays.asList(columns);
    }

    public String getLabel() {
        return "BWP per CoS";
    }

    /**
     * @return the MOID of the currently selected UNI, or null if none is selected
     */
    protected Object getCurrentSelectedUNI() {
        // The model value EsCurrentBWPUNI is a key into the add map of the EsSelectedUnis table,
        // not the UNI itself; the UNI MOID is the Id of the AttributeList held as the label of
        // that row's UNI enum.
        Object currentSelection = getModel().getValue("EsCurrentBWPUNI");
        if (currentSelection instanceof MOID) {
            UNISelectionTableImpl table = (UNISelectionTableImpl) getModel().getAttribute("EsSelectedUnis");
            AttributeList currentRow = (AttributeList)table.getAddMap().get(currentSelection);
            if (currentRow != null) {
                AxxAttributeListEnum currentUNIData = (AxxAttributeListEnum) currentRow.getValue("UNI");
                return (MOID) ((AttributeList) currentUNIData.getLabel()).getValue("Id");
            }
        }
        // Reached when the selection is not a MOID or the key has no row in the add map.
        return null;
    }

    protected AxxIterator loadTable() {
        // Starts as an empty iterator, so with no selected UNI, or no selection row, the table
        // shows nothing and uniDataMap is left untouched.
        Object result = new EmptyIterator();
        Object currentSelection = getCurrentSelectedUNI();
        if (currentSelection instanceof MOID) {
            MOID selectedUNI = (MOID)currentSelection;
            Map uniRows = (Map)uniDataMap.get(selectedUNI);
            // try to prepare data
            boolean loaded = false;
            String errMsg = "";
            // The selection row is looked up again by its raw key because TargetRateLimitation,
            // NoOfConfiguredEVCs and CosProfile live on that row.
            Object currentSelectionKey = getModel().getValue("EsCurrentBWPUNI");
            if (currentSelectionKey instanceof MOID) {
                UNISelectionTableImpl table = (UNISelectionTableImpl) getModel().getAttribute("EsSelectedUnis");
                AttributeList currentRow = (AttributeList) table.getAddMap().get(currentSelectionKey);
                if (currentRow != null) {
                    // get TRL
                    AxxEnum rateLimitation = (AxxEnum)currentRow.getValue("TargetRateLimitation");
                    Integer evcCount = (Integer)currentRow.getValue("NoOfConfiguredEVCs");
                    // For TRL_UNI and TRL_UNI_EVC an empty map is cached, so this UNI has no
                    // per-CoS rows and validate skips it.
                    if ((rateLimitation.value() == UNISelectionTableImpl.TRL_UNI) || (rateLimitation.value() == UNISelectionTableImpl.TRL_UNI_EVC)) { // no rows
                        HashMap readRows = new HashMap();
                        uniDataMap.put(selectedUNI, readRows);
                        result = new AxxIteratorWrapper(readRows.values());
                        loaded = true; // we have data
                    } else
                    if (rateLimitation.value() == UNISelectionTableImpl.TRL_UNI_COS) {
                        HashMap readRows = readGroupsFromUNI(selectedUNI, currentRow);
                        if (readRows.size() > 0) {
                            uniDataMap.put(selectedUNI, readRows);
                            result = new AxxIteratorWrapper(readRows.values());
                            loaded = true; // we have data
                        } else {
                            // Only a warning: generation from the profile still follows.
                            if (evcCount.intValue() > 0)
                                log.warn("Reportend EVC_COUNT>0 & TRL_UNI_COS, but no groups found for UNI!");
                        }
                    }

                    // Reached for any other TargetRateLimitation value, or when reading from the
                    // UNI gave no rows.
                    if (!loaded) { // Prepare data
                        HashMap generatedRows = new HashMap();
                        // read groups definitions
                        AxxStringEnum cosProfile = (AxxStringEnum) currentRow.getValue("CosProfile");
                        String selectedProfile = cosProfile.value();
                        // With profile value "0" no rows are generated, and an empty map is cached
                        // for the UNI.
                        if (!"0".equals(selectedProfile)) {
                            try {
                                RID rid = selectedUNI.getResourceId();
                                // The ContId built from the UNI's resource id scopes the BWP and
                                // CTP enumerations of every generated row to that container.
                                ContId contId = new ContId(rid.getId());
                                MOID profileMoid = null;
                                try {
                                    // the row of the selected profile in the CoS profile table
                                    TableRef cospRef = (TableRef) getManagementServer().getAttribute(ethServHandler, ATTS_CTP_TBL_REF);
                                    MOID cospRows[] = ((AxxMBTableMBean) MBeanProxy.createInstance(cospRef.getMoid(), getManagementServer())).getRows();
                                    // The loop does not break, so if several rows share the index
                                    // part the last one wins; if none match, profileMoid stays
                                    // null and readGroupsFromProfile falls back to a new
                                    // CosValueGroups.
                                    for (int i = 0; i < cospRows.length; i++) {
                                        if (selectedProfile.equals(MOIDUtil.getIndexPart(cospRows[i]))) {
                                            profileMoid = cospRows[i];
                                        }
                                    }
                                } catch (Exception e) {
                                    log.error("ES_BWPCosSettings.loadTable (CoS profile " + selectedProfile + ")", e);
                                }
                                CosValueGroups cvg = readGroupsFromProfile(profileMoid);
                                // prepare new rows for ingress
                                int cvgValues[] = cvg.getValue();
                                // One ingress row per group value: values {3, 5} give rows
                                // bwpcos:1.1 and bwpcos:1.2, each holding a CosValueGroups with
                                // just that one value and direction 1.
                                for (int i = 0; i < cvgValues.length; i++) {
                                    MOID rowId = new MOID("BWP_COS", "bwpcos:1." + (i + 1), rid);
                                    AttributeList newRow = new AttributeList();
                                    newRow.add(ATTS_ID, rowId);
                                    newRow.add(ATTS_COS_VALUES, new CosValueGroups(new int[]{cvgValues[i]}));
                                    newRow.add(ATTS_DIRECTION, new AxxEnum(1, ENUM_DIRECTION));
                                    newRow.add(ATTS_BWP, new AxxStringEnum(ENUM_IN_BWP_INSTANCES, contId));
                                    newRow.add(ATTS_CTP, new AxxStringEnum(ENUM_CTP_INSTANCES, contId));
                                    // Each row gets its own default private-profile map.
                                    newRow.add(ATTS_PBWP_DATA, createPPDefaultValues());
                                    generatedRows.put(rowId, newRow);
                                }
                                // prepare last row for egress which groups with everything together
                                MOID rowId = new MOID("BWP_COS", "bwpcos:2.1", rid);
                                AttributeList newRow = new AttributeList();
                                newRow.add(ATTS_ID, rowId);
                                newRow.add(ATTS_COS_VALUES, new CosValueGroups(new int[]{255}));
                                newRow.add(ATTS_DIRECTION, new AxxEnum(2, ENUM_DIRECTION));
                                newRow.add(ATTS_BWP, new AxxStringEnum(ENUM_EG_BWP_INSTANCES, contId));
                                newRow.add(ATTS_CTP, new AxxStringEnum(ENUM_CTP_INSTANCES, contId));
                                newRow.add(ATTS_PBWP_DATA, createPPDefaultValues());
                                generatedRows.put(rowId, newRow);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // The map is cached even when empty, so loaded becomes true and no error
                        // is logged for this UNI.
                        uniDataMap.put(selectedUNI, generatedRows);
                        result = new AxxIteratorWrapper(generatedRows.values());
                        loaded = true;
                    }

                } else {
                    // errMsg is only set when the selection key has no row in the add map.
                    errMsg = "Not able to get data for the selected UNI (from ENUM)";
                }
            }
            if (!loaded) {
                log.error("Unable to load BWP_COS_SETTINGS:" + errMsg);
            }
        }
        return (AxxIterator)result;
    }

    /**
     * Read data from UNI
     */
    private HashMap readGroupsFromUNI(MOID selectedUNI, AttributeList currentRow){
        // Read only if cosProfile match.
        // Read data from UNI for both ingress and egress tables
        HashMap holder = new HashMap();
        // Columns requested from the UNI tables; Direction is not read but set from which table a
        // row comes from.
        String cols[] = {ATTS_COS_VALUES, ATTS_BWP, ATTS_CTP};
        try {
            // first check that the CoS profile matches
            AxxStringEnum currentProfile = (AxxStringEnum)getManagementServer().getAttribute(selectedUNI, "UniCosProfile");
            AxxStringEnum newProfile = (AxxStringEnum) currentRow.getValue("CosProfile");
            // Reading goes ahead when either profile is missing or both values are equal;
            // otherwise holder stays empty and loadTable generates rows from the profile instead.
            if ((currentProfile == null) || (newProfile == null) || (currentProfile.value().equals(newProfile.value()))) {
                // we have match, now read
                // read ingress
                TableRef ingressRef = (TableRef)getManagementServer().getAttribute(selectedUNI, ATTS_INGRESS_TBL_REF);
                // The egress read is nested inside this check, so a UNI whose ingress reference
                // has no MOID yields no rows at all.
                if (ingressRef.getMoid() != null) {
                    AxxMBTableMBean ingrTable = (AxxMBTableMBean) MBeanProxy.createInstance(ingressRef.getMoid(), getManagementServer());
                    AxxIterator ingrIt = ingrTable.getRowIterator(cols);
                    while (ingrIt.hasNext()) {
                        // Rows are fetched in batches of up to ten until the iterator is
                        // exhausted.
                        Object nextRows[] = ingrIt.next_n(10);
                        for (int i = 0; i < nextRows.length; i++) {
                            MoAttributeList nextRow = (MoAttributeList)nextRows[i];
                            // BWP and CTP data should contain only one value in enumerator
                            AxxStringEnum bwpAtt = (AxxStringEnum)nextRow.getValue(ATTS_BWP);
                            // The enum is narrowed to its current value only, as the comment above
                            // requires.
                            AxxStringEnum singleBwp = createSingleEnum(bwpAtt);
                            AxxStringEnum ctpAtt = (AxxStringEnum) nextRow.getValue(ATTS_CTP);
                            AxxStringEnum singleCtp = createSingleEnum(ctpAtt);
                            // create output row
                            AttributeList newRow = new AttributeList();
                            // Rows are keyed by the UNI table's own MOID, so ingress and egress
                            // rows keep their existing ids rather than the generated bwpcos ones.
                            newRow.add(ATTS_ID, nextRow.getMOID());
                            newRow.add(ATTS_COS_VALUES, nextRow.getValue(ATTS_COS_VALUES));
                            // Rows from the ingress table are marked direction 1.
                            newRow.add(ATTS_DIRECTION, new AxxEnum(1, ENUM_DIRECTION));
                            newRow.add(ATTS_BWP, singleBwp);
                            newRow.add(ATTS_CTP, singleCtp);
                            newRow.add(ATTS_PBWP_DATA, createPPDefaultValues());
                            holder.put(nextRow.getMOID(), newRow);
                        }
                    }
                    // read egress
                    TableRef egressRef = (TableRef)getManagementServer().getAttribute(selectedUNI, ATTS_EGRESS_TBL_REF);
                    AxxMBTableMBean egrTable = (AxxMBTableMBean) MBeanProxy.createInstance(egressRef.getMoid(), getManagementServer());
                    AxxIterator egrIt = egrTable.getRowIterator(cols);
                    while (egrIt.hasNext()) {
                        Object nextRows[] = egrIt.next_n(10);
                        for (int i = 0; i < nextRows.length; i++) {
                            MoAttributeList nextRow = (MoAttributeList)nextRows[i];
                            // BWP and CTP data should contain only one value in enumerator
                            AxxStringEnum bwpAtt = (AxxStringEnum)nextRow.getValue(ATTS_BWP);
                            AxxStringEnum singleBwp = createSingleEnum(bwpAtt);
                            AxxStringEnum ctpAtt = (AxxStringEnum) nextRow.getValue(ATTS_CTP);
                            AxxStringEnum singleCtp = createSingleEnum(ctpAtt);
                            // create output row
                            AttributeList newRow = new AttributeList();
                            newRow.add(ATTS_ID, nextRow.getMOID());
                            newRow.add(ATTS_COS_VALUES, nextRow.getValue(ATTS_COS_VALUES));
                            // Rows from the egress table are marked direction 2.
                            newRow.add(ATTS_DIRECTION, new AxxEnum(2, ENUM_DIRECTION));
                            newRow.add(ATTS_BWP, singleBwp);
                            newRow.add(ATTS_CTP, singleCtp);
                            newRow.add(ATTS_PBWP_DATA, createPPDefaultValues());
                            holder.put(nextRow.getMOID(), newRow);
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Errors are only logged; whatever rows were collected before the failure are
            // returned.
            log.error("readGroupsFromUNI "+selectedUNI, e);
        }
        return holder;
    }

    /**
     * Builds an enum whose dynamic constraint holds only the original's current value, label and
     * description, then selects that value, so no other choice is offered.
     */
    private AxxStringEnum createSingleEnum(AxxStringEnum orig) {
        AxxStringEnumConstraint singleValue = new AxxStringEnumConstraint();
        singleValue.addValue(orig.value(), orig.getLabel(), orig.getDescription());
        AxxStringEnum result = new AxxStringEnum();
        result.setDynamicConstraint(singleValue);
        result.setValue(orig.value());
        return result;
    }

    /**
     * An InstanceNotFoundException is treated as the profile not being loaded yet:
     * ensureCoSProfilesLoaded walks the whole profile table and the read is tried once more. Other
     * exceptions are only logged.
     */
    private CosValueGroups readGroupsFromProfile(MOID profileMoid) {
        CosValueGroups result = null;
        try {
            result = (CosValueGroups)getManagementServer().getAttribute(profileMoid, ATTS_CVG_DETAILS);
        } catch (InstanceNotFoundException infe) {
            // load the profiles and try again
            try {
                ensureCoSProfilesLoaded();
                result = (CosValueGroups)getManagementServer().getAttribute(profileMoid, ATTS_CVG_DETAILS);
            } catch (Exception e) {
                log.error("ES_BWPCosSettings.readGroupsFromProfile (ensure loaded)", e);
            }
        } catch (Exception e) {
            log.error("ES_BWPCosSettings.readGroupsFromProfile", e);
        }
        // A null result becomes an empty CosValueGroups, so loadTable never receives null here.
        if (result == null)
            result = new CosValueGroups();
        return result;
    }

    private void ensureCoSProfilesLoaded() {
        // load all profiles
        try {
            // Only the CosProfileName column is requested and every fetched batch of up to 100
            // rows is discarded; walking the table is what loads the profiles.
            String cospColumns[] = {ATTS_CTP_NAME};
            TableRef tableRef = (TableRef) getManagementServer().getAttribute(ethServHandler, ATTS_CTP_TBL_REF);
            AxxMBTableMBean table = (AxxMBTableMBean) MBeanProxy.createInstance(tableRef.getMoid(), getManagementServer());
            AxxIterator tableIt = table.getRowIterator(cospColumns);
            // iterate through all rows so the profiles get loaded
            while (tableIt.hasNext()) {
                tableIt.next_n(100);
            }
            tableIt.close();
        } catch (Exception e) {
            log.error("ensureCoSProfilesLoaded", e);
        }
    }

    /**
     * @return default private profile data
     */
    private Map createPPDefaultValues() {
        // A new map is built on every call, so rows never share the same private-profile data.
        // Both rates start at 0 and the enums are default-constructed from their type names.
        HashMap dataHolder = new HashMap();
        dataHolder.put("Name", "private");
        dataHolder.put("Cir", new InformationRate(new Integer(0)));
        dataHolder.put("Cbs", new AxxEnum("BURST_SIZE"));
        dataHolder.put("Eir", new InformationRate(new Integer(0)));
        dataHolder.put("Ebs", new AxxEnum("BURST_SIZE"));
        dataHolder.put("ColourMode", new AxxEnum("COLOUR_MODE"));
        dataHolder.put("CouplingFlag", new AxxEnum("COUPLING_FLAG"));
        dataHolder.put("RedAdmission", new AxxEnum("RED_ADMISSION"));
        return dataHolder;
    }

    public boolean validate() { // only per UNI
        try {
            String errMsg = null;
            String uniId = null;
            // load data if nothing is loaded yet
            if (uniDataMap.size() == 0) {
                loadTable();
            }
            Iterator iter = uniDataMap.keySet().iterator();
            // The walk stops at the first UNI whose check fails.
            while (iter.hasNext() && (errMsg == null))  {
                Object key = iter.next();
                HashMap uniBwpCos = (HashMap)uniDataMap.get(key);
                // UNIs with an empty row map, such as TRL_UNI, TRL_UNI_EVC or profile "0", pass
                // without checks.
                if (uniBwpCos.size() > 0) {
                    // check rows per UNI
                    errMsg = validatePerUNI((MOID)key, uniBwpCos);
                    // check CIR/EIR
                    if (errMsg == null)
                        errMsg = validateCirEirPerUNI((MOID)key, uniBwpCos);
                }
                if (errMsg != null) {
                    // The failing UNI is named in the message, and the specific reason follows on
                    // an indented line.
                    uniId = Committable.prettyPrint(key);
                    errMsg = "BWP Assigment per CoS validation failed for "+ uniId +"\n  - "+errMsg;
                }
            }
            // The message, or null on success, is written to EsUNI_BWP_Error, which clears an
            // earlier error.
            getModel().set("EsUNI_BWP_Error", errMsg);
            return (errMsg == null);
        } catch (Exception e) {
            // Any exception fails validation without updating EsUNI_BWP_Error.
            log.error("Validation failed", e);
            return false;
        }
    }

    /*
     * if BWP is set, then CTP has to be set too.
     * Atleast one of ingress values has to be set.
     * (Egress has always only one.)
     */
    private String validatePerUNI(MOID moid, HashMap uniBwpCos) {
        String errMsg = null;
        boolean ingressGroupsSet = false;
        boolean egressGroupsSet = false;

        Iterator rows = uniBwpCos.values().iterator();
        while (rows.hasNext() && (errMsg == null)) {
            AttributeList nextRow = (AttributeList) rows.next();
            AxxStringEnum bwp = (AxxStringEnum)nextRow.getValue(ATTS_BWP);
            AxxStringEnum ctp = (AxxStringEnum)nextRow.getValue(ATTS_CTP);
            AxxEnum dir = (AxxEnum)nextRow.getValue(ATTS_DIRECTION);
            // Rows whose BWP value is "NA" are skipped entirely and count for neither direction.
            if (!"NA".equals(bwp.value())){
                // A BWP other than "0" together with CTP "0" is an error; otherwise a set BWP
                // marks its direction as covered.
                if (!"0".equals(bwp.value()) && "0".equals(ctp.value())) {
                    errMsg = "CTP has to be set if BWP is set.";
                } else
                if (!"0".equals(bwp.value())) {
                    if (dir.value() == 1) {
                        ingressGroupsSet = true;
                    }
                    if (dir.value() == 2) {
                        egressGroupsSet = true;
                    }
                }
            }
        }
        // Example: ingress rows all with BWP "0" and the egress row set yields the ingress
        // message; the egress check only runs if the ingress one passes.
        if ((errMsg == null) && (!ingressGroupsSet))
            errMsg = "At least one ingress group must have profiles set.";
        if ((errMsg == null) && (!egressGroupsSet))
            errMsg = "Egress group must have profiles set.";
        return errMsg;
    }

    private String validateCirEirPerUNI(MOID moid, HashMap uniBwpCos) {
        // Defaults apply when the UNI is not found in the selection table: limit and remaining
        // both 200, and usedIngressCir is then not subtracted.
        Integer usedIngressCir = new Integer(2000);
        int limit = 200;
        int remaining = limit;

        UNISelectionTableImpl table = (UNISelectionTableImpl) getModel().getAttribute("EsSelectedUnis");
        Iterator selIter = table.getAddMap().values().iterator();
        while (selIter.hasNext()) {
            AttributeList currentRow = (AttributeList) selIter.next();
            AxxAttributeListEnum currentUNIData = (AxxAttributeListEnum) currentRow.getValue("UNI");
            if (moid.equals(((AttributeList) currentUNIData.getLabel()).getValue("Id"))) {
                String portType = (String)((AttributeList)currentUNIData.getLabel()).getValue("PortType");
                if (portType != null) {
                    // Port type "GE" raises both limit and remaining to 2000; any other or missing
                    // type keeps 200.
                    if ("GE".equals(portType)) {
                        limit = 2000;
                        remaining = 2000;
                    }
                }
                // remaining becomes limit minus UsedIngressCir: a GE port with 500 used leaves
                // 1500.
                usedIngressCir = (Integer)currentRow.getValue("UsedIngressCir");
                remaining -= usedIngressCir.intValue();
                break;
            }
        }
        // go through all rows
        int inCir=0;
        int inEir=0;
        int egCir=0;
        int egEir=0;
        Iterator iter = uniBwpCos.values().iterator();
        while (iter.hasNext()) { // get data from the BWP profile or from fields
            AttributeList cosGroup = (AttributeList) iter.next();
            if (cosGroup != null) {
                int cirVal=0;
                int eirVal=0;
                AxxStringEnum bwp = (AxxStringEnum)cosGroup.getValue("Bandwidth");
                String bwpName = bwp.value();
                // BWP values "NA" and "0" add 0, but the row still counts toward its direction's
                // sums.
                if ( (!"NA".equals(bwpName)) && (!"0".equals(bwpName)) ) {
                    if ("zzzz".equals(bwpName)) { // can read all data from embedded object
                        Map ppData = (Map)cosGroup.getValue("PPData");
                        if (ppData != null) {
                            InformationRate cir = (InformationRate)ppData.get("Cir");
                            InformationRate eir = (InformationRate)ppData.get("Eir");
                            cirVal = cir.getValue();
                            eirVal = eir.getValue();
                        }
                    } else { // can read from the clone object (need to change the select stored value at first)
                        // Setting EsBWPValidationTemplates to the row's enum makes the model
                        // expose that template's data under EsBWPValidationTemplatesData, so the
                        // set must come before the read.
                        getModel().set("EsBWPValidationTemplates", bwp);
                        Map bwpData = (Map)getModel().getValue("EsBWPValidationTemplatesData");
                        InformationRate cir = (InformationRate)bwpData.get("Cir");
                        InformationRate eir = (InformationRate) bwpData.get("Eir");
                        cirVal = cir.getValue();
                        eirVal = eir.getValue();
                    }
                }
                AxxEnum direction = (AxxEnum) cosGroup.getValue("Direction");
                // Any direction other than 1 is summed as egress.
                if (direction.value() == 1) { // ingress
                    inCir += cirVal;
                    inEir += eirVal;
                } else { // egress
                    egCir += cirVal;
                    egEir += eirVal;
                }
            }
        }
        String errMsg = null;
        String dir = "Ingress";
        // The first failing check wins: ingress CIR against limit, egress CIR against limit, then
        // ingress CIR against remaining. Example: GE with 500 used and an ingress CIR sum of 1600
        // passes the limit check but fails against the 1500 remaining.
        if (inCir > limit) {
            errMsg = "CIR is above the maximum rate of the port";
            dir = "Ingress";
        } else
        if (egCir > limit) {
            errMsg = "CIR is above the maximum rate of the port";
            dir = "Egress";
        } else

        if (inCir > remaining) {
            errMsg = "CIR is above the remaining CIR capacity of the UNI";
            dir = "Ingress";
        }
        // Only for a limit of 2000 with no earlier error, every sum must be even; the egress
        // checks run after the ingress ones and, if they fail, replace the ingress message.
        // Example: an ingress CIR sum of 101 gives "Invalid Ingress BWP parameters: CIR".
        if ((errMsg == null) && (limit==2000)){ // 1 Gig
            if (inCir%2 != 0) {
                errMsg = "CIR";
                dir = "Ingress";
            } else
            if (inEir%2 != 0) {
                errMsg = "EIR";
                dir = "Ingress";
            }
            if (egCir%2 != 0) {
                errMsg = "CIR";
                dir = "Egress";
            } else
            if (egEir%2 != 0) {
                errMsg = "EIR";
                dir = "Egress";
            }
        }
        if (errMsg != null)
            errMsg = "Invalid "+ dir +" BWP parameters: "+errMsg;

        return errMsg;
    }

    public void updateProfileEnumerators() {
        Iterator keyIter = null;
        // The lock on uniDataMap is held while the BWP and CTP enums of every row of every cached
        // UNI are refreshed.
        synchronized (uniDataMap) {
            keyIter = uniDataMap.keySet().iterator();
            while(keyIter.hasNext()) {  // iter through uni
                Object key = keyIter.next();
                Map uniRows = (Map)uniDataMap.get(key);
                Iterator uniRowIter = uniRows.values().iterator();
                while(uniRowIter.hasNext()) { // iter through cos group
                    AttributeList nextUniRow = (AttributeList) uniRowIter.next();
                    refreshProfileEnum(nextUniRow, ATTS_BWP);
                    refreshProfileEnum(nextUniRow, ATTS_CTP);
                }
            }
        }

    }

    /**
     * An enum with a constraint id is replaced by a new AxxStringEnum built from the same value,
     * constraint id and container id; an enum without a constraint id is left as it is.
     */
    private void refreshProfileEnum(AttributeList attList, String att) {
        AxxStringEnum enumVal = (AxxStringEnum)attList.getValue(att);
        String constraintId = enumVal.getConstraintId();
        if (constraintId != null) {
            AxxStringEnum newVal = new AxxStringEnum(enumVal.value(), constraintId, enumVal.getContainerId());
            attList.removeAttribute(att);
            attList.add(att, newVal);
        }
    }

}
