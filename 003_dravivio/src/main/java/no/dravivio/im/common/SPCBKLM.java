package no.dravivio.im.common;

import no.dravivio.common.StringUtil;
import no.dravivio.mgt.MOID;

/**
 * Slot, port and BKLM are set only in constructors. The cached string, hashCode and clone all
 * depend on that.
 */
public class SPCBKLM extends SPContainerId {
    
    static final long serialVersionUID = -6854372165531060051L;
    
    private static final Integer zero = new Integer(0);
    private static final CBKLM nullCBKLM = new CBKLM();

    public static final SPCBKLM EMPTY = new SPCBKLM();

    private Integer slot;
    private Integer port;
    private CBKLM   cbklm;
    private transient String str;

    // used to create a  SPCBKLM with slot 0 port 0 and an empty BKLM
    public SPCBKLM() {
        this(zero, zero, nullCBKLM);
    }
    
    // str if it != null should be on the format <slot>/<port>/<BKLM> ie. 1/0/6/1/1/127
    public SPCBKLM(String str) {
        // Slot, port and BKLM each fall back on their own to zero or the empty BKLM on any
        // exception. For example, "1/0/6/1/1/127" gives slot 1, port 0 and a CBKLM built from
        // "6/1/1/127".
        if (str != null) {
            int first = 1;
            int last = 3;
            try {
                first = str.indexOf('/');
                slot = parseInt(str, 0, first);
            } catch (Exception e) {
                slot = zero;
            }
            try {
                last = str.indexOf('/', first+1);
                port = parseInt(str, first+1, last);
            } catch (Exception e) {
                port = zero;
            }
            try {
                cbklm = new CBKLM(str.substring(last+1));
            } catch (Exception e) {
                cbklm = nullCBKLM;
            }
        } else {
            slot = zero;
            port = zero;
            cbklm = nullCBKLM;
        }
    }

    public SPCBKLM(int slot, int port, CBKLM bklm) {
        this(new Integer(slot), new Integer(port), bklm);
    }
    
    public SPCBKLM(Integer slot, Integer port, CBKLM bklm) {
        this.slot = slot;
        this.port = port;
        this.cbklm = bklm;
    }

    // Input : 1.6.1.1.1.170.0
    // Output : Slot : 1, Port : 6 BKLM 1.1.170.0
    public SPCBKLM(MOID id) {
        String str = id.getObjectId().getId();
        // Text up to the first ':' is dropped. Without a ':', indexOf gives -1 and the whole
        // string is kept.
        str        = str.substring(str.indexOf(':') + 1);
        
        String slt = StringUtil.substring(str, '.', 1);
        String prt = StringUtil.substring(str, '.', 1, slt.length() + 1);
        String bk  = StringUtil.substringFrom(str, '.', 2); 
                
        // Integer.decode also accepts hex and octal forms, so "0x10" gives 16 and "010" gives 8.
        slot = Integer.decode(slt);
        port = Integer.decode(prt);
        cbklm = new CBKLM(bk);
    }
    

    public CBKLM getCbklm() {
        return cbklm;
    }

    //overriding
    public Integer getPort() {
        return port;
    }

    //overriding
    public Integer getSlot() {
        return slot;
    }

    public boolean equals(Object obj) {
        boolean rc = false;
        
        if(null != obj) {
            try {
                // Any argument that is not an SPCBKLM ends in the caught ClassCastException and
                // compares unequal.
                SPCBKLM inst = (SPCBKLM)obj;
                rc = (slot.equals(inst.slot)) &&
                     (port.equals(inst.port)) &&
                     (cbklm.equals(inst.cbklm));
            }
            catch(ClassCastException cce) {
                rc = false;
            }
        }
        
        return rc;
    }

    public int hashCode() {
        // This uses the cached "slot/port/bklm" text, which stays valid because the fields never
        // change.
        return toString().hashCode();
    }

    public Object clone() {
        // We will allow this to be seen as an unimutable.
        return this;
    }

    /**
     * 
     * @param obj is either a SPCBKLM or a SPDCBKLM
     * @return is based on that the containing object is first compared
     * (i.e. Slot and Port) and then the BKLM. For a SPDCBKLM the BKLM 
     * bytes are only compared when the first byte of its container id is 1
     */
    public int compareTo(Object obj) {
        int res = -1;
        if (obj instanceof SPCBKLM) {
            SPCBKLM inst = (SPCBKLM)obj;
            res = slot.compareTo(inst.slot);
            if (0 == res) {
                res = port.compareTo(inst.port);
                if (0 == res) {
                    res = cbklm.compareTo(inst.cbklm);
                }
            }
        } else if (obj instanceof SPDCBKLM) {
            SPDCBKLM inst = (SPDCBKLM)obj;
            res = slot.compareTo(inst.getSlot());
            if (0 == res) {
                res = port.compareTo(inst.getPort());
                if (0 == res) {
                    // Check BKLM
                    byte[] instBytes = inst.getContainerId().byteValue();
                    // If the first container byte is not 1, res stays 0 and the two compare as
                    // equal. Otherwise our BKLM bytes are compared against theirs shifted by one.
                    // Bytes are signed, so 0x80 sorts below 0x7f.
                    if (1 == instBytes[0]) {
                        res = 0;
                        for (int idx = 0; idx < cbklm.byteValue().length && 0 == res; idx++) {
                            res = cbklm.byteValue()[idx] - instBytes[idx + 1];
                        }
                    } 
                }
            }
        } else {
            // This branch is also reached for null, because instanceof is false for null.
            throw new ClassCastException("Argument must be SPContainerId");
        }
        
        return res;
    }
    
    public String toString() {
        // the string is built on first use and cached
        if (null == str) {
            // str is transient, so after deserialization it is null and gets rebuilt here.
            str = new StringBuffer(""+slot).append('/').append(port).append('/').append(cbklm).toString();
        }
        return str;
    }

    public boolean isEmpty() {
        boolean res = equals(EMPTY);
        
        return res;
    }
    
    public ContainerId getContainerId() {
        return getCbklm();
    }
}
