package no.dravivio.il.snmp;

import no.dravivio.mgt.MBeanContainer;
import no.dravivio.mgt.RID;

/**
 * Brings the alarms known for a network element in line with the alarms it reports itself.
 */
public interface TrapSynchronizer {

    /**
     * @param adapter the adapter of the network element
     * @param rid the resource of the network element
     * @param container the container the alarm notifications go to
     */
    void synchronizeTraps(SnmpAdapter adapter, RID rid, MBeanContainer container);
}
