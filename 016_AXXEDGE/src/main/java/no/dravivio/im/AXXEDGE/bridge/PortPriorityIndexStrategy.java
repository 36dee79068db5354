/*
 * Builds mapping entries that carry an extra port-priority OID, and picks which OID to index with
 * when an attribute is resolved. createEntry lets the base strategy parse the common fields, then
 * reads "valuePP" from the "snmpOID" field table and wraps the result in a PortPriorityIndexEntry.
 * getOID checks whether the object id starts with the port-priority table name. If it does, getOID
 * rebuilds a plain entry around the extra OID and delegates; if not, it passes the entry unchanged
 * to the base strategy. Entries for such objects must come from createEntry here, or the cast in
 * getOID fails.
 */
package no.dravivio.im.AXXEDGE.bridge;

import java.util.Hashtable;
import java.util.Map;

import no.dravivio.il.snmp.MappingEntry;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.strategy.IndexEntry;
import no.dravivio.il.snmp.strategy.IndexStrategy;
import no.dravivio.mgt.MOID;

import org.apache.log4j.Category;

public class PortPriorityIndexStrategy extends IndexStrategy
{

    static Category cat = Category.getInstance("im.AXXEDGE.bridge.PortPriorityIndexStrategy");


    /**
     * @see no.dravivio.il.snmp.strategy.IndexStrategy#getOID(no.dravivio.mgt.MOID, java.lang.String, no.dravivio.il.snmp.MappingEntry, boolean, no.dravivio.il.snmp.SnmpAdapter)
     */
    @Override
    public String getOID(MOID mbean, String attribute, MappingEntry entry, boolean supressError, SnmpAdapter adapter)
    {
        String oid = mbean.getObjectId().getId();
        // An id that begins with rldot1dPortProtPriorityEntry takes this branch, so the priority
        // table's OID is used in place of the plain one.
        if(oid.startsWith(PortPriorityComplexTableStrategy.ppTableOid))
        {
            // use the super class to generate the oid since oid is related to priority table (not simple index)
            PortPriorityIndexEntry ppEntry = (PortPriorityIndexEntry) entry;
            // The new entry keeps the attribute and mappers but swaps in the extra OID, so the
            // base class resolves against the priority table.
            IndexEntry newEntry = new IndexEntry(ppEntry.getAttribute(), ppEntry.getSnmpOidPP(), ppEntry.getMappers(), this);
            return super.getOID(mbean, attribute, newEntry, supressError, adapter);
        }
        return super.getOID(mbean, attribute, entry, supressError, adapter);
    }

    /**
     * @see no.dravivio.il.snmp.strategy.IndexStrategy#createEntry(java.lang.String, java.lang.String, java.util.Map)
     * 
     */
    @Override
    public MappingEntry createEntry(String mbean, String attribute, Map fields)
    {
        final String fieldSnmpOID = "snmpOID";
        final String fieldSnmpOIDPP = "valuePP";

        IndexEntry entry;
        // A null base entry means the shared fields did not parse, so no port-priority entry is
        // built.
        entry = (IndexEntry) super.createEntry(mbean, attribute, fields);
        if(entry == null)
            return null;

        // Extra fields for PortPriority...
        Hashtable values = (Hashtable) fields.get(fieldSnmpOID);
        // Both missing-field cases log and return null, so this attribute ends up with no entry.
        if(values == null)
        {
            cat.error("PortPriorityIndexStrategy: " + fieldSnmpOID + " not defined for " + mbean + "." + attribute);
            return null;
        }

        String snmpOIDPP = (String) values.get(fieldSnmpOIDPP);
        if(snmpOIDPP == null)
        {
            cat.error("IndexStrategy: " + fieldSnmpOID + " missing " + fieldSnmpOIDPP + " for " + mbean + "." + attribute);
            return null;
        }
        PortPriorityIndexEntry newEntry = new PortPriorityIndexEntry(entry, snmpOIDPP);

        return newEntry;
    }

}
