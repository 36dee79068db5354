package no.dravivio.im.common;

import java.io.Serializable;

/**
 * A byte string shown as hexadecimal bytes separated by getDelim() (a space: "FF 01"). Bit n of
 * the string is bit n % 8 (counted from the least significant) of byte n / 8.
 */
public class ByteArray implements Serializable {

    static final long serialVersionUID = -4215741658310982315L;

    private byte[] value = new byte[0];

    public ByteArray() {
    }

    /**
     * @throws IllegalArgumentException when validate rejects the bytes
     */
    public ByteArray(byte[] bytes) {
        setValue(bytes);
    }

    /**
     * @param text hexadecimal bytes, separated by getDelim() or not separated at all
     * @throws IllegalArgumentException when the text is not of that form or validate rejects it
     */
    public ByteArray(String text) {
        setValue(text);
    }

    protected char getDelim() {
        return ' ';
    }

    /** @return true when the bytes are valid for this type; any bytes are for a ByteArray */
    protected boolean validate(byte[] bytes) {
        return true;
    }

    /** @return true when the text is valid for this type; checked before it is parsed */
    protected boolean validate(String text) {
        return true;
    }

    public void setValue(byte[] bytes) {
        if (bytes == null || !validate(bytes)) {
            throw new IllegalArgumentException("Invalid bytes for " + getClass().getName());
        }
        value = bytes;
    }

    public void setValue(String text) {
        if (text == null || !validate(text)) {
            throw new IllegalArgumentException("Invalid text for " + getClass().getName() + ": " + text);
        }
        setValue(parse(text, getDelim()));
    }

    private static byte[] parse(String text, char delim) {
        StringBuffer hex = new StringBuffer();
        String[] groups = text.trim().split("[" + (delim == ' ' ? "\\s" : "\\" + delim) + "\\s]+");
        for (int i = 0; i < groups.length; i++) {
            String g = groups[i];
            if (g.length() == 0) {
                continue;
            }
            if (groups.length > 1 && g.length() == 1) {
                g = "0" + g;
            }
            hex.append(g);
        }
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd number of hex digits: " + text);
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * @return the bytes themselves (not a copy)
     */
    public byte[] byteValue() {
        return value;
    }

    /**
     * @return the number of bytes
     */
    public int length() {
        return value.length;
    }

    /**
     * @return bit n, false beyond the end
     */
    public boolean get(int bit) {
        int idx = bit / 8;
        if (bit < 0 || idx >= value.length) {
            return false;
        }
        return (value[idx] & (1 << (bit % 8))) != 0;
    }

    /**
     * Sets bit n; the string grows when the bit lies beyond its end.
     */
    public void set(int bit, boolean on) {
        int idx = bit / 8;
        if (idx >= value.length) {
            byte[] grown = new byte[idx + 1];
            System.arraycopy(value, 0, grown, 0, value.length);
            value = grown;
        }
        if (on) {
            value[idx] = (byte) (value[idx] | (1 << (bit % 8)));
        } else {
            value[idx] = (byte) (value[idx] & ~(1 << (bit % 8)));
        }
    }

    public boolean equals(Object o) {
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        return java.util.Arrays.equals(value, ((ByteArray) o).value);
    }

    public int hashCode() {
        return java.util.Arrays.hashCode(value);
    }

    /**
     * @return the bytes as two upper-case hex digits each, separated by getDelim()
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < value.length; i++) {
            if (i > 0) {
                sb.append(getDelim());
            }
            String h = Integer.toHexString(value[i] & 0xff).toUpperCase();
            if (h.length() == 1) {
                sb.append('0');
            }
            sb.append(h);
        }
        return sb.toString();
    }
}
