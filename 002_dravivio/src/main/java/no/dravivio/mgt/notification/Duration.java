package no.dravivio.mgt.notification;

import java.io.Serializable;

/**
 * A length of time in milliseconds, e.g. how long an alarm lasted. The text form is
 * "1h 23m 45s".
 */
public class Duration implements Serializable, Comparable<Duration> {

    private static final long serialVersionUID = 1L;

    private final long millis;

    public Duration(long millis) {
        this.millis = millis;
    }

    public long longValue() {
        return millis;
    }

    public int intValue() {
        return (int) millis;
    }

    public int compareTo(Duration o) {
        return millis < o.millis ? -1 : (millis == o.millis ? 0 : 1);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Duration && ((Duration) o).millis == millis;
    }

    @Override
    public int hashCode() {
        return (int) (millis ^ (millis >>> 32));
    }

    @Override
    public String toString() {
        long s = millis / 1000;
        return (s / 3600) + "h " + (s / 60 % 60) + "m " + (s % 60) + "s";
    }
}
