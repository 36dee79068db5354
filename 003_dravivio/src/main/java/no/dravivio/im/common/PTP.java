/*
 * Represents a port as a managed object whose attributes live in the managed resource under this
 * object's moid. Getters fill a null field from the resource on first use, and setters write both
 * the field and the resource, so the two agree after any setter. The referenced port must be of a
 * class ending in SDHPort, and both the network element lookup and the protection association call
 * resolve against it.
 */
package no.dravivio.im.common;

import no.dravivio.common.Logger;
import no.dravivio.im.IMLookup;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.DefaultMo;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.OperationException;

public class PTP extends DefaultMo implements PTPMBean {
	private static final long serialVersionUID = 4230925815143932038L;

	private String userLabel = "N/A";

	private AttributeList additionalInformation = new AttributeList();
	/**
	 * Null defaults mean the getters read the resource on first use; a value not stored reads as
	 * FALSE.
	 */
	private Boolean edgePoint = null;
	private Boolean alarmReporting = null;
	private MOID PTP = null;

  public Boolean getAlarmReporting() {
    if (null == alarmReporting) {
      // Reads "AdminStatus", not an attribute named after the property; anything other than
      // Boolean.TRUE, null included, is cached as FALSE and not read again.
      alarmReporting = Boolean.valueOf(Boolean.TRUE.equals(resource.getAttribute(moid, "AdminStatus", true)));
    }
    return alarmReporting;
  }
 
  public void setAlarmReporting(Boolean alarmReporting) {
    this.alarmReporting = alarmReporting;
    resource.setAttribute(moid, "AdminStatus", alarmReporting);
  }

  public Boolean getEdgePoint() {
    if (null == edgePoint) {
      edgePoint = Boolean.valueOf(Boolean.TRUE.equals(resource.getAttribute(moid, "EdgePoint")));
    }
    return edgePoint;
  }
 
  public void setEdgePoint(Boolean edgePoint) {
    this.edgePoint = edgePoint;
    resource.setAttribute(moid, "EdgePoint", edgePoint);
  }
  
  public MOID getPTP() {
    if (null == PTP) {
      // A missing resource value leaves the field null, so the resource is read again on the next
      // call.
      PTP = (MOID) resource.getAttribute(moid, "PTP");
    }
    return PTP;
  }
 
  public void setPTP(MOID ptp) {
    if (null != ptp) {
      if (!ptp.getClassname().endsWith("SDHPort")) {
        throw new OperationException("End PTP must be of an SDHPort class  (was " + ptp.getClassname() + ")");
      }
      // Stores a new MOID built from the argument's class name, object id text and resource id,
      // not the argument itself.
      this.PTP = new MOID(ptp.getClassname(), ptp.getObjectId().toString(), ptp.getResourceId());
      resource.setAttribute(moid, "PTP", PTP);
    } else {
      // Null clears the cached field and the resource's "PTP" value.
      PTP = null;
      resource.setAttribute(moid, "PTP", null);
    }
  }

  
	/**
	 * Sets the userLabel of this port; a null label is replaced by a
	 * generated anonymous one.
	 */
	public void setUserLabel(String s) {
		this.userLabel = s;
		if (null == this.userLabel) {
			// The generated label is "Anonymous_" followed by the current time in milliseconds.
			this.userLabel = "Anonymous_" + System.currentTimeMillis();
		}
    resource.setAttribute(moid, "UserLabel", userLabel);
	}

	/**
	 * Returns the userLabel of this object.
	 */
	public String getUserLabel() {
		// The resource is read only while the field is null; the field starts as "N/A".
		if (null == this.userLabel) {
      userLabel = (String) resource.getAttribute(moid, "UserLabel");
		}
		
		return this.userLabel;
	}

	public MOID getNE() {
		MOID rc = null;
		// Derived from the referenced port rather than this object's own moid, so it needs PTP set
		// or readable from the resource.
		rc = IMLookup.getNeMoid(this.getPTP());
		return rc;
	}

  public MOID getProtectionAssociation() {
    MOID rc = null;
    ManagementServer ms = context.getManagementServer();
    try {
      // Calls "fetchMsp" with no arguments on the port from getPTP; an MBeanException is logged and null
      // returned.
      MOID mspMoid = (MOID) ms.invoke(getPTP(), "fetchMsp", Constants.UTIL_EMPTY_OBJECT_ARRAY,
          Constants.UTIL_EMPTY_STRING_ARRAY);
      rc = mspMoid;
    } catch (MBeanException e) {
      Logger.getLogger().warn("Unable to retrieve Msp from port " + PTP, e);
    }
    return rc;
  }

  public AttributeList getAdditionalInformation() {
    if (null == additionalInformation) {
    }
    return this.additionalInformation;
  }
 
  public void setAdditionalInformation(AttributeList additionalInformation) {
    this.additionalInformation = additionalInformation;
    // Null becomes an empty list, so neither the field nor the resource's "AdditionalInformation"
    // value is ever null.
    if (null == this.additionalInformation) {
      this.additionalInformation = new AttributeList();
    }
    resource.setAttribute(moid, "AdditionalInformation", this.additionalInformation);
  }
  
  
	public void onDelete() {
		super.onDelete();
	}

}
