package no.dravivio.il.snmp.trapsync;

import no.dravivio.common.as.DefaultBaseService;
import no.dravivio.il.snmp.AlarmStatusLoader;
import no.dravivio.il.snmp.SnmpResource;
import no.dravivio.il.snmp.TrapMapper;
import no.dravivio.mgt.MBeanContainer;
import no.dravivio.mgt.RID;

/**
 * Service "SyncFactory": makes the TrapSync of each SNMP resource whose snmpsig configuration
 * names no trapsyncer class.
 */
public class SyncFactory extends DefaultBaseService {

    public TrapSync getSyncer(RID rid, TrapMapper trapMapper, String ip, SnmpResource resource,
                              MBeanContainer container, AlarmStatusLoader alarmLoader) {
        TrapSync sync = new TrapSync();
        sync.init(rid, trapMapper, ip, resource, container, alarmLoader);
        return sync;
    }
}
