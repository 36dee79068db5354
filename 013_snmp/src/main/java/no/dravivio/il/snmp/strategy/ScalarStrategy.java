package no.dravivio.il.snmp.strategy;

import java.util.Hashtable;
import java.util.Map;

import no.dravivio.common.Logger;
import no.dravivio.il.snmp.MappingEntry;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.mgt.AttributeOperationException;
import no.dravivio.mgt.MOID;

/**
 * Maps an attribute to a scalar MIB object, whatever the MBean's index:
 * &lt;attribute name="SysName" strategy="scalar"&gt;&lt;snmpOID value="sysName.0"/&gt;&lt;/attribute&gt;.
 * An OID without an instance part gets ".0".
 */
public class ScalarStrategy extends AbstractMappingStrategy {

    private static Logger log = Logger.getLogger();

    public MappingEntry createEntry(String mbean, String attribute, Map fields) {
        Hashtable values = (Hashtable) fields.get("snmpOID");
        String oid = (values == null) ? null : (String) values.get("value");
        if (oid == null) {
            log.error("ScalarStrategy: snmpOID missing value for " + mbean + "." + attribute);
            return null;
        }
        return new ScalarEntry(attribute, oid, this);
    }

    public String getOID(MOID bean, String attribute, MappingEntry entry, boolean noTableOid, SnmpAdapter adapter) {
        String oid = entry.getSnmpOid();
        if (oid != null && oid.indexOf('.') == -1) {
            oid = oid + ".0";
        }
        return oid;
    }

    public Object get(MOID bean, String attribute, MappingEntry entry, boolean noTableOid, SnmpAdapter adapter) {
        return adapter.getAttribute(getOID(bean, attribute, entry, noTableOid, adapter), noTableOid, null);
    }

    public void set(MOID bean, String attribute, MappingEntry entry, SnmpAdapter adapter, Object value,
                    boolean noTableOid) throws AttributeOperationException {
        adapter.setAttribute(getOID(bean, attribute, entry, noTableOid, adapter), value, null, noTableOid);
    }
}
