/*
 * Binds a license to one host by comparing the local host's address string with a stored IP
 * string. The lock serializes to bytes whose first byte is a type tag of zero, followed by the
 * UTF-8 IP; the byte-array constructor reverses this and rejects other tags. equals compares these
 * serialized forms, and toString runs the live host check.
 */
package no.dravivio.common.lm;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

import org.apache.log4j.Category;

/**
 * Ip address based node lock for licensing purposes.
 */
public class IpAddressLock implements NodeLockData, Serializable {
    
    static final long serialVersionUID = 8694525175744791449L;

    String targetIp;

    public IpAddressLock(String ip) {
        this.targetIp = ip;
    }
    
    public IpAddressLock(byte[] arg) throws IllegalArgumentException, UnsupportedEncodingException {
        if (0 != arg[0]) {
            // the first byte identifies the lock type; reject data meant for another class
            throw new IllegalArgumentException("Argument designated for another class!");
        }
        targetIp = new String(arg, 1, arg.length - 1, "UTF-8");
    }

    /**
     * {@inheritDoc}
     */
    public boolean assertNode() {
        boolean rc = false;
        try {
            // Only the address of the resolved local host name is checked, as a dotted string; if
            // the lookup throws UnknownHostException, the result stays false.
            String myIp = InetAddress.getLocalHost().getHostAddress();
            rc = myIp.equals(targetIp);
        } catch (UnknownHostException e) {
            Category.getInstance("common.lm.Licensing").error("Internet layer failed", e);
        }
        return rc;
    }

    /**
     * {@inheritDoc}
     */
    public byte[] getData() {
        byte[] rc = new byte[0];
        byte[] tmp = new byte[0];
        try {
            tmp = targetIp.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            Category.getInstance("dravivio.common.lm.Licensing").warn("" +
                    "Unable to compile nodelock data.", e);
        }

        // If encoding fails, tmp stays empty and the result is a single byte holding only the tag.
        rc = new byte[tmp.length + 1];
        // type identifier of this lock class
        rc[0] = 0;
        System.arraycopy(tmp, 0, rc, 1, tmp.length);

        return rc;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object o) {
        boolean rc = false;
        if (o instanceof IpAddressLock) {
            IpAddressLock other = (IpAddressLock) o;
            byte[] otherData = other.getData();
            byte[] myData = getData();

            rc = Arrays.equals(otherData, myData);
        }
        return rc;
    }

    /** {@inheritDoc} */
    public String getStringifiedFoundation() {
        return this.targetIp;
    }
    
    /** {@inheritDoc} */
    @Override
    public String toString() {
        // Each call performs a host lookup through assertNode.
        return "IpAddressLock" + "@" + targetIp 
            + "(lock " + (assertNode() ? "ok" : "invalid") + ")";
    }
}
