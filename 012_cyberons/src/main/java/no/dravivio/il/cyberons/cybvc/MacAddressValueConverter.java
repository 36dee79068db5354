/*
 * Moves bytes between an SNMP octet string and a MacAddress: the raw octets are wrapped when
 * reading, and byteValue is sent as a new octet string when writing.
 */
package no.dravivio.il.cyberons.cybvc;

import com.normevan.snmp.OctetString;

import no.dravivio.il.snmp.ValueConverter;
import no.dravivio.im.common.MacAddress;

public class MacAddressValueConverter implements ValueConverter {

  public Object convertToJava(String eqId, Object value)
  {
    byte[] bytes = ((OctetString)value).getValue();
    return new MacAddress(bytes);
  }

  public Object convertToSNMP(String eqId, Object value, String type, String constructedType)
  {
    MacAddress mac = (MacAddress)value;
    return new OctetString(mac.byteValue());
  }
}
