package no.dravivio.common.util;

/**
 * A length of time in milliseconds, shown as days, hours, minutes and seconds.
 */
public class Duration extends Number implements Comparable {

    private static final long serialVersionUID = -3466815023349721466L;

    private final long millis;

    /**
     * @param millis the length in milliseconds
     */
    public Duration(long millis) {
        this.millis = millis;
    }

    /**
     * Writes a length of time, largest unit first and leaving out leading zero units, e.g.
     * "2d 3h 0m 5.000s", "1m 1.500s" or "0.250s". A negative length gets a leading '-'.
     *
     * @param millis the length in milliseconds
     * @return the text
     */
    public static String asString(long millis) {
        StringBuffer sb = new StringBuffer();
        if (millis < 0) {
            sb.append('-');
            millis = -millis;
        }
        long days = millis / 86400000L;
        long hours = millis / 3600000L % 24;
        long minutes = millis / 60000L % 60;
        long seconds = millis / 1000L % 60;
        long ms = millis % 1000;
        if (days > 0) {
            sb.append(days).append("d ");
        }
        if (days > 0 || hours > 0) {
            sb.append(hours).append("h ");
        }
        if (days > 0 || hours > 0 || minutes > 0) {
            sb.append(minutes).append("m ");
        }
        sb.append(seconds).append('.');
        if (ms < 100) {
            sb.append('0');
        }
        if (ms < 10) {
            sb.append('0');
        }
        sb.append(ms).append('s');
        return sb.toString();
    }

    public long longValue() {
        return millis;
    }

    public int intValue() {
        return (int) millis;
    }

    public float floatValue() {
        return millis;
    }

    public double doubleValue() {
        return millis;
    }

    public int compareTo(Object o) {
        long other = ((Duration) o).millis;
        return millis < other ? -1 : (millis == other ? 0 : 1);
    }

    public boolean equals(Object o) {
        return o instanceof Duration && ((Duration) o).millis == millis;
    }

    public int hashCode() {
        return (int) (millis ^ (millis >>> 32));
    }

    public String toString() {
        return asString(millis);
    }
}
