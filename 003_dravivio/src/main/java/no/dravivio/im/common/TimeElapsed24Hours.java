package no.dravivio.im.common;

import java.io.Serializable;

/**
 * Seconds elapsed of the current 24 hour performance monitoring period (0 to 86400).
 */
public class TimeElapsed24Hours implements Serializable, Comparable {

    static final long serialVersionUID = 8640017L;

    private final int time;

    /**
     * @param seconds the seconds elapsed
     */
    public TimeElapsed24Hours(int seconds) {
        this.time = seconds;
    }

    /**
     * @param seconds the seconds elapsed, as text
     */
    public TimeElapsed24Hours(String seconds) {
        this(Integer.parseInt(seconds.trim()));
    }

    /**
     * @return the seconds elapsed
     */
    public int getTime() {
        return time;
    }

    public boolean equals(Object o) {
        return o instanceof TimeElapsed24Hours && ((TimeElapsed24Hours) o).time == time;
    }

    public int hashCode() {
        return time;
    }

    public int compareTo(Object o) {
        return time - ((TimeElapsed24Hours) o).time;
    }

    /**
     * @return hours:minutes:seconds, e.g. "0:05:07"
     */
    public String toString() {
        int h = time / 3600;
        int m = (time % 3600) / 60;
        int s = time % 60;
        return h + ":" + (m < 10 ? "0" : "") + m + ":" + (s < 10 ? "0" : "") + s;
    }
}
