package no.dravivio.im.AXXEDGE.management;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AttributesOperationException;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDUtil;
import no.dravivio.mgt.MoAttributeList;
import no.dravivio.mgt.TableRef;

/**
 * Implementation of logic for Inband management.
 *
 */

public class Inband extends DefaultDynamicMBean {
    private static final String ATTR_MODE_R      = "Mode_R";
    private static final String ATTR_MODE_M      = "Mode_M";
    private static final String ATTR_LAYER       = "Layer";
    private static final String ATTR_IFINDEX_R   = "IfIndexR";
    private static final String ATTR_IFINDEX_M   = "IfIndexM";
    private static final String ATTR_OPER_R      = "OperStatusR";
    private static final String ATTR_OPER_M      = "OperStatusM";
    private static final String ATTR_IPADDRESS   = "IpAddress";
    private static final String ATTR_MODULETYPE  = "ModuleType";
    private static final String ENUM_MODE_NA     = "no.dravivio.im.AXXEDGE.management.Inband:ModeNA";
    private static final String ENUM_OPER_STATUS  = "IfOperStatus";
    // enum select values
    private static final int MODE_NOT_USED       = 1;
    private static final int MODE_INBAND         = 6;
    private static final int MODE_INBAND_192      =11;
    private static final int MODE_INBAND_576      =12;

    // enum operstatus values
    private static final int OPER_STATUS_DOWN = 2;
    
    protected String ENUM_MODE = "no.dravivio.im.AXXEDGE.management.Inband:Mode";

    /**
     * Resolved IP MOIDs are cached per channel after the first lookup and never refreshed.
     */
    private MOID ipRMoid;
    private MOID ipMMoid = null;

    /**
     * Constructor
     */
    public Inband(MBeanInfo info) {
        super(info);
    }
    
    /**
     * Return the ifIndex of the correct inband channel (R or M).
     * @return the ifIndex
     */
    public Integer getIfIndex() {
        // 0 is returned when neither inband mode is active or the device gives no value.
        int rc_val = 0;
        String if_idx_attr = null;
        AxxEnum mode = getMode();
        switch (mode.value()) {
            case MODE_INBAND_192:
                if_idx_attr = ATTR_IFINDEX_R; break;
            case MODE_INBAND_576:
                if_idx_attr = ATTR_IFINDEX_M; break;
            default:
                break;
        }
        if (if_idx_attr != null) {
            Object if_ifx_val = (Integer)resourceGetAttribute(moid, if_idx_attr);
            if (if_ifx_val != null && if_ifx_val instanceof Integer) {
                rc_val = ((Integer) if_ifx_val).intValue();
            }
        }
        return new Integer(rc_val);
    }

    /**
     * Return the operStatus of the correct inband channel (R or M).
     * @return the operStatus
     */
    public AxxEnum getOperStatus() {
        // R is the default. M is used only when M is supported and the mode is 576.
        String oper_attr = ATTR_OPER_R;
        if (supportDCCMInband()){
	    	AxxEnum mode = getMode();
	        switch (mode.value()) {
	            case MODE_INBAND_576: oper_attr = ATTR_OPER_M; break;
	            default: break;
	        }
        }    	

        // A missing status is reported as down.
        int rc_val = OPER_STATUS_DOWN;
        Object oper_val = (Integer)resourceGetAttribute(moid, oper_attr);
        if (oper_val != null && oper_val instanceof Integer) {
            rc_val = ((Integer) oper_val).intValue();
        }
            return new AxxEnum(rc_val, ENUM_OPER_STATUS, getContainerId());
    }
    
    /**
     * Return the current mode.
     * Needs information from the device to determine the current mode.
     * This is done by looking at the Mode_R and Mode_M attributes.
     * @return the current mode
     */
    public AxxEnum getMode() {
        // Layer 2 short-circuits to ModeNA without reading either mode.
        Integer layer = (Integer)resource.getAttribute(moid, ATTR_LAYER);
        if (layer != null && layer.intValue() == 2) {
            return new AxxEnum(ENUM_MODE_NA, getContainerId());
        }

        // read both R and M (if applicable) and map the one in inband
        // mode to the corresponding Enum value.
        Integer valR = (Integer)resource.getAttribute(moid, ATTR_MODE_R);
        Integer valM = null;
        if (supportDCCMInband()){
        	valM = (Integer)resource.getAttribute(moid, ATTR_MODE_M);
        }else {
        	// Without M support Mode_M counts as not used, so only R can yield an inband mode.
        	valM = new Integer(1);  // Use MODE_NOT_USED for Mode_M 
        }

        int enumVal = MODE_NOT_USED;

        // If both channels are inband, R wins and 192 is reported. A null read on either gives not
        // used.
        if (valR != null && valM != null) {
	        if (valR.intValue() == MODE_INBAND) {
	         enumVal = MODE_INBAND_192;
	        } else if (valM.intValue() == MODE_INBAND) {
	        	 enumVal = MODE_INBAND_576;
	      	}
        }
        
        return new AxxEnum(enumVal, ENUM_MODE, getContainerId());
    }
    
