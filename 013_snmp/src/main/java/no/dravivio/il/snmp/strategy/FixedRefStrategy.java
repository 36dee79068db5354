package no.dravivio.il.snmp.strategy;

import java.util.Hashtable;
import java.util.Map;

import no.dravivio.common.Logger;
import no.dravivio.il.snmp.MappingEntry;
import no.dravivio.il.snmp.MappingStrategy;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.mgt.AttributeOperationException;
import no.dravivio.mgt.MOID;

/**
 * Maps an attribute to a fixed MBean of the same resource that the equipment loader makes (no NE
 * object holds its index): the value is the MOID of the configured &lt;className&gt; with the
 * object id &lt;oidName&gt;; nothing is read from the NE and the attribute cannot be set.
 * <pre>
 * &lt;attribute name="SwDownload" strategy="fixedRef"&gt;
 *   &lt;className value="no.dravivio.im.AXXEDGE.device.SWDownload"/&gt;
 *   &lt;oidName value="swDownload"/&gt;
 * &lt;/attribute&gt;
 * </pre>
 */
public class FixedRefStrategy extends AbstractMappingStrategy {

    private static Logger log = Logger.getLogger();

    public MappingEntry createEntry(String mbean, String attribute, Map fields) {
        String className = value(fields, "className");
        String oidName = value(fields, "oidName");
        if (className == null || oidName == null) {
            log.error("FixedRefStrategy: className and oidName needed for " + mbean + "." + attribute);
            return null;
        }
        return new Entry(mbean, attribute, className, oidName, this);
    }

    private static String value(Map fields, String tag) {
        Hashtable values = (Hashtable) fields.get(tag);
        return (values == null) ? null : (String) values.get("value");
    }

    /**
     * @return null: the value comes from get
     */
    public String getOID(MOID bean, String attribute, MappingEntry entry, boolean noTableOid, SnmpAdapter adapter) {
        return null;
    }

    public Object get(MOID moid, String attribute, MappingEntry entry, boolean noTableOid, SnmpAdapter adapter) {
        Entry e = (Entry) entry;
        return new MOID(e.className, e.oidName, moid.getResourceId());
    }

    public void set(MOID moid, String attribute, MappingEntry entry, SnmpAdapter adapter, Object value,
                    boolean noTableOid) throws AttributeOperationException {
        throw new AttributeOperationException(moid, attribute, "A fixed reference cannot be set");
    }

    /**
     * The class and object id of the MBean referred to.
     */
    static class Entry extends MappingEntry {

        final String className;
        final String oidName;

        Entry(String mbean, String attribute, String className, String oidName, MappingStrategy strategy) {
            super(mbean, attribute, strategy);
            this.className = className;
            this.oidName = oidName;
        }
    }
}
