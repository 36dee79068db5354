package no.dravivio.im.common.bulk;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Conversions of the text values of the bulk transfer documents.
 */
public final class ConverterUtil {

    private static final String[] FORMATS = {
        "yyyy-MM-dd HH:mm:ss.SSS",
        "yyyy-MM-dd HH:mm:ss",
        "yyyy-MM-dd,HH:mm:ss.S",
        "yyyy-MM-dd,HH:mm:ss",
        "yyyy-MM-dd'T'HH:mm:ss",
        "dd.MM.yyyy HH:mm:ss",
        "yyyy/MM/dd HH:mm:ss",
        "yyyyMMddHHmmss",
    };

    private ConverterUtil() {
    }

    /**
     * A time stamp of a document as a date. Accepted: seconds (up to 10 digits) or milliseconds
     * since 1970, "yyyyMMddHHmmss", the SNMP DateAndTime as text ("2004-8-12,13:30:15.0") or as
     * 8 or more hex bytes ("07 D4 08 0C 0D 1E 0F 00"), and the usual "yyyy-MM-dd HH:mm:ss" forms.
     *
     * @return the date, null for null, an empty text or a text in none of these forms
     */
    public static Date toDate(String text) {
        if (text == null) {
            return null;
        }
        String s = text.trim();
        if (s.length() == 0) {
            return null;
        }
        if (s.matches("\\d{14}")) {
            Date d = parse(s, "yyyyMMddHHmmss");
            if (d != null) {
                return d;
            }
        }
        if (s.matches("\\d{1,13}")) {
            long v = Long.parseLong(s);
            return new Date(s.length() <= 10 ? v * 1000L : v);
        }
        Date hex = fromDateAndTimeBytes(s);
        if (hex != null) {
            return hex;
        }
        for (int i = 0; i < FORMATS.length; i++) {
            Date d = parse(s, FORMATS[i]);
            if (d != null) {
                return d;
            }
        }
        return null;
    }

    private static Date parse(String s, String format) {
        SimpleDateFormat f = new SimpleDateFormat(format);
        f.setLenient(false);
        try {
            return f.parse(s);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * SNMP DateAndTime as hex bytes: year (2 bytes), month, day, hour, minutes, seconds,
     * deci-seconds; the time zone bytes are ignored (local time).
     */
    private static Date fromDateAndTimeBytes(String s) {
        String[] parts = s.split("[ :]");
        if (parts.length < 8) {
            return null;
        }
        int[] b = new int[8];
        for (int i = 0; i < 8; i++) {
            if (!parts[i].matches("[0-9A-Fa-f]{1,2}")) {
                return null;
            }
            b[i] = Integer.parseInt(parts[i], 16);
        }
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set((b[0] << 8) + b[1], b[2] - 1, b[3], b[4], b[5], b[6]);
        c.set(Calendar.MILLISECOND, b[7] * 100);
        return c.getTime();
    }
}
