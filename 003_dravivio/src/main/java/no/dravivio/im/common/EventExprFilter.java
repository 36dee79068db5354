package no.dravivio.im.common;

import java.io.Serializable;

/**
 * The event filter of a notification gateway command, kept as its filter expression (the text form
 * of a NotExprFilter).
 */
public class EventExprFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String exprString;

    public EventExprFilter(String exprString) {
        this.exprString = (exprString == null) ? "" : exprString;
    }

    public String getExprString() {
        return exprString;
    }

    public boolean equals(Object o) {
        return o instanceof EventExprFilter && exprString.equals(((EventExprFilter) o).exprString);
    }

    public int hashCode() {
        return exprString.hashCode();
    }

    public String toString() {
        return exprString;
    }
}
