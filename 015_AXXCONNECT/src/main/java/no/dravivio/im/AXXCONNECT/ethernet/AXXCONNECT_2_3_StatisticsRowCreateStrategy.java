/*
 * Row-create strategy for statistics rows that keeps the inherited row creation and, at init, also
 * records the resource id, the management server and a LANX or WANX context tag.
 */
package no.dravivio.im.AXXCONNECT.ethernet;

import java.util.Map;

import no.dravivio.common.Logger;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.il.snmp.OperationMappingEntry;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.strategy.RowCreateAndGoEntry;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.RID;

public class AXXCONNECT_2_3_StatisticsRowCreateStrategy extends StatisticsRowCreateStrategy {

    public AXXCONNECT_2_3_StatisticsRowCreateStrategy() {
    }

    /**
     * params[0] must be a MOID whose resource id is kept; super.init runs first, so the lanx and
     * wanx flags tested below hold whatever the parent init left.
     */
    public void init(Object params[], SnmpAdapter adapter, OperationMappingEntry mapping) {
        super.init(params, adapter, mapping);
        log = Logger.getLogger();
        MOID moid = (MOID)params[0];
        rid = moid.getResourceId();
        // The management server is fetched by name from the service locator on each init.
        ms = (ManagementServer)ServiceLocator.getInstance().lookup("ManagementServer", false);
        // lanx wins when both flags are set; with neither set, context keeps its earlier value,
        // null on a fresh instance.
        if (this.lanx)
            context = "<LANX>";
        else
        if (this.wanx)
            context = "<WANX>";
    }

    /**
     * Pure pass-through to the parent; it adds no behaviour of its own.
     */
    protected Object setAttributes(SnmpAdapter adapter, MOID tableMoid, RowCreateAndGoEntry entry, String oidAppend, Map varbinds) {
        return super.setAttributes(adapter, tableMoid, entry, oidAppend, varbinds);
    }

    private static final String OWNER = "Owner";
    private static final String STATUS = "Status";
    private static final String RMON = ".rmon";
    private static final String RESET = "Reset";
    private static final String INTERVAL = "interval";
    private static final String MANAGEMENT_SERVER = "ManagementServer";
    private static final String CLASS_CURRENT_15_MINS = "no.dravivio.im.AXXEDGE.ethernet.RMONCurrent15Mins";
    private static final String CLASS_INTERVAL_15_MINS = "no.dravivio.im.AXXEDGE.ethernet.RMONInterval15Mins";
    private static final String CLASS_CURRENT_24_HOURS = "no.dravivio.im.AXXEDGE.ethernet.RMONCurrent24Hours";
    private static final String CLASS_PAST_24_HOURS = "no.dravivio.im.AXXEDGE.ethernet.RMONPast24Hours";
    private static final String LANX = "<LANX>";
    private static final String WANX = "<WANX>";
    private ManagementServer ms;
    private RID rid;
    private String context;
    private Logger log;
}
