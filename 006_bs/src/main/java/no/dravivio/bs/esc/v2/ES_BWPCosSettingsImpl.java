package no.dravivio.bs.esc.v2;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.common.EmptyIterator;
import no.dravivio.common.config.ContId;
import no.dravivio.common.val.AxxAttributeListEnum;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxStringEnum;
import no.dravivio.im.common.CosValueGroups;
import no.dravivio.im.common.wfm.oldimpl.Committable;
import no.dravivio.im.tech.es.InformationRate;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AxxMBTableMBean;
import no.dravivio.mgt.MBeanProxy;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDUtil;
import no.dravivio.mgt.MoAttributeList;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.TableRef;

/**
 * The ingress bandwidth profile and class of service level per CoS group of each selected UNI
 * (second generation model). Rows: "Id", "CosTypeValues", "IngressBandwidthProfile",
 * "IngressPPData" (the parameters of a private profile, "zzzz"), "CoSLevel".
 * <p>
 * A UNI limited per UNI or per EVC (target rate limitation 1 or 3) has no rows. Otherwise the
 * rows are those of the UNI when it already limits per CoS and has services, else one per group
 * of the CoS profile chosen for the UNI. It is a first generation BWP per CoS table whose rows
 * are made and checked its own way.
 */
public class ES_BWPCosSettingsImpl extends no.dravivio.bs.esc.v1.ES_BWPCosSettingsImpl {

    private static final String ATTS_ID = "Id";
    private static final String ATTS_COS_VALUES = "CosTypeValues";
    private static final String ATTS_BWP = "IngressBandwidthProfile";
    private static final String ATTS_PPD = "IngressPPData";
    private static final String ATTS_COS_LEVEL = "CoSLevel";

    private static final String NE_INGRESS_TABLE = "IngressCosBWPs";
    private static final String NE_COS_PROFILE_TABLE = "CosProfile";
    private static final String NE_COS_PROFILE_GROUPS = "CosVGDetails";

    private static final String ENUM_IN_BWP_INSTANCES = "INGRESS_BANDWIDTH_PROFILE_INSTANCES";
    private static final String ENUM_PRIORITY = "IEEE_PRIORITY";

    private static final String PRIVATE_PROFILE = "zzzz";

    public static final String[] columns = { ATTS_ID, ATTS_COS_VALUES, ATTS_BWP, ATTS_COS_LEVEL };

    private final MOID ethServHandler;

    public ES_BWPCosSettingsImpl(MOID ethServ, String name, String act) {
        super(ethServ, name, act);
        this.ethServHandler = ethServ;
    }

    public List getAllColumnNames() {
        return Arrays.asList(columns);
    }

    /**
     * @return the row of EsSelectedUnis chosen on the bandwidth page ("EsCurrentBWPUNI"), or null
     */
    private AttributeList getCurrentSelectionRow() {
        Object key = getModel().getValue("EsCurrentBWPUNI");
        if (key instanceof MOID) {
            UNISelectionTableImpl table = (UNISelectionTableImpl) getModel().getAttribute("EsSelectedUnis");
            return (AttributeList) table.getAddMap().get(key);
        }
        return null;
    }

    private static MOID uniOf(AttributeList selectionRow) {
        AxxAttributeListEnum uni = (AxxAttributeListEnum) selectionRow.getValue("UNI");
        return (MOID) ((AttributeList) uni.getLabel()).getValue("Id");
    }

    /**
     * The rows of the UNI chosen on the bandwidth page, made the first time it is shown.
     */
    protected AxxIterator loadTable() {
        AttributeList selection = getCurrentSelectionRow();
        if (selection == null) {
            return new EmptyIterator();
        }
        MOID uni = uniOf(selection);
        Map rows = (Map) uniDataMap.get(uni);
        if (rows == null) {
            rows = new HashMap();
            AxxEnum trl = (AxxEnum) selection.getValue("TargetRateLimitation");
            Integer evcs = (Integer) selection.getValue("NoOfConfiguredEVCs");
            if (trl.value() == 2 || trl.value() == 4) {
                if (trl.value() == 2 && evcs != null && evcs.intValue() > 0) {
                    rows = readRowsOfUNI(uni);
                }
                if (rows.isEmpty()) {
                    rows = rowsOfProfile(uni, (AxxStringEnum) selection.getValue("CosProfile"));
                }
            }
            uniDataMap.put(uni, rows);
        }
        return new AxxIteratorWrapper(rows.values());
    }

