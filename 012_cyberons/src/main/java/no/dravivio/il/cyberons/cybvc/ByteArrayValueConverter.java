/*
 * Wraps octet string bytes in a ByteArray, and sends either a raw byte[] or a ByteArray back as an
 * octet string.
 */
package no.dravivio.il.cyberons.cybvc;

import com.normevan.snmp.OctetString;
import com.normevan.snmp.Variable;

import no.dravivio.il.snmp.ValueConverter;
import no.dravivio.im.common.ByteArray;

public class ByteArrayValueConverter implements ValueConverter {

  public Object convertToJava(String eqId, Object value)
  {
    byte[] bytes = ((OctetString)value).getValue();
    return new ByteArray(bytes);
  }

  public Object convertToSNMP(String eqId, Object value, String type, String constructedType)
  {
    Variable var = null;
    // A raw byte[] is accepted as well; any other type fails the ByteArray cast with
    // ClassCastException.
    if (value instanceof byte[])
    {
      var =new OctetString((byte[])value);
    }
    else
    {
      ByteArray byteArray = (ByteArray)value;

      var =new OctetString(byteArray.byteValue());
    }

    return var;
  }
}
