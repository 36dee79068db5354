/*
 * Provides an attribute whose value is produced by an alarm loader created per read from the class
 * name in the mapping entry; writes only log a warning.
 */
package no.dravivio.il.snmp.strategy;

import java.util.Hashtable;
import java.util.Map;

import no.dravivio.common.AxxIterator;
import no.dravivio.il.snmp.AlarmStatusLoader;
import no.dravivio.il.snmp.AlarmStatusLoaderFactory;
import no.dravivio.il.snmp.MappingEntry;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.mgt.AttributeOperationException;
import no.dravivio.mgt.MOID;

import org.apache.log4j.Category;

/**
 * Implements an attribute mapping whose value is an iterator over the
 * current alarms of the resource, loaded by the configured alarm loader.
 * Setting the attribute is not supported.
 */ 
public class CurrentAlarmsStrategy extends AbstractMappingStrategy {
  static Category cat = Category.getInstance("mgt.snmp.MappingStrategy");

  public CurrentAlarmsStrategy() {
  }

  /**
   * Returns the MBean's object id as text; get does not use it.
   */
  public String getOID(MOID mbean, String attribute, MappingEntry entry, boolean supressError, SnmpAdapter adapter) {
    return mbean.getObjectId().toString();
  }

  /**
   * The "alarmloader" tag with a "value" attribute is required; without it the error is logged and
   * null is returned.
   */
  public MappingEntry createEntry(String mbean, String attribute, Map fields) {
    String alarmLoader = null;
    MappingEntry entry = null;
    Hashtable values = null;

    values = (Hashtable) fields.get("alarmloader");
    if (values != null)
      alarmLoader = (String) values.get("value");

    if (alarmLoader == null) {
      cat.error("CurrentAlarmsStrategy: alarmLoader missing value for " + mbean + "." + attribute);
      return null;
    }

    if (cat.isDebugEnabled())
      cat.debug("CurrentAlarmsStrategy: create entry " + mbean + " " + attribute + " " + alarmLoader);

    entry = new CurrentAlarmsEntry(mbean, attribute, alarmLoader, this);

    return entry;
  }

  /**
   * A new loader is created on every read from the configured class name, the adapter and the
   * resource id, and its current alarms are returned.
   */
  public Object get(MOID moid, String attribute, MappingEntry entry, boolean supressError, SnmpAdapter adapter) {
    CurrentAlarmsEntry alarmsEntry = (CurrentAlarmsEntry) entry;
    AlarmStatusLoader loader =
      AlarmStatusLoaderFactory.createLoader(alarmsEntry.getAlarmLoaderClassName(), adapter, moid.getResourceId());
    return loader.getCurrentAlarms();
  }

  /**
   * Only logs a warning and returns without throwing, so callers see no failure.
   */
  public void set(MOID moid, String attribute, MappingEntry entry, SnmpAdapter adapter, Object value, boolean supressError)
    throws AttributeOperationException {
    cat.warn("CurrentAlarmsStrategy.set not supported");
  }
}
