package no.dravivio.bs.esc.v2;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.dravivio.bs.esc.v1.UNIContextTable;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.common.EmptyIterator;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AxxMBTableMBean;
import no.dravivio.mgt.MBeanProxy;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MoAttributeList;
import no.dravivio.mgt.TableRef;

/**
 * The storm protection of each selected UNI in the service: one row per kind of traffic
 * ("StormProtection"), whether it is limited ("Enable") and to what rate ("MaxInformationRate",
 * Mbit/s). The rows start as the UNI has them.
 */
public class ES_StormProtectionSettings extends UNIContextTable {

    private static final String ATTS_ID = "Id";
    private static final String ATTS_KIND = "StormProtection";
    private static final String ATTS_ENABLE = "Enable";
    private static final String ATTS_MIR = "MaxInformationRate";

    /** ENABLE_STATUS value of an enabled protection. */
    private static final int ENABLED = 1;

    public static final String[] columns = { ATTS_ID, ATTS_KIND, ATTS_ENABLE, ATTS_MIR };

    public ES_StormProtectionSettings(String name, String act) {
        super(name, act);
    }

    protected String getRowClassname() {
        return "no.dravivio.im.bs.esc.STORMPROTECTION";
    }

    public List getAllColumnNames() {
        return Arrays.asList(columns);
    }

    public String getLabel() {
        return "Storm protection";
    }

    /**
     * The rows of the current UNI, read from it the first time it is shown.
     */
    protected AxxIterator loadTable() {
        Object current = getCurrentSelectedUNI();
        if (!(current instanceof MOID)) {
            return new EmptyIterator();
        }
        MOID uni = (MOID) current;
        Map rows = (Map) uniDataMap.get(uni);
        if (rows == null) {
            rows = readRowsOfUNI(uni);
            if (rows == null) {
                return new EmptyIterator();
            }
            uniDataMap.put(uni, rows);
        }
        return new AxxIteratorWrapper(rows.values());
    }

    private Map readRowsOfUNI(MOID uni) {
        Map rows = new HashMap();
        try {
            TableRef ref = (TableRef) getManagementServer().getAttribute(uni, ATTS_KIND);
            AxxMBTableMBean table = (AxxMBTableMBean) MBeanProxy.createInstance(ref.getMoid(), getManagementServer());
            AxxIterator it = table.getRowIterator(new String[] { ATTS_KIND, ATTS_ENABLE, ATTS_MIR });
            try {
            while (it.hasNext()) {
                Object[] next = it.next_n(12);
                for (int i = 0; i < next.length; i++) {
                    MoAttributeList ne = (MoAttributeList) next[i];
                    AxxEnum enable = (AxxEnum) ne.getValue(ATTS_ENABLE);
                    AttributeList row = new AttributeList();
                    row.add(ATTS_ID, ne.getMOID());
                    row.add(ATTS_KIND, ne.getValue(ATTS_KIND));
                    row.add(ATTS_ENABLE, Boolean.valueOf(enable != null && enable.value() == ENABLED));
                    row.add(ATTS_MIR, ne.getValue(ATTS_MIR));
                    rows.put(ne.getMOID(), row);
                }
            }
            } finally {
                it.close();
            }
        } catch (Exception e) {
            log.error("Reading the storm protection of " + uni + " failed", e);
            return null;
        }
        return rows;
    }
}