    /** @return the per-CoS rows the UNI has */
    private Map readRowsOfUNI(MOID uni) {
        Map rows = new HashMap();
        try {
            TableRef ref = (TableRef) getManagementServer().getAttribute(uni, NE_INGRESS_TABLE);
            AxxMBTableMBean table = (AxxMBTableMBean) MBeanProxy.createInstance(ref.getMoid(), getManagementServer());
            AxxIterator it = table.getRowIterator(new String[] { ATTS_COS_VALUES, "Bandwidth", "ClassOfService" });
            try {
            while (it.hasNext()) {
                Object[] next = it.next_n(10);
                for (int i = 0; i < next.length; i++) {
                    MoAttributeList ne = (MoAttributeList) next[i];
                    AttributeList row = new AttributeList();
                    row.add(ATTS_ID, ne.getMOID());
                    row.add(ATTS_COS_VALUES, ne.getValue(ATTS_COS_VALUES));
                    row.add(ATTS_BWP, ne.getValue("Bandwidth"));
                    row.add(ATTS_PPD, privateDefaults());
                    row.add(ATTS_COS_LEVEL, ne.getValue("ClassOfService"));
                    rows.put(ne.getMOID(), row);
                }
            }
            } finally {
                it.close();
            }
        } catch (Exception e) {
            log.error("Reading the BWP per CoS of " + uni + " failed", e);
        }
        return rows;
    }

    /** @return one new row per group of the CoS profile */
    private Map rowsOfProfile(MOID uni, AxxStringEnum cosProfile) {
        Map rows = new HashMap();
        if (cosProfile == null || "0".equals(cosProfile.value())) {
            return rows;
        }
        RID rid = uni.getResourceId();
        ContId contId = new ContId(rid.getId());
        int[] groups = groupsOf(cosProfile.value());
        for (int i = 0; i < groups.length; i++) {
            MOID rowId = new MOID("BWP_COS", "bwpcos:1." + (i + 1), rid);
            AttributeList row = new AttributeList();
            row.add(ATTS_ID, rowId);
            row.add(ATTS_COS_VALUES, new CosValueGroups(new int[] { groups[i] }));
            row.add(ATTS_BWP, new AxxStringEnum(ENUM_IN_BWP_INSTANCES, contId));
            row.add(ATTS_PPD, privateDefaults());
            row.add(ATTS_COS_LEVEL, new AxxEnum(0, ENUM_PRIORITY, contId));
            rows.put(rowId, row);
        }
        return rows;
    }

    /** @return the CoS value groups of the profile of that instance id (none if not found) */
    private int[] groupsOf(String profileId) {
        try {
            TableRef ref = (TableRef) getManagementServer().getAttribute(ethServHandler, NE_COS_PROFILE_TABLE);
            AxxMBTableMBean table = (AxxMBTableMBean) MBeanProxy.createInstance(ref.getMoid(), getManagementServer());
            AxxIterator it = table.getRowIterator(new String[] { NE_COS_PROFILE_GROUPS });
            try {
                while (it.hasNext()) {
                    Object[] next = it.next_n(100);
                    for (int i = 0; i < next.length; i++) {
                        MoAttributeList row = (MoAttributeList) next[i];
                        if (profileId.equals(MOIDUtil.getIndexPart(row.getMOID()))) {
                            CosValueGroups groups = (CosValueGroups) row.getValue(NE_COS_PROFILE_GROUPS);
                            return (groups != null) ? groups.getValue() : new int[0];
                        }
                    }
                }
            } finally {
                it.close();
            }
        } catch (Exception e) {
            log.error("Reading CoS profile " + profileId + " failed", e);
        }
        return new int[0];
    }

