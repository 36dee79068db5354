/*
 * Reads each octet as one char of a PortListPatternE, and writes back only the first char, as one
 * byte.
 */
package no.dravivio.il.cyberons.cybvc;

import com.normevan.snmp.OctetString;
import com.normevan.snmp.Variable;

import no.dravivio.il.snmp.ValueConverter;
import no.dravivio.im.common.PortListPattern;
import no.dravivio.im.common.PortListPatternE;

public class AXX155E_PortListPattern_ValueConverter implements ValueConverter
{

  public Object convertToJava(String eqId, Object value)
  {
    byte[] b = ((OctetString)value).getValue();
    char[] c = new char[b.length];
    for (int i = 0; i<b.length; i++)
      c[i] = (char)b[i];
    return new PortListPatternE(c);
  }

  public Object convertToSNMP(String eqId, Object value, String type, String constructedType)
  {
    Variable var;
    PortListPattern plp = (PortListPattern)value;
    char val = plp.getValue()[0];
    // Zero sends an empty octet string; other chars keep only their low 8 bits.
    if (val == 0)
    {
      var = new OctetString();
    }
    else
    {
      var = new OctetString(new byte[]{(byte)val});
    }

    return var;
  }

}
