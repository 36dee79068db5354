package no.dravivio.il.snmp.strategy;

import java.util.HashMap;
import java.util.Map;

import no.dravivio.common.Logger;
import no.dravivio.il.snmp.OperationMappingEntry;
import no.dravivio.il.snmp.OperationMappingStrategy;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.SnmpBeanMapping;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.OperationException;

/**
 * Destroys a table row by setting its RowStatus to destroy. Operation element:
 * &lt;operation name="DeleteRow" strategy="rowDestroy"&gt;&lt;snmpOID value="xRowStatus"
 * destroyValue="6"/&gt;&lt;/operation&gt;. invoke takes {row MOID}; the row index is the part of
 * its object id after the last ":".
 */
public class RowDestroyStrategy implements OperationMappingStrategy {

    protected static Logger log = Logger.getLogger();

    /** RowStatus destroy. */
    public static final Integer DESTROY = Integer.valueOf(6);

    public OperationMappingEntry createEntry(SnmpBeanMapping beanMapping, String operation, Map fields) {
        Map values = (Map) fields.get("snmpOID");
        String rowStatusOid = (values == null) ? null : (String) values.get("value");
        if (rowStatusOid == null) {
            log.error("RowDestroyStrategy: snmpOID missing for " + beanMapping.getBeanClassname() + "." + operation);
        }
        Object destroyValue = DESTROY;
        if (values != null && values.get("destroyValue") != null) {
            destroyValue = Integer.valueOf(((String) values.get("destroyValue")).trim());
        }
        RowDestroyEntry entry = new RowDestroyEntry(this, rowStatusOid, destroyValue);
        entry.setOperationName(operation);
        return entry;
    }

    /**
     * @return null; a failed destroy throws OperationException
     */
    public Object invoke(Object[] params, SnmpAdapter adapter, OperationMappingEntry opEntry) {
        RowDestroyEntry entry = (RowDestroyEntry) opEntry;
        MOID rowMoid = (MOID) params[0];
        String index = rowMoid.getObjectId().getId();
        index = index.substring(index.lastIndexOf(':') + 1);

        HashMap varbinds = new HashMap();
        varbinds.put(entry.getRowStatusOid() + "." + index, entry.getRowStatusDestroyValue());
        includeAdditionalValues(params, adapter, opEntry, varbinds);

        if (log.isDebugEnabled()) {
            log.debug("values to adapter: " + varbinds);
        }
        Map result = adapter.setAttributes(varbinds, this);
        if (result == null) {
            throw new OperationException("Row deletion failed: " + rowMoid);
        }
        return null;
    }

    /**
     * Lets subclasses add values to the destroy request. Adds none by default.
     */
    protected void includeAdditionalValues(Object[] params, SnmpAdapter adapter, OperationMappingEntry opEntry,
                                           HashMap vbs) {
    }
}
