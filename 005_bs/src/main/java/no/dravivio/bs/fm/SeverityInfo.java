package no.dravivio.bs.fm;

import java.io.Serializable;

import no.dravivio.mgt.notification.Severity;

/**
 * The number of active alarms per severity, e.g. of one managed element.
 */
public class SeverityInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The severities from the most severe to the least: an alarm of indeterminate severity counts
     * below a warning.
     */
    private static final Severity[] RANK = {Severity.SEVERITY_CRITICAL, Severity.SEVERITY_MAJOR,
            Severity.SEVERITY_MINOR, Severity.SEVERITY_WARNING, Severity.SEVERITY_INDETERMINATE,
            Severity.SEVERITY_CLEARED};

    /** Counts by Severity.value() (0..5). */
    private final int[] counts = new int[6];

    /**
     * Adds alarms of a severity; severities outside 0..5 are not counted.
     */
    public void add(Severity severity, int count) {
        int v = severity.value();
        if (v >= 0 && v < counts.length) {
            counts[v] += count;
        }
    }

    public int getCount(Severity severity) {
        int v = severity.value();
        return v >= 0 && v < counts.length ? counts[v] : 0;
    }

    public int getCritical() {
        return getCount(Severity.SEVERITY_CRITICAL);
    }

    public int getMajor() {
        return getCount(Severity.SEVERITY_MAJOR);
    }

    public int getMinor() {
        return getCount(Severity.SEVERITY_MINOR);
    }

    public int getWarning() {
        return getCount(Severity.SEVERITY_WARNING);
    }

    public int getInderterminate() {
        return getCount(Severity.SEVERITY_INDETERMINATE);
    }

    public int getCleared() {
        return getCount(Severity.SEVERITY_CLEARED);
    }

    public int getTotalNumberOfAlarms() {
        int total = 0;
        for (int i = 0; i < counts.length; i++) {
            total += counts[i];
        }
        return total;
    }

    /**
     * The most severe severity counted; cleared when no alarm other than cleared ones is counted.
     */
    public Severity getMostSevere() {
        for (int i = 0; i < RANK.length; i++) {
            if (getCount(RANK[i]) > 0) {
                return RANK[i];
            }
        }
        return Severity.SEVERITY_CLEARED;
    }

    public String toString() {
        return "SeverityInfo[critical=" + getCritical() + ",major=" + getMajor() + ",minor=" + getMinor()
            + ",warning=" + getWarning() + ",indeterminate=" + getInderterminate() + ",cleared=" + getCleared() + "]";
    }
}
