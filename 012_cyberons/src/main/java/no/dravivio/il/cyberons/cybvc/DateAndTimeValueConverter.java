package no.dravivio.il.cyberons.cybvc;

import com.normevan.snmp.OctetString;

import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import no.dravivio.il.snmp.ValueConverter;

/**
 * A DateAndTime (SNMPv2-TC) as a Date. The octets are year (2, high first), month, day, hour,
 * minutes, seconds, deci-seconds, and in the 11 octet form the direction ('+' or '-'), hours
 * and minutes from UTC; the 8 octet form is local time.
 */
public class DateAndTimeValueConverter implements ValueConverter {

  /**
   * @return the Date, or null when the value is not 8 or 11 octets long
   */
  public Object convertToJava(String eqId, Object value)
  {
    OctetString os = (OctetString) value;
    if (os.length() != 8 && os.length() != 11) {
      return null;
    }
    TimeZone zone = TimeZone.getDefault();
    if (os.length() == 11) {
      int offset = ((0xff & os.getAt(9)) * 60 + (0xff & os.getAt(10))) * 60000;
      zone = new SimpleTimeZone(os.getAt(8) == '-' ? -offset : offset, "DateAndTime");
    }
    Calendar cal = Calendar.getInstance(zone);
    cal.clear();
    cal.set((0xff & os.getAt(0)) * 256 + (0xff & os.getAt(1)), (0xff & os.getAt(2)) - 1, 0xff & os.getAt(3),
            0xff & os.getAt(4), 0xff & os.getAt(5), 0xff & os.getAt(6));
    cal.set(Calendar.MILLISECOND, (0xff & os.getAt(7)) * 100);
    return cal.getTime();
  }

  /**
   * Writes the 11 octet form, in local time with its offset from UTC.
   */
  public Object convertToSNMP(String eqId, Object value, String type, String constructedType)
  {
    Calendar cal = Calendar.getInstance();
    cal.setTime((Date) value);
    int offset = (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / 60000;
    int year = cal.get(Calendar.YEAR);
    OctetString os = new OctetString();
    os.append((byte) (year >> 8));
    os.append((byte) year);
    os.append((byte) (cal.get(Calendar.MONTH) + 1));
    os.append((byte) cal.get(Calendar.DAY_OF_MONTH));
    os.append((byte) cal.get(Calendar.HOUR_OF_DAY));
    os.append((byte) cal.get(Calendar.MINUTE));
    os.append((byte) cal.get(Calendar.SECOND));
    os.append((byte) (cal.get(Calendar.MILLISECOND) / 100));
    os.append((byte) (offset < 0 ? '-' : '+'));
    os.append((byte) (Math.abs(offset) / 60));
    os.append((byte) (Math.abs(offset) % 60));
    return os;
  }
}
