package no.dravivio.im.common;

/**
 * A six-byte container id "d.c.b.k.l.m". A DCBKLM whose first byte is 1 names the same container
 * as the CBKLM of its last five bytes.
 */
public class DCBKLM extends ContainerId {

    static final long serialVersionUID = -2941725390087711045L;

    private static final int LENGTH = 6;

    public static final DCBKLM EMPTY = new DCBKLM();

    private final byte[] byteValue;

    /**
     * The empty id 0.0.0.0.0.0.
     */
    public DCBKLM() {
        byteValue = new byte[LENGTH];
    }

    /**
     * @throws IllegalArgumentException when the array is not six bytes long
     */
    public DCBKLM(byte[] v) {
        if (v == null || v.length != LENGTH) {
            throw new IllegalArgumentException("A DCBKLM has " + LENGTH + " bytes");
        }
        byteValue = v;
    }

    /**
     * @param s six numbers separated by "." (or "/")
     * @throws IllegalArgumentException when the text is not of that form
     */
    public DCBKLM(String s) {
        String[] parts = (s == null) ? new String[0] : s.trim().split("[./]");
        if (parts.length != LENGTH) {
            throw new IllegalArgumentException("Not a DCBKLM: " + s);
        }
        byteValue = new byte[LENGTH];
        for (int i = 0; i < LENGTH; i++) {
            try {
                byteValue[i] = Byte.parseByte(parts[i].trim());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Not a DCBKLM: " + s);
            }
        }
    }

    public byte[] byteValue() {
        return byteValue;
    }

    /**
     * @return the CBKLM this id names when its first byte is 1, else null
     */
    public CBKLM toCBKLM() {
        if (byteValue[0] != 1) {
            return null;
        }
        byte[] b = new byte[LENGTH - 1];
        System.arraycopy(byteValue, 1, b, 0, b.length);
        return new CBKLM(b);
    }

    /**
     * Equal to a DCBKLM with the same bytes, and to the CBKLM it names.
     */
    public boolean equals(Object o) {
        if (o instanceof DCBKLM) {
            return java.util.Arrays.equals(byteValue, ((DCBKLM) o).byteValue);
        }
        if (o instanceof CBKLM) {
            return o.equals(this);
        }
        return false;
    }

    public int hashCode() {
        return toString().hashCode();
    }

    /**
     * Compares byte by byte from the left.
     */
    public int compareTo(Object o) {
        byte[] other = ((DCBKLM) o).byteValue;
        for (int i = 0; i < LENGTH; i++) {
            int d = byteValue[i] - other[i];
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < LENGTH; i++) {
            if (i > 0) {
                sb.append('.');
            }
            sb.append(byteValue[i]);
        }
        return sb.toString();
    }
}
