/*
 * Converts between the six-octet address-and-port form and text of the form a.b.c.d:port, in both
 * directions.
 */
package no.dravivio.il.cyberons.cybvc;

import com.normevan.snmp.IpAddress;
import com.normevan.snmp.OctetString;

import java.net.InetAddress;
import java.net.UnknownHostException;

import no.dravivio.il.snmp.ValueConverter;

/**
 * De første 4 oktettene inneholder IP-adressen og de to siste
 * oktettene portnummeret (høy oktett først).
 */
public class IPAddressPortValueConverter implements ValueConverter {

  public Object convertToJava(String eqId, Object value)
  {
    OctetString os = (OctetString)value;
    byte[] ipBytes = new byte[4];
    InetAddress addr;
    String result;

    // Only the first four octets are read; a shorter string leaves the missing address bytes zero.
    for (int i = 0; i < os.length() && i < 4; ++i)
    {
      ipBytes[i] = os.getAt(i);
    }

    try
    {
      addr = InetAddress.getByAddress(ipBytes);
      result = new String();
      // Add port info
      if (os.length() == 6)
      {
        // Masking makes the bytes unsigned: octets 0x1F, 0x90 give 31 * 256 + 144 = 8080, and both
        // branches print this sum.
        int highPortVal = (0xff & os.getAt(4)) * 256;
        int lowPortVal = 0xff & os.getAt(5);
        if (highPortVal > 0)
          result += addr.getHostAddress() + ":" + (highPortVal + lowPortVal);
        else
          result += addr.getHostAddress() + ":" + lowPortVal;
      }
      // Without exactly six octets the result is an empty string.
      return result;
    }
    catch (UnknownHostException e)
    {
      return null;
    }
  }

  public Object convertToSNMP(String eqId, Object value, String type, String constructedType)
  {
    OctetString os = new OctetString();
    String sVal = value.toString();
    String[] tokens = sVal.split("\\:");

    // Text without exactly one colon, or with an invalid address, returns an empty octet string
    // rather than null.
    if (tokens.length == 2)
    {
      IpAddress ip = new IpAddress(tokens[0]);
      // Check if valid IP
      if (ip.isValid())
      {
        try
        {
          // Relies on the address text being four dot-separated decimals; byteValue keeps the low
          // 8 bits, so 200 is stored as octet 0xC8.
          String[] ipParts = ip.toString().split("\\.");
          os.append(new Integer(ipParts[0]).byteValue());
          os.append(new Integer(ipParts[1]).byteValue());
          os.append(new Integer(ipParts[2]).byteValue());
          os.append(new Integer(ipParts[3]).byteValue());

          // A port outside 1 to 65535 or a non-numeric part yields null.
          int portVal = Integer.parseInt(tokens[1]);
          // Check if valid Port number
          if (portVal > 0 && portVal <= 65535)
          {
            int highVal = (portVal & 0xff00) >> 8;
            int lowVal = (portVal & 0x00ff);
            os.append(new Integer(highVal).byteValue());
            os.append(new Integer(lowVal).byteValue());
          }
          else
            os = null;
        }
        catch (NumberFormatException nfe)
        {
          os = null;
        }
      }
    }

    return os;
  }
}
