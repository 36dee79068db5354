/*
 * Declares calls to rescan an object by MOID, take new SNMP properties, and set attributes on a
 * target.
 */
package no.dravivio.im.discovery;

import no.dravivio.il.snmp.SnmpProperties;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;

public interface DiscoveryService {
    public void rescan(MOID moid);
    public void snmpPropertiesChanged(SnmpProperties newProperties);
    public void setAttributes(MOID target, AttributeList attrlist);
}
