/*
 * Provides a read-only attribute that returns the IP address of the SNMP adapter serving the
 * request.
 */
package no.dravivio.il.snmp.strategy;

import java.util.Map;

import no.dravivio.il.snmp.MappingEntry;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.mgt.AttributeOperationException;
import no.dravivio.mgt.MOID;

/**
 * Implements a mapping strategy that does return the ip-address used by the snmp 
 * adapter.
 */ 
public class CurrentIPStrategy extends AbstractMappingStrategy {

  public CurrentIPStrategy() {
  }

  /**
   * No OID is involved because the value comes from the adapter itself.
   */
  public String getOID(MOID mbean, String attribute, MappingEntry entry, boolean supressError, SnmpAdapter adapter) {
    return null;
  }

  public MappingEntry createEntry(String mbean, String attribute, Map fields) {
    // Needs no configuration fields, so a plain entry is enough.
    return new MappingEntry(mbean, attribute, this);
  }

  public Object get(MOID moid, String attribute, MappingEntry entry, boolean supressError, SnmpAdapter adapter) {
    return adapter.getIp();
  }

  /**
   * Writes are ignored.
   */
  public void set(MOID moid, String attribute, MappingEntry entry, SnmpAdapter adapter, Object value, boolean supressError)
    throws AttributeOperationException {

  }
}
