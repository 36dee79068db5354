package no.dravivio.im.common;

import java.io.Serializable;

/**
 * An IPv4 address in dotted form ("10.0.0.1"). Two addresses are equal when their dotted forms
 * are; an address also equals its dotted form as a String.
 */
public class IPAddress implements Serializable, Comparable {

    static final long serialVersionUID = 2853467412035236147L;

    private String address;

    /**
     * The address 0.0.0.0: the value of a new table row (PropertyConstraint.getConstraintValue
     * makes it of the attribute's class).
     */
    public IPAddress() {
        this("0.0.0.0");
    }

    /**
     * @param address the dotted address
     * @throws IllegalArgumentException when it is not a valid IPv4 address
     */
    public IPAddress(String address) {
        setIPAddress(address);
    }

    /**
     * @param address the dotted address
     * @throws IllegalArgumentException when it is not a valid IPv4 address
     */
    public void setIPAddress(String address) {
        String a = (address == null) ? null : address.trim();
        if (!validate(a)) {
            throw new IllegalArgumentException("Not an IP address: " + address);
        }
        this.address = normalize(a);
    }

    /**
     * @return true when the text is four decimal numbers 0-255 separated by dots
     */
    public static boolean validate(String ip) {
        if (ip == null) {
            return false;
        }
        String[] parts = ip.trim().split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (int i = 0; i < 4; i++) {
            String p = parts[i];
            if (p.length() == 0 || p.length() > 3) {
                return false;
            }
            for (int c = 0; c < p.length(); c++) {
                if (!Character.isDigit(p.charAt(c))) {
                    return false;
                }
            }
            if (Integer.parseInt(p) > 255) {
                return false;
            }
        }
        return true;
    }

    private static String normalize(String ip) {
        String[] parts = ip.split("\\.");
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 4; i++) {
            if (i > 0) {
                sb.append('.');
            }
            sb.append(Integer.parseInt(parts[i]));
        }
        return sb.toString();
    }

    /**
     * @return the four bytes, most significant first
     */
    public byte[] byteValue() {
        String[] parts = address.split("\\.");
        byte[] b = new byte[4];
        for (int i = 0; i < 4; i++) {
            b[i] = (byte) Integer.parseInt(parts[i]);
        }
        return b;
    }

    public boolean equals(Object o) {
        if (o instanceof IPAddress) {
            return address.equals(((IPAddress) o).address);
        }
        if (o instanceof String) {
            return validate((String) o) && address.equals(normalize(((String) o).trim()));
        }
        return false;
    }

    public int hashCode() {
        return address.hashCode();
    }

    /**
     * Orders by numeric value.
     */
    public int compareTo(Object o) {
        byte[] a = byteValue();
        byte[] b = ((IPAddress) o).byteValue();
        for (int i = 0; i < 4; i++) {
            int d = (a[i] & 0xff) - (b[i] & 0xff);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    public String toString() {
        return address;
    }
}
