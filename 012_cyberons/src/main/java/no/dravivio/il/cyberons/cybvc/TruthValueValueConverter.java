package no.dravivio.il.cyberons.cybvc;

import com.normevan.snmp.Integer32;

import no.dravivio.il.snmp.ValueConverter;

/**
 * A TruthValue (true 1, false 2) as a Boolean.
 */
public class TruthValueValueConverter implements ValueConverter {

  /**
   * @return true for 1, false for another number, null for a value of another type
   */
  public Object convertToJava(String eqId, Object value)
  {
    if (value instanceof Integer32) {
      return Boolean.valueOf(((Integer32) value).getValue() == 1);
    }
    return null;
  }

  /**
   * Accepts a Boolean or its text.
   */
  public Object convertToSNMP(String eqId, Object value, String type, String constructedType)
  {
    return new Integer32(Boolean.parseBoolean(value.toString()) ? 1 : 2);
  }
}
