package no.dravivio.im.common;

import java.io.Serializable;

/**
 * The alarm filter of a notification gateway command, kept as its filter expression (the text form
 * of a NotExprFilter).
 */
public class AlarmExprFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String exprString;

    public AlarmExprFilter(String exprString) {
        this.exprString = (exprString == null) ? "" : exprString;
    }

    public String getExprString() {
        return exprString;
    }

    public boolean equals(Object o) {
        return o instanceof AlarmExprFilter && exprString.equals(((AlarmExprFilter) o).exprString);
    }

    public int hashCode() {
        return exprString.hashCode();
    }

    public String toString() {
        return exprString;
    }
}
