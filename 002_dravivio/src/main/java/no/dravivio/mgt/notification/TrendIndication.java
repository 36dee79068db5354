package no.dravivio.mgt.notification;

import java.io.Serializable;

/**
 * Whether the severity of an alarm rose, fell or stayed since the previous report.
 */
public final class TrendIndication implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final TrendIndication TI_MORE_SEVERE = new TrendIndication(0, "More severe");
    public static final TrendIndication TI_NO_CHANGE = new TrendIndication(1, "No change");
    public static final TrendIndication TI_LESS_SEVERE = new TrendIndication(2, "Less severe");

    private final int value;
    private final String name;

    private TrendIndication(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public int value() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TrendIndication && ((TrendIndication) o).value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return name;
    }
}
