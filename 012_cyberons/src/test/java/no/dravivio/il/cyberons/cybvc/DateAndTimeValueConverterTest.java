package no.dravivio.il.cyberons.cybvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.normevan.snmp.OctetString;

import java.util.Date;

import org.junit.Test;

/**
 * DateAndTime octets (SNMPv2-TC) to Date and back.
 */
public class DateAndTimeValueConverterTest {

    private final DateAndTimeValueConverter converter = new DateAndTimeValueConverter();

    @Test
    public void readsTheOffsetFromUtc() {
        // 2009-03-15 08:15:30.5 at UTC+2 is 06:15:30.5 UTC
        byte[] octets = {0x07, (byte) 0xd9, 3, 15, 8, 15, 30, 5, '+', 2, 0};
        Date date = (Date) converter.convertToJava("TEST", new OctetString(octets));
        assertEquals(1237097730500L, date.getTime());
        assertNull(converter.convertToJava("TEST", new OctetString(new byte[] {1, 2, 3})));
    }

    @Test
    public void writesWhatItReads() {
        Date date = new Date(1237097730500L);
        OctetString os = (OctetString) converter.convertToSNMP("TEST", date, null, null);
        assertEquals(11, os.length());
        assertEquals(date, converter.convertToJava("TEST", os));
    }
}
