/*
 * Maps an SNMP scalar that holds a bandwidth-profile index to a MOID for that profile. createEntry
 * reads className and snmpOID from the mapping fields into a ComplexScalarTypeEntry. get reads the
 * integer at the entry's OID plus the MOID's index and returns null for 0. Otherwise it builds a
 * MOID from the context, the attribute name and the index, and switches to the private-profile
 * class for indices of 250 or more.
 */
package no.dravivio.im.AXXEDGE.es;

import java.util.Hashtable;
import java.util.Map;

import no.dravivio.common.Logger;
import no.dravivio.il.snmp.MappingEntry;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.strategy.ComplexScalarTypeEntry;
import no.dravivio.il.snmp.strategy.ComplexScalarTypeStrategy;
import no.dravivio.il.snmp.strategy.idx.IndexMapper;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDUtil;

public class BWPDetailsStrategy extends ComplexScalarTypeStrategy {
    private static Logger log = Logger.getLogger();

    public BWPDetailsStrategy() {
    }

    public MappingEntry createEntry(String mbean, String attribute, Map fields) {
        String snmpOID = null;
        String className = null;
        IndexMapper[] mappers = null;
        MappingEntry entry = null;
        Hashtable values = null;

        // An absent field leaves its value null without an error; only a field that is present but
        // has no "value" aborts with null.
        values = (Hashtable) fields.get("className");
        if (values != null) {
            className = (String) values.get("value");

            if (className == null) {
                // Class name is required
                log.error("BWPDetailsStrategy: className missing value for "
                        + mbean + "." + attribute);
                return null;
            }
        }

        values = (Hashtable) fields.get("snmpOID");
        if (values != null) {
            snmpOID = (String) values.get("value");

            if (snmpOID == null) {
                // SNMP OID is required
                log.error("BWPDetailsStrategy: snmpOID missing value for "
                        + mbean + "." + attribute);
                return null;
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("ComplexScalarTypeStrategy: create entry " + mbean + " "
                    + attribute + " " + snmpOID + " " + className);
        }
        // mappers stays null, because get resolves the index itself from the MOID.
        entry = new ComplexScalarTypeEntry(mbean, attribute, snmpOID,
                className, mappers, this);
        return entry;
    }


    public Object get(MOID moid, String attribute,
            MappingEntry entry, boolean supressError, SnmpAdapter adapter) {

        if (entry instanceof ComplexScalarTypeEntry) {

            ComplexScalarTypeEntry cstEntry = (ComplexScalarTypeEntry) entry;

            String idx = "." + MOIDUtil.getIndexPart(moid);
            Integer bwpIdx = (Integer) adapter.getAttribute(entry.getSnmpOid() + idx, null);
            // 0 means no profile is assigned, so no reference is returned.
            if (bwpIdx.intValue() == 0) {
                return null;
            }
            String newOid = createOid(attribute, moid, entry, bwpIdx);

            String className = cstEntry.getClassName();
            // e.g. index 250 uses the private-profile class, while 249 keeps the configured class.
            if (bwpIdx.intValue() >= 250) {
                className = "no.dravivio.im.AXXEDGE.es.PrivateBandwidthProfile";
            }

            MOID newMoid = new MOID(className, newOid, moid.getResourceId());
            return newMoid;
        } else {

            return null;
        }
    }

    /**
     * Both branches append the attribute, ":" and the index, and differ only in the prefix. The
     * entry context wins. The MOID context is used only when it is non-empty and the entry has
     * none. e.g. no contexts, attribute "Bwp" and index 5 give "Bwp:5".
     */
    private String createOid(String attribute, MOID moid, MappingEntry entry, Integer bwpIdx) {
        StringBuffer newOid = new StringBuffer();
        if (moid.getContext().length() == 0) {
                if (entry.getContext() != null) {
                    newOid.append(entry.getContext());
            }
            newOid.append(attribute);
            newOid.append(":");
            newOid.append(bwpIdx);
        } else {
            if (entry.getContext() != null) {
                newOid.append(entry.getContext());
            } else {
                newOid.append(moid.getContext());
            }
            newOid.append(attribute);
            newOid.append(":");
            newOid.append(bwpIdx);
        }
        return newOid.toString();
    }

}
