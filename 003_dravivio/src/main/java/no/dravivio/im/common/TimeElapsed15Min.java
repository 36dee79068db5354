package no.dravivio.im.common;

import java.io.Serializable;

/**
 * Seconds elapsed of the current 15 minute performance monitoring period (0 to 900).
 */
public class TimeElapsed15Min implements Serializable, Comparable {

    static final long serialVersionUID = 90017L;

    private final int time;

    /**
     * @param seconds the seconds elapsed
     */
    public TimeElapsed15Min(int seconds) {
        this.time = seconds;
    }

    /**
     * @param seconds the seconds elapsed, as text
     */
    public TimeElapsed15Min(String seconds) {
        this(Integer.parseInt(seconds.trim()));
    }

    /**
     * @return the seconds elapsed
     */
    public int getTime() {
        return time;
    }

    public boolean equals(Object o) {
        return o instanceof TimeElapsed15Min && ((TimeElapsed15Min) o).time == time;
    }

    public int hashCode() {
        return time;
    }

    public int compareTo(Object o) {
        return time - ((TimeElapsed15Min) o).time;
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
