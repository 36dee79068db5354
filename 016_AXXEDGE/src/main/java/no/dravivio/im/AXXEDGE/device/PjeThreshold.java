package no.dravivio.im.AXXEDGE.device;

import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;

public class PjeThreshold extends DefaultDynamicMBean {

	private static String AU4_CLASS = "no.dravivio.im.AXXEDGE.sdh.AU4";
	private static String AU44C_CLASS = "no.dravivio.im.AXXEDGE.sdh.AU44c";
	private static String AU4_OID = "au4";
	private static String AU44C_OID = "au44c";
	private static String ATTR_AU4_PJE = "PjeThresholdAu4";
	private static String ATTR_AU44C_PJE = "PjeThresholdAu44c";
	

    /**
     * Constructs a PjeThreshold object.
     *
     * @param info MBeanInfo information about the class.
     */
    public PjeThreshold(MBeanInfo info) {
        super(info);
    }


    /**
     * @return the corresponding AU4 or AU44c object id
     *
     */
    public MOID getInstance() {
    	// the index part of the moid is identical
    	String idxStr = moid.getObjectId().getId();
    	// The leading colon is kept, so the new ID is the class prefix followed directly by
    	// ":...".
    	idxStr = idxStr.substring(idxStr.indexOf(":"));
    	
    	
    	if (idxStr.substring(7, 8).equals("0")) { // get index of STS3 channel
    		return new MOID(AU44C_CLASS, AU44C_OID+idxStr, moid.getResourceId()); 
    	}
    	else {
    		return new MOID(AU4_CLASS, AU4_OID+idxStr, moid.getResourceId());
    	}
    }
	
    /**
     * @return the correpsonding PjeThreshold attribute
     */
	public Integer getPjeThreshold() {

		// the index part of the moid is identical
	    String idxStr = moid.getObjectId().getId();
	    idxStr = idxStr.substring(idxStr.indexOf(":"));

    	if (idxStr.substring(7, 8).equals("0")) { // get index of STS3 channel
    		// The same position rule as in getInstance picks the attribute. It is always read from
    		// this object's own MOID.
    		return (Integer)resource.getAttribute(moid, ATTR_AU44C_PJE);
    	}
    	else {
    		return (Integer)resource.getAttribute(moid, ATTR_AU4_PJE);
    	}
	}

	/**
	 * Sets the corresponding PjeThreshold attribute
	 * @param value the value to set
	 */
	public void setPjeThreshold(Integer value) {

		// the index part of the moid is identical
	    String idxStr = moid.getObjectId().getId();
	    idxStr = idxStr.substring(idxStr.indexOf(":"));

	    // Set the correct attribute
    	if (idxStr.substring(7, 8).equals("0")) { // get index of STS3 channel
    		// Same rule as the getter, so a value is written to the attribute it is later read
    		// from.
    		resource.setAttribute(moid, ATTR_AU44C_PJE, value);
    	}
    	else {
    		resource.setAttribute(moid, ATTR_AU4_PJE, value);
    	}
	}

	
	
}
