package no.dravivio.im.common;

import java.io.Serializable;

/**
 * Base for container ids held as byte arrays. The ordering itself is left to subclasses.
 */
public abstract class ContainerId implements Serializable, Comparable {
	/** Lazily computed result of integerValue(). */
    private Integer intValue;
    
    public abstract byte[] byteValue();


    /**
     *  Checks if this Container ID contains the given one.
     *  <p>
     *  Ids of equal length are compared byte by byte. A six byte id starting
     *  with the byte value <b>ONE</b> is compared, shifted by one position,
     *  against a five byte id. A zero byte in this id matches everything from
     *  that position on.
     *
     *@param  other  the Container ID to check
     *@return              true if this id includes the one given
     *      as an argument
    **/
    public boolean contains(ContainerId other) {
        // Comparison stops at the first zero byte in this id. For example, 1.2.0.0.0 contains
        // 1.2.3.4.5. Ids whose lengths differ in any other way than five against six give false.
        boolean rc=false;
        byte[] myBytes=byteValue();
        byte[] otherBytes=other.byteValue();
        
        if ( myBytes.length == otherBytes.length )
        {
            rc=true;
            for(int i=0;i<(myBytes.length) && rc;i++) {
                if( 0 == myBytes[i]) {
                    rc = true;
                    break;
                }
                    rc=myBytes[i] == otherBytes[i];
            }
        }
        else if (myBytes.length  == 5) {
            if ( 1 == otherBytes[0] ) {
                rc=true;
                for(int i=0;i<(myBytes.length) && rc;i++) {
                    if (0 == myBytes[i]) {
                        rc = true;
                        break;
                    }
                        
                    rc=myBytes[i] == otherBytes[i+1];
                }
            }
        } else if (myBytes.length == 6 && 1 == myBytes[0]) {
            rc=true;
            for(int i=1;i<myBytes.length && rc;i++) {
                if(0 == myBytes[i]) {
                    rc = true;
                    break;
                }
                    
                rc=myBytes[i] == otherBytes[i-1];
            }
        }
        
        return rc;
    }

    /**
     * Get the Hierarchical layer of this id from its number of trailing zero
     * bytes: none gives 1, two to four give 2 to 4, anything else gives 0.
     * @return 0-4
     */
    public int getLayer() {
        // Only trailing zeros count. For example 1.2.0.0.0 gives 3, while 1.0.3.4.5 gives 1. A
        // single trailing zero gives 0.
        byte[] bs = this.byteValue();
        int trailingZeros = 0;
        for(int i= bs.length -1; i >=0; i--) {
            if(bs[i] == 0) {
                trailingZeros++;
            } else {
                break;
            }
        }
        switch(trailingZeros) {
            case 0:return 1;
            case 2:return 2;
            case 3:return 3;
            case 4:return 4;
            default:return 0;
        }
    }

    /**
     * Convert this to an int representation using the powers of 10 for
     * weighting the values from left to right; ids shorter than six bytes
     * get 100000 added.
     * @return the int representation
     */
    Integer integerValue() {
        // For example {1,2,3,4,5} gives 12345 + 100000 = 112345, and the six-byte {1,1,2,3,4,5}
        // also gives 112345. A five-byte id and its six-byte form that starts with 1 therefore map
        // to the same value. Bytes above 9 carry into the next digit.
        if(null == intValue) {
            byte[] v = byteValue();
            int n=0;
            for(int i=0; i< v.length; i++) {
                if(i < v.length -1) {
                    n += v[i] * (int) Math.pow(10, v.length - i - 1);
                } else {
                    n += v[i];
                }
            }
            if(v.length < 6) {
                n += 100000;
            }
            intValue = new Integer(n);
        }
            
        return intValue;
    }

}
