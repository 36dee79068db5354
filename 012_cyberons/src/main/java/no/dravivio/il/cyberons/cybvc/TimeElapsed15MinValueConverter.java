/*
 * Maps an SNMP Integer32 to a TimeElapsed15Min holding the same int, and sends getTime back as an
 * Integer32; a value of another type fails its cast with ClassCastException.
 */
package no.dravivio.il.cyberons.cybvc;

import com.normevan.snmp.Integer32;
import com.normevan.snmp.Variable;

import no.dravivio.il.snmp.ValueConverter;
import no.dravivio.im.common.TimeElapsed15Min;

public class TimeElapsed15MinValueConverter implements ValueConverter {

  public Object convertToJava(String eqId, Object value)
  {
    int intval = ((Integer32)value).getValue();
    return new TimeElapsed15Min(intval);
  }

  public Object convertToSNMP(String eqId, Object value, String type, String constructedType)
  {
    int sec = ((TimeElapsed15Min)value).getTime();
    return new Integer32(sec);
  }
}
