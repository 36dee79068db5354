package no.dravivio.il.cyberons.cybvc;

import com.normevan.snmp.IpAddress;
import com.normevan.snmp.OctetString;

import no.dravivio.il.snmp.ValueConverter;
import no.dravivio.im.common.IPAddress;

/**
 * An IpAddress (or a 4 octet OCTET STRING) as an IPAddress, and back as an IpAddress.
 */
public class IPAddressValueConverter implements ValueConverter {

  /**
   * @return the IPAddress, or null when the value holds no IPv4 address
   */
  public Object convertToJava(String eqId, Object value)
  {
    if (value instanceof IpAddress) {
      return new IPAddress(value.toString());
    }
    if (value instanceof OctetString && ((OctetString) value).length() == 4) {
      OctetString os = (OctetString) value;
      return new IPAddress((0xff & os.getAt(0)) + "." + (0xff & os.getAt(1)) + "."
                           + (0xff & os.getAt(2)) + "." + (0xff & os.getAt(3)));
    }
    return null;
  }

  /**
   * Accepts an IPAddress or its dotted text.
   */
  public Object convertToSNMP(String eqId, Object value, String type, String constructedType)
  {
    return new IpAddress(value.toString());
  }
}
