package no.dravivio.il.snmp.strategy;

import java.util.Hashtable;
import java.util.Map;

import no.dravivio.common.Logger;
import no.dravivio.il.snmp.MappingEntry;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.ValueOrOid;
import no.dravivio.il.snmp.strategy.idx.IndexBuilder;
import no.dravivio.il.snmp.strategy.idx.IndexMapper;
import no.dravivio.mgt.AttributeOperationException;
import no.dravivio.mgt.MOID;

/**
 * Maps an attribute whose value is another MBean. The configured OID (at the MBean's index, or
 * at the index the &lt;oidFormat&gt; mappers make of it) holds the index of the referenced object;
 * the value is the MOID "&lt;context&gt;&lt;attribute&gt;:&lt;index&gt;" of the configured
 * &lt;className&gt;, or MOID.NULL when the NE reports index 0. Setting the attribute writes the
 * index part of the given MOID.
 */
public class ComplexScalarTypeStrategy extends AbstractMappingStrategy {

    private static Logger log = Logger.getLogger();

    public MappingEntry createEntry(String mbean, String attribute, Map fields) {
        Hashtable values = (Hashtable) fields.get("snmpOID");
        String snmpOid = (values == null) ? null : (String) values.get("value");
        values = (Hashtable) fields.get("className");
        String className = (values == null) ? null : (String) values.get("value");
        if (snmpOid == null || className == null) {
            log.error("ComplexScalarTypeStrategy: snmpOID and className needed for " + mbean + "." + attribute);
            return null;
        }
        IndexMapper[] mappers = null;
        values = (Hashtable) fields.get("oidFormat");
        if (values != null) {
            mappers = IndexBuilder.getMappers((String) values.get("value"), (String) values.get("offsets"));
        }
        return new ComplexScalarTypeEntry(mbean, attribute, snmpOid, className, mappers, this);
    }

    /**
     * @return the configured OID; the value itself comes from get
     */
    public String getOID(MOID bean, String attribute, MappingEntry entry, boolean noTableOid, SnmpAdapter adapter) {
        return entry.getSnmpOid();
    }

    public ValueOrOid getValueOrOid(MOID bean, String attribute, MappingEntry entry, boolean suppressError,
                                    SnmpAdapter adapter) {
        return new ValueOrOid(ValueOrOid.VALUE, get(bean, attribute, entry, suppressError, adapter));
    }

    public Object get(MOID moid, String attribute, MappingEntry entry, boolean noTableOid, SnmpAdapter adapter) {
        Object ref = adapter.getAttribute(instanceOid(moid, entry, adapter), noTableOid, null);
        if (ref == null || "0".equals(ref.toString())) {
            return MOID.NULL;
        }
        String ctx = entry.getContext();
        if (ctx == null || ctx.length() == 0) {
            ctx = moid.getContext();
        }
        String oid = ctx + attribute + ":" + ref;
        return new MOID(((ComplexScalarTypeEntry) entry).getClassName(), oid, moid.getResourceId());
    }

    public void set(MOID moid, String attribute, MappingEntry entry, SnmpAdapter adapter, Object value,
                    boolean noTableOid) throws AttributeOperationException {
        Object ref = value;
        if (value instanceof MOID) {
            MOID target = (MOID) value;
            ref = target.isNull() ? Integer.valueOf(0) : Integer.valueOf(indexOf(target));
        }
        adapter.setAttribute(instanceOid(moid, entry, adapter), ref, null, noTableOid);
    }

    private String instanceOid(MOID moid, MappingEntry entry, SnmpAdapter adapter) {
        String index = indexOf(moid);
        IndexMapper[] mappers = ((ComplexScalarTypeEntry) entry).getMappers();
        if (mappers != null) {
            index = IndexBuilder.buildIndex(index, mappers, adapter);
        }
        return (index.length() == 0) ? entry.getSnmpOid() + ".0" : entry.getSnmpOid() + "." + index;
    }

    private static String indexOf(MOID moid) {
        String id = moid.getObjectId().getId();
        int idx = id.lastIndexOf(':');
        return (idx == -1) ? "" : id.substring(idx + 1);
    }
}
