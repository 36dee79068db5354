package no.dravivio.im.common;

import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.Mo;

/**
 * MBean view of PTP; AlarmReporting is stored in the resource attribute "AdminStatus".
 */
public interface PTPMBean extends Mo {
  public Boolean getAlarmReporting();
	public void setAlarmReporting(Boolean i);
	
	public Boolean getEdgePoint();
	public void setEdgePoint(Boolean i);
	
	public MOID getPTP();
	/**
	 * Accepts null or a MOID whose class name ends with "SDHPort"; other classes throw
	 * OperationException.
	 */
	public void setPTP(MOID i);

	public void setUserLabel(String userLabel);

	/**
	 * @return the userLabel/displayName of this port
	 */
	public String getUserLabel();
	

	/**
	 * Returns the MOID of the network element that holds this port.
	 * 
	 * @return The MOID of the Network element
	 */
	public MOID getNE();

	/**
	 * Returns the MSP association that this port is participating in.
	 * 
	 * @return the MOID of the associated MSP, or null if it could not be
	 *         retrieved.
	 */
	public MOID getProtectionAssociation();
  
  /**
   * Used if the element sends more data than the IM standard defines as a Port.
   * 
   * @param additionalInformation
   */
  public void setAdditionalInformation(AttributeList additionalInformation);
  
  /**
   * After setAdditionalInformation(null) this returns an empty list, not null.
   */
  public AttributeList getAdditionalInformation();
}
