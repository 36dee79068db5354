package no.dravivio.im.common;

import java.io.Serializable;

/**
 * An SDH path trace identifier: up to 15 printable characters (the J1/J2 trace message).
 */
public class PathTracePattern implements Serializable {

    static final long serialVersionUID = -1693320981522073911L;

    /** Longest trace text. */
    public static final int MAX_LENGTH = 15;

    private final String pattern;

    /**
     * An empty trace.
     */
    public PathTracePattern() {
        this("");
    }

    /**
     * @param pattern the trace text
     * @throws IllegalArgumentException when it is longer than MAX_LENGTH
     */
    public PathTracePattern(String pattern) {
        String p = (pattern == null) ? "" : pattern;
        if (p.length() > MAX_LENGTH) {
            throw new IllegalArgumentException("Path trace longer than " + MAX_LENGTH + ": " + p);
        }
        this.pattern = p;
    }

    public boolean equals(Object o) {
        return o instanceof PathTracePattern && pattern.equals(((PathTracePattern) o).pattern);
    }

    public int hashCode() {
        return pattern.hashCode();
    }

    public String toString() {
        return pattern;
    }
}
