/*
 * Maps an SNMP Integer32 to a TimeElapsed24Hours holding the same int, and sends getTime back as
 * an Integer32; a value of another type fails its cast with ClassCastException.
 */
package no.dravivio.il.cyberons.cybvc;

import com.normevan.snmp.Integer32;
import com.normevan.snmp.Variable;

import no.dravivio.il.snmp.ValueConverter;
import no.dravivio.im.common.TimeElapsed24Hours;

public class TimeElapsed24HoursValueConverter implements ValueConverter {

  public Object convertToJava(String eqId, Object value)
  {
    int intval = ((Integer32)value).getValue();
    return new TimeElapsed24Hours(intval);
  }

  public Object convertToSNMP(String eqId, Object value, String type, String constructedType)
  {
    int sec = ((TimeElapsed24Hours)value).getTime();
    return new Integer32(sec);
  }
}
