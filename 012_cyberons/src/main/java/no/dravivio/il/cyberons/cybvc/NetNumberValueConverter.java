/*
 * Moves bytes between an SNMP octet string and a NetNumber: the raw octets are wrapped when
 * reading, byteValue is sent when writing, and other input types fail their cast.
 */
package no.dravivio.il.cyberons.cybvc;

import com.normevan.snmp.OctetString;
import com.normevan.snmp.Variable;

import no.dravivio.il.snmp.ValueConverter;
import no.dravivio.im.common.NetNumber;

public class NetNumberValueConverter implements ValueConverter {

  public Object convertToJava(String eqId, Object value)
  {
    byte[] bytes = ((OctetString)value).getValue();
    return new NetNumber(bytes);
  }

  public Object convertToSNMP(String eqId, Object value, String type, String constructedType)
  {
    NetNumber netnum = (NetNumber)value;
    return new OctetString(netnum.byteValue());
  }
}
