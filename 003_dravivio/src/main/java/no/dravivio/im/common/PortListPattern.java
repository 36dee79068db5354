package no.dravivio.im.common;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A port list: one character per port group, each bit of a character one port. Subclasses
 * hold the characters for their NE type.
 */
public abstract class PortListPattern implements Serializable {

    static final long serialVersionUID = -2378914652109431766L;

    protected abstract char[] getCharVal();

    public char[] getValue() {
        return getCharVal();
    }

    /**
     * @return the first character as a number
     */
    public int intValue() {
        char[] c = getCharVal();
        return (c.length == 0) ? 0 : c[0];
    }

    public boolean equals(Object o) {
        return o instanceof PortListPattern && Arrays.equals(getCharVal(), ((PortListPattern) o).getCharVal());
    }

    public int hashCode() {
        return Arrays.hashCode(getCharVal());
    }

    /**
     * @return each character as two hex digits
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        char[] c = getCharVal();
        for (int i = 0; i < c.length; i++) {
            String h = Integer.toHexString(c[i] & 0xff).toUpperCase();
            sb.append(h.length() == 1 ? "0" + h : h);
        }
        return sb.toString();
    }
}