    /**
     * Sets the mode on the device.
     * @param val the mode to be set
     */
    public void setMode(AxxEnum val) {
        switch (val.value()) {
            // The other channel is cleared before this one is set, so the two are never both
            // inband. Values other than 1, 11 and 12 are ignored.
            case MODE_INBAND_192:
                if (supportDCCMInband()){
                	resource.setAttribute(moid, ATTR_MODE_M, new Integer(MODE_NOT_USED));
                }
                resource.setAttribute(moid, ATTR_MODE_R, new Integer(MODE_INBAND));
                break;
            case MODE_INBAND_576:
                if (supportDCCMInband()){
	            	// The usage check runs before any write, so a full slot leaves both modes
	            	// unchanged.
	            	checkDCCMInbandUsage();
	                resource.setAttribute(moid, ATTR_MODE_R, new Integer(MODE_NOT_USED));
	                resource.setAttribute(moid, ATTR_MODE_M, new Integer(MODE_INBAND));
                }
                // Without M support a 576 request writes nothing.
                break;
            case MODE_NOT_USED:
                resource.setAttribute(moid, ATTR_MODE_R, new Integer(MODE_NOT_USED));
                if (supportDCCMInband()){
                	resource.setAttribute(moid, ATTR_MODE_M, new Integer(MODE_NOT_USED));
                }
                break;
        }
    }

    /**
     * For module types 20 and 22, check how many 576kbps inband channels
     * are already in use on this slot.
     * @throws AttributesOperationException if maximum allowed 4 channels on this slot are in use.
     */
    protected void checkDCCMInbandUsage() {
    	boolean doCheck = false;
    	Integer modType = (Integer) resource.getAttribute(moid, ATTR_MODULETYPE);
    	// Switching on an Integer unboxes it, so a null module type throws NullPointerException.
    	switch (modType) {
		case 20:
		case 22:
			doCheck = true; break;
		default:
			break;
		}
    	
    	if (doCheck) {
	        AttributeList where = new AttributeList();
	        // snbr is the first index part, the slot.
	        String snbr = MOIDUtil.getIndexPart(moid, 1, 1);
	        // The empty where list fetches every row; filtering by slot happens below.
	        AxxIterator iter = resource.getIterator(moid.getClassname(), null, where, new String[]{
	            ATTR_MODE_R
	        });
	        int cnt = 0;
	        int max = 4;
	        boolean limit_reached = false;
	        // iterate Inband-table....
	        while (iter.hasNext() && !limit_reached) {
	            // Rows are fetched in batches of 100 until the limit stops the loop.
	            Object next_n[] = iter.next_n(100);
	            for (int i = 0; i < next_n.length && !limit_reached; i++) {
	                if (next_n[i] instanceof MoAttributeList) {
	                    MoAttributeList next = (MoAttributeList) next_n[i];
	                    // ...and filter row on snbr eg all rows with 1.x.2 and any
	                    String nextOIDIdx = MOIDUtil.getIndexPart(next.getMOID());
	                    // Counts other rows of this slot whose index ends in ".2" and whose Mode_R
	                    // is inband. This row itself is excluded.
	                    if (nextOIDIdx.startsWith(snbr + ".") && nextOIDIdx.endsWith(".2")) { // check for 576kbps
	                        Integer nextMode = (Integer) next.getValue(ATTR_MODE_R);
	                        if (nextMode.intValue() == MODE_INBAND && !MOIDUtil.getIndexPart(moid).equals(nextOIDIdx)) {
	                            // With max 4, three other rows in use give cnt 3 and are allowed.
	                            // A fourth sets limit_reached and stops the scan.
	                            limit_reached = ++cnt >= max;
	                        }
	                    }
	                }
	            }
	        }
	        if (limit_reached) {
	            throw new AttributesOperationException(
	                "Maximum limit of " + max + " 576kbps channels in use per slot \n" +
	                "allready reached.");
	        }
    	}
    }
    
    /**
     * Return the ip address of the correct channel (R or M).
     * @return reference to the correct inband channel ip Mo
     */
    public TableRef getIpAddress() {        
        AxxEnum mode = getMode();
        if (mode != null && mode.value() == MODE_INBAND_192) {
            if (ipRMoid == null) {
                Integer ifIdx = (Integer)resource.getAttribute(moid, ATTR_IFINDEX_R);
                // The IP row keeps this class and the base oid, with the index replaced by the
                // channel's ifIndex.
                String baseOid = MOIDUtil.getOidWithoutIndex(moid);
                MOID newMoid = new MOID(moid.getClassname(), baseOid + ifIdx, moid.getResourceId());
                ipRMoid = (MOID)resource.getAttribute(newMoid, ATTR_IPADDRESS);
            }
            return new TableRef(ipRMoid);
        } else if (mode != null && mode.value() == MODE_INBAND_576) {
            if (ipMMoid == null) {
                Integer ifIdx = (Integer)resource.getAttribute(moid, ATTR_IFINDEX_M);
                String baseOid = MOIDUtil.getOidWithoutIndex(moid);
                MOID newMoid = new MOID(moid.getClassname(), baseOid + ifIdx, moid.getResourceId());
                ipMMoid = (MOID)resource.getAttribute(newMoid, ATTR_IPADDRESS);
            }
            return new TableRef(ipMMoid);
        } else {
            // An empty reference is returned when no inband channel is active.
            return new TableRef();
        }
    }   

    /**
     * Whether the M inband channel is supported; subclasses may override.
     * @return true
     */
    protected boolean supportDCCMInband(){
    	// Subclasses return false to restrict handling to the R channel only.
    	return true;
    }
}
