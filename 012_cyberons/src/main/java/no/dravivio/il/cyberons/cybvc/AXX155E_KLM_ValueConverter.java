/*
 * Maps between SNMP octet strings and CBKLM objects: a 3-byte string becomes a 5-byte CBKLM with
 * 1, 1 in front, and on the way back bytes 2 to 4 are sent, or an empty string when the last three
 * bytes are all zero.
 */
package no.dravivio.il.cyberons.cybvc;

import com.normevan.snmp.OctetString;
import com.normevan.snmp.Variable;

import no.dravivio.il.snmp.ValueConverter;
import no.dravivio.im.common.CBKLM;

public class AXX155E_KLM_ValueConverter implements ValueConverter {

  /**
   * Returned for every octet string whose length is not 3; non-OctetString input gives null
   * instead.
   */
  private final CBKLM zero = new CBKLM("0.0.0.0.0");

  public Object convertToJava(String eqId, Object value)
  {
    byte[] bytes;
    byte[] cbklm;

    try
    {
      bytes = ((OctetString)value).getValue();
      if (bytes.length == 3)
      {
        // Example: {5, 6, 7} becomes {1, 1, 5, 6, 7}.
        cbklm = new byte[] {1, 1, bytes[0], bytes[1], bytes[2]};
        return new CBKLM(cbklm);
      }
      else
        return zero;
    }
    catch (ClassCastException cce)
    {
      return null;
    }
  }

  public Object convertToSNMP(String eqId, Object value, String type, String constructedType)
  {
    Variable var;
    byte[] bytes;
    byte[] klm;
    int length;

    bytes = ((CBKLM)value).byteValue();

    length = bytes.length;
    if (length >= 3)
    {
      --length;
      if (bytes[length] == 0)
      {
        --length;
        if (bytes[length] == 0)
        {
          --length;
          if (bytes[length] == 0)
          {
            klm = new byte[]{};
            var = new OctetString(klm);
            return var;
          }
        }
      }
    }

    klm = new byte[3];

    System.arraycopy(bytes, 2, klm, 0, klm.length);

    var = new OctetString(klm);
    return var;
  }
}
