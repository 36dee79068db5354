package no.dravivio.il.snmp;

import java.util.Iterator;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.Logger;
import no.dravivio.il.snmp.strategy.IndexEntry;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.query.DefaultLoader;
import no.dravivio.mgt.query.QueryPath;
import no.dravivio.mgt.query.QueryPathElement;

/**
 * The default loader of an SNMP resource: answers like DefaultLoader from the MBeans the resource
 * holds, and for a query of one class whose SNMP mapping is a table (it has index entries) also
 * from the NE: the rows the NE has become MBeans of the resource the first time they are asked for.
 * <ul>
 * <li>A query of one MBean (class and object id) not held yet: created when the NE has it
 * (SnmpResource.exists).</li>
 * <li>A query of all MBeans of a table class: the rows read from the NE ("Id" of each row) that
 * are not held yet are created.</li>
 * </ul>
 */
public class SnmpDefaultLoader extends DefaultLoader {

    private static final Logger log = Logger.getLogger();

    private final SnmpResource snmpResource;

    public SnmpDefaultLoader(SnmpResource resource) {
        super(resource);
        this.snmpResource = resource;
    }

    public MOIDList queryMBeans(QueryPath query) {
        MOIDList result = super.queryMBeans(query);
        QueryPathElement[] e = query.getQueryPathElements();
        if (e == null || e.length != 1) {
            return result;
        }
        MOID m = e[0].getElementMOID();
        if (m == null || m.getClassname() == null || !isTableClass(m)) {
            return result;
        }
        try {
            if (m.getObjectId() != null && m.getObjectId().getId() != null) {
                MOID wanted = new MOID(m.getClassname(), m.getObjectId().getId(), snmpResource.getRID());
                if (result.isEmpty() && snmpResource.exists(wanted)) {
                    result.add(create(wanted));
                }
            } else {
                addRowsOfNe(m, result);
            }
        } catch (RuntimeException ex) {
            log.warn("Could not read " + m + " from the NE of " + snmpResource.getRID(), ex);
        }
        return result;
    }

    /**
     * True if the SNMP mapping of the class (in the MOID's context) has index entries, i.e. the
     * MBeans of the class are rows of an NE table.
     */
    protected boolean isTableClass(MOID m) {
        SnmpMappingTable table = snmpResource.getMappingTable();
        if (table == null) {
            return false;
        }
        String ctx = m.getContext();
        SnmpBeanMapping mapping = table.getBeanMapping((ctx == null ? "" : ctx) + m.getClassname());
        if (mapping == null) {
            return false;
        }
        for (Iterator it = mapping.getAttEntries().iterator(); it.hasNext();) {
            if (it.next() instanceof IndexEntry) {
                return true;
            }
        }
        return false;
    }

    private void addRowsOfNe(MOID m, MOIDList result) {
        String ctx = m.getContext();
        AxxIterator it = snmpResource.getIterator(m.getClassname(), ctx == null || ctx.length() == 0 ? null : ctx, null,
                new String[] {"Id"});
        if (it == null) {
            return;
        }
        try {
            while (it.hasNext()) {
                Object[] rows = it.next_n(Math.max(1, it.getPreferredBatchSize()));
                if (rows == null || rows.length == 0) {
                    break;
                }
                for (int i = 0; i < rows.length; i++) {
                    Object id = rows[i] instanceof AttributeList ? ((AttributeList) rows[i]).getValue("Id") : null;
                    if (id instanceof MOID && !result.contains(id)) {
                        result.add(create((MOID) id));
                    }
                }
            }
        } finally {
            it.close();
        }
    }

    private MOID create(MOID moid) {
        if (existsInDB(moid)) {
            return moid;
        }
        try {
            return createInDB(moid);
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("could not create " + moid, e);
            }
            return moid;
        }
    }
}