    /** @return the parameters of a new private profile */
    private static Map privateDefaults() {
        Map data = new HashMap();
        data.put("Name", "private");
        data.put("Cir", new InformationRate(Integer.valueOf(0)));
        data.put("Cbs", new AxxEnum("BURST_SIZE"));
        data.put("Eir", new InformationRate(Integer.valueOf(0)));
        data.put("Ebs", new AxxEnum("BURST_SIZE"));
        data.put("ColourMode", new AxxEnum("COLOUR_MODE"));
        data.put("CouplingFlag", new AxxEnum("COUPLING_FLAG"));
        data.put("RedAdmission", new AxxEnum("RED_ADMISSION"));
        return data;
    }

    /**
     * Checks the rows of every UNI shown so far: a profile must be set for at least one group,
     * and the committed rates (CIR) of the groups together must fit the port (100 M for FE,
     * 1000 M for GE, in steps of 0.5 M; whole M on GE) and what the UNI has left. The first error
     * goes to "EsUNI_BWP_Error".
     */
    public boolean validate() {
        if (uniDataMap.isEmpty()) {
            loadTable();
        }
        String errMsg = null;
        Iterator it = uniDataMap.entrySet().iterator();
        while (it.hasNext() && errMsg == null) {
            Map.Entry e = (Map.Entry) it.next();
            Map rows = (Map) e.getValue();
            if (!rows.isEmpty()) {
                errMsg = validatePerUNI((MOID) e.getKey(), rows);
                if (errMsg != null) {
                    errMsg = "BWP Assigment per CoS validation failed for " + Committable.prettyPrint(e.getKey()) + "\n  - " + errMsg;
                }
            }
        }
        getModel().set("EsUNI_BWP_Error", errMsg);
        return errMsg == null;
    }

    private String validatePerUNI(MOID uni, Map rows) {
        boolean set = false;
        int cir = 0;
        Iterator it = rows.values().iterator();
        while (it.hasNext()) {
            AttributeList row = (AttributeList) it.next();
            AxxStringEnum bwp = (AxxStringEnum) row.getValue(ATTS_BWP);
            String name = (bwp != null) ? bwp.value() : null;
            if (name == null || "0".equals(name) || "NA".equals(name)) {
                continue;
            }
            set = true;
            cir += rateOf(bwp, (Map) row.getValue(ATTS_PPD));
        }
        if (!set) {
            return "At least one ingress group must have profiles set.";
        }
        int limit = 200;
        int used = 0;
        AttributeList selection = selectionRowOf(uni);
        if (selection != null) {
            AxxAttributeListEnum uniEnum = (AxxAttributeListEnum) selection.getValue("UNI");
            if ("GE".equals(((AttributeList) uniEnum.getLabel()).getValue("PortType"))) {
                limit = 2000;
            }
            Integer u = (Integer) selection.getValue("UsedIngressCir");
            used = (u != null) ? u.intValue() : 0;
        }
        if (cir > limit) {
            return "Invalid Ingress BWP parameters: CIR is above the maximum rate of the port";
        }
        if (cir > limit - used) {
            return "Invalid Ingress BWP parameters: CIR is above the remaining CIR capacity of the UNI";
        }
        if (limit == 2000 && cir % 2 != 0) {
            return "Invalid Ingress BWP parameters: CIR cannot be set to x,5 M for GE ports.";
        }
        return null;
    }

    /** @return the CIR of a profile: of its private parameters, or of the template of the NE */
    private int rateOf(AxxStringEnum bwp, Map privateData) {
        Map data = privateData;
        if (!PRIVATE_PROFILE.equals(bwp.value())) {
            getModel().set("EsBWPValidationTemplates", bwp);
            data = (Map) getModel().getValue("EsBWPValidationTemplatesData");
        }
        InformationRate cir = (data != null) ? (InformationRate) data.get("Cir") : null;
        return (cir != null && cir.getValue() != null) ? cir.getValue().intValue() : 0;
    }

    /** @return the row of EsSelectedUnis of the UNI, or null */
    private AttributeList selectionRowOf(MOID uni) {
        UNISelectionTableImpl table = (UNISelectionTableImpl) getModel().getAttribute("EsSelectedUnis");
        Iterator it = table.getAddMap().values().iterator();
        while (it.hasNext()) {
            AttributeList row = (AttributeList) it.next();
            if (uni.equals(uniOf(row))) {
                return row;
            }
        }
        return null;
    }
}
