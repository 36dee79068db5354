package no.dravivio.mgt;

import java.io.Serializable;

/**
 * The unit of an attribute value, e.g. "dBm" or "ms"; its text is shown after the value.
 */
public class AxxUnit implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String symbol;

    private AxxUnit(String symbol) {
        this.symbol = symbol;
    }

    public static AxxUnit createUnit(String symbol) {
        return new AxxUnit(symbol.trim());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AxxUnit && ((AxxUnit) o).symbol.equals(symbol);
    }

    @Override
    public int hashCode() {
        return symbol.hashCode();
    }

    @Override
    public String toString() {
        return symbol;
    }
}
