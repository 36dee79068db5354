/*
 * Holds a five-byte container id as both bytes and a dotted decimal string, built from a byte
 * array, from a string of single digits, or as the all-zero EMPTY id. Equality, ordering and
 * hashing work on the bytes, while toString returns the stored string. The layer here counts zero
 * bytes anywhere after a non-zero first byte, not only trailing ones.
 */
package no.dravivio.im.common;

import java.util.Arrays;

import org.apache.log4j.Category;

public class CBKLM extends ContainerId {
    // Regarding the serialVersionUID,see Serializable in JavaDoc.

    static final long serialVersionUID = 1513687164859411480L;
    private static Category cat = Category.getInstance("im.common.CBKLM");
    /**
     * Shared by EMPTY and by the string constructor's fallback, so every all-zero id built those
     * ways uses this same array.
     */
    private final static byte[] zeroValue = {0, 0, 0, 0, 0};
    private final static String initValue = "0.0.0.0.0";
    private final String stringValue;
    private final byte[] byteValue;

    public final static CBKLM EMPTY = new CBKLM();


    /**  Constructor to be used for EMPTY value. */
    public CBKLM() {
        this.stringValue = initValue;
        this.byteValue = zeroValue;
    }
    
    
    /**
     * Keeps the given array itself and derives the string from it once.
     */
    public CBKLM(byte[] v) {
        if (validate(v)) {
            byteValue = v;
            stringValue = map(v);
        }
        else {
            throw new IllegalArgumentException("Invalid byte[] given as input!");
        }
    }

    /**
     * The string is parsed by map(String) and also kept as given, so toString returns the caller's
     * own text.
     */
    public CBKLM(String s) {
        if (validate(s)) {
            byte[] byteValue;
            try {
                byteValue = map(s);
            }
            catch(Exception e) {
                // Reached for a null string, whose getBytes call inside map throws; the id then
                // becomes 0.0.0.0.0.
                byteValue = zeroValue;
                s = initValue;
            }
            this.byteValue = byteValue;
            stringValue = s;
        }
        else {
            throw new IllegalArgumentException("Invalid String given as input!");
        }
    }

    public byte[] byteValue() {
        return byteValue;
    }

    public int getLayer() {
        int layer = 0;
        // If the id starts with a zero, it is in layer 0.
        // Otherwise we analyze.
        if(byteValue[0] != 0) {
            // None gives 1, two to four give that number, and one zero logs a warning and keeps 0;
            // e.g. 1.2.0.0.0 has three zeros and layer 3.
            int zeros=0;
            for(int i = 0; i < byteValue.length; i++) {
                if(byteValue[i] == 0) {
                    zeros++;
                }
            }
            switch(zeros) {
                case 0:{
                    layer = 1;
                    break;
                }
                case 2:{
                    layer = 2;
                    break;
                }
                case 3:{
                    layer = 3;
                    break;
                }
                case 4:{
                    layer = 4;
                    break;
                }
                default:{
                    cat.warn("Unknown layer for " + this);
                    break;
                }
            }
        }
        return layer;
    }
    
    
    /**
     * Another CBKLM must match byte by byte over its own length. A DCBKLM matches only when its
     * first byte is 1 and its next five bytes equal these, e.g. 1,1,2,3,4,5 equals 1.2.3.4.5. Null
     * and other types give false.
     */
    public boolean equals(Object o) {
        boolean rc=true;
        if ( o instanceof CBKLM ) {
            byte[] bytes=((CBKLM)o).byteValue();
            for(int i=0;(i<bytes.length)&&rc;i++)
                if ( bytes[i] != byteValue[i] )
                    rc=false;
        }
        else if ( o instanceof DCBKLM ) {
            byte[] bytes = ((DCBKLM)o).byteValue();
            if ( 1 == bytes[0] ) {
                for(int i=0;(i<byteValue.length)&&rc;i++)
                    if ( bytes[i+1] != byteValue[i] )
                        rc=false;
            }
            else
                rc = false;
        }
        else
            rc=false;
        return rc;
    }

    /**
     * Returns the signed difference of the first unequal bytes, or 0 when all five match; a null
     * or non-CBKLM argument throws from the cast or field access.
     */
    public int compareTo(Object o) // throws NullPointerException, ClassCastException
    {
        CBKLM other = (CBKLM)o;
        int result;
        result = byteValue[0] - other.byteValue[0];
        if ( result == 0 )
        {
            for(int i=1;i<5;i++)
            {
                result = byteValue[i] - other.byteValue[i];
                if ( result == 0 )
                    continue;
                return result;
            }
        }
        return result;
    }


    /**
     *  Gets the String representation of this cbklm
     *
     *  @return    The string
     */
    public String toString() {
        return stringValue;
    }


    public int hashCode() {
        // Hashes the bytes, so CBKLM ids that are equal by bytes get equal hash codes.
        return Arrays.hashCode(byteValue);
    }


    /**
     *  validate
     *
     *  @param  v  the value to verify
     *  @return    true if valid
     */
    private boolean validate(byte[] v) {
        return true;
    }


    /**
     *  validate
     *
     *  @param  s  the String to verify
     *  @return    true if valid
     */
    private boolean validate(String s) {
        return true;
    }

    /**
     * Map from byte array to String representation.
     * @param cbklm byte array
     * @return String representation of cbklm
     */
    private String map(byte[] cbklm) {
        // Joins the signed byte values with dots, e.g. 1,2,0,0,0 gives "1.2.0.0.0".
        StringBuffer retval = new StringBuffer();

        for (int i = 0; i < cbklm.length; i++) {
            if (i > 0) {
                retval.append(".");
            }

            retval.append(cbklm[i]);
        }

        return retval.toString();
    }

    /**
     * Map from String to byte array.
     * @param str String repr. of cbklm
     * @return byte[] array
     */
    private byte[] map(String str) {
        byte[] bytes = str.getBytes();
        byte[] retval = new byte[5];

        // Ugly, hard-coded stuff.
        try {
	        // Reads the characters at offsets 0, 2, 4, 6 and 8 as single digits, e.g. "1.2.3.4.5"
	        // gives 1,2,3,4,5. A shorter string stops at the first missing offset and leaves the
	        // rest 0, so "1.2" gives 1,2,0,0,0.
	        retval[0] = (byte)(bytes[0] - (byte)'0');
    	    retval[1] = (byte)(bytes[2] - (byte)'0');
        	retval[2] = (byte)(bytes[4] - (byte)'0');
        	retval[3] = (byte)(bytes[6] - (byte)'0');
        	retval[4] = (byte)(bytes[8] - (byte)'0');
        }
        catch (Exception e) {}

        return retval;
    }
}
