/*
 * Maps an attribute to an SNMP OID formed from a configured base OID plus a row index taken from
 * the MBean's object id, optionally rewritten by index mappers. createEntry reads the base OID,
 * extra OIDs, a fixed row index and an index format from configuration; get and set resolve the
 * OID through getOID and pass it to the adapter.
 */
package no.dravivio.il.snmp.strategy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;

import no.dravivio.il.snmp.MappingEntry;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.strategy.idx.IndexBuilder;
import no.dravivio.il.snmp.strategy.idx.IndexMapper;
import no.dravivio.mgt.AttributeOperationException;
import no.dravivio.mgt.MOID;

import org.apache.log4j.Category;

/**
 * Implements a mapping strategy that maps the attribute to an SNMP OID,
 * appending the row index taken from the object id of the MBean.
 * The index may be converted by configured index mappers.
 */ 
public class IndexStrategy extends AbstractMappingStrategy {

  static Category cat = Category.getInstance("mgt.snmp.MappingStrategy");

  public IndexStrategy() {
  }

  public String getOID(MOID mbean, String attribute, MappingEntry entry, boolean supressError, SnmpAdapter adapter) {
    IndexEntry iEntry = (IndexEntry) entry;

    // no object id: use the configured OID without index
    if (mbean.getObjectId() == null)
      return iEntry.getSnmpOid();

    String oid = mbean.getObjectId().toString();
    int index = oid.indexOf(':');
    if (index != -1)
      oid = oid.substring(index + 1);

    // Mappers built from the oidFormat tag rewrite the index text, possibly using the adapter,
    // before it is appended.
    if (iEntry.getMappers() != null) {
      // convert oid
      oid = IndexBuilder.buildIndex(oid, iEntry.getMappers(), adapter);
    }

    String snmpOid = iEntry.getSnmpOid() + "." + oid;
    if (cat.isDebugEnabled())
      cat.debug("IndexStrategy::getOID(" + mbean + " " + attribute + " " + "snmpOID=" + snmpOid);

    return snmpOid;
  }

  public MappingEntry createEntry(String mbean, String attribute, Map fields) {
    String snmpOID = null;
    IndexMapper[] mappers = null;
    IndexEntry entry = null;
    
    Hashtable values = (Hashtable) fields.get("snmpOID");
    if (values == null) {
      cat.error("IndexStrategy: snmpOID not defined for " + mbean + "." + attribute);
      return null;
    }

    snmpOID = (String) values.get("value");

    
    // Extra OIDs come from consecutive keys value1, value2 and so on; reading stops at the first
    // missing number, so with value1, value2 and value4 only the first two are kept.
    int c = 1;
    Collection additionalOids = new ArrayList();
    String addOid = null;
    while ((addOid = ((String) values.get("value" + c))) != null) {
      additionalOids.add(addOid);
      c++;
    }
    
    // A missing base OID is only logged; the entry is still created.
    if (snmpOID == null) {
      cat.error("IndexStrategy: snmpOID missing value for " + mbean + "." + attribute);
    }
    
    String index = (String) values.get("index");

    if (cat.isDebugEnabled())
      cat.debug("IndexStrategy: create entry " + mbean + " " + attribute + " " + snmpOID);

    values = (Hashtable) fields.get("oidFormat");
    if (values != null) {
      String format = (String) values.get("value");
      String offsetsStr = (String) values.get("offsets");
      mappers = IndexBuilder.getMappers(format, offsetsStr);
      if (mappers == null) {
        cat.error("ComplexScalarTypeStrategy: unable to create mappers: '" + format + "'");
      }
    }

    entry = new IndexEntry(attribute, snmpOID, mappers, this);
    
    // A non-numeric index is logged as a warning and the row index is left unset.
    if(index != null) {
      try {
        entry.setRowIndex(Integer.valueOf(index));
      } catch (NumberFormatException nfe) {
        cat.warn("Failed parsing number '" + index + "' in " + mbean, nfe);        
      }
    }
    
    if (!additionalOids.isEmpty()) {
      String[] tmp =
        (String[]) additionalOids.toArray(new String[additionalOids.size()]);
      entry.setAdditionalOids(tmp);
    }
    return entry;
  }

  /**
   * Returns the adapter's value for the resolved OID, or logs and returns null when no OID is
   * obtained.
   */
  public Object get(MOID moid, String attribute, MappingEntry entry, boolean supressError, SnmpAdapter adapter) {
    String snmpOid = getOID(moid, attribute, entry, supressError, adapter);
    if (snmpOid != null)
      return adapter.getAttribute(snmpOid, supressError, null);
    else
      cat.error("Attribute " + attribute + " has no snmp mapping! moid = " + moid);

    return null;
  }

  public void set(MOID moid, String attribute, MappingEntry entry, SnmpAdapter adapter, Object value, boolean supressError)
    throws AttributeOperationException {

    // OID resolution runs without error suppression, while supressError is passed on to the
    // adapter write.
    String snmpOid = getOID(moid, attribute, entry, false, adapter);

    adapter.setAttribute(snmpOid, value, null, supressError);
  }

}
