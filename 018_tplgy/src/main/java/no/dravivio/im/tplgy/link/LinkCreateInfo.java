/*
 * Holds the attributes for creating a topological link as an attribute list, with typed getters
 * and setters over named entries and a validation step that reports its outcome as a status
 * string. Each constructor ends by adding a Type attribute of 0, the value LinkManager.create
 * sends to link creation. assertData must run before getStatus reports anything but its initial
 * text, and it also fills in a default Direction when none is set.
 */
package no.dravivio.im.tplgy.link;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.Constants;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;

public class LinkCreateInfo extends ConstraintControlledAttributeList {
    
    static final long serialVersionUID = 8625454323155552661L;
    
    /**
     * Outcome of the last assertData call: this placeholder until it runs, then "OK" or the
     * message of the IllegalArgumentException that stopped validation.
     */
    private String assertResult = "<assertData() not executed>";
    
    public LinkCreateInfo() {
    	init();
	}
    
    /**
     * Type 0 is the case LinkManager.create dispatches to link creation; that method removes Type
     * from the caller's list before wrapping it here, so this puts it back.
     */
    private void init() {
    	this.add(new Attribute("Type", 0));
    }
    
    public LinkCreateInfo(int capacity) {
        super(capacity);
        init();
    }
    
    public LinkCreateInfo(AttributeList al) {
        super(al);
        init();
    }
    
    /**
     * Validates the attributes UserLabel:String, PhysicalMedia:AxxEnum,
     * APort:MOID, ZPort:MOID and LayerRate:AxxEnum. A missing Direction is
     * set to bidirectional.
     * 
     * @return true if all validations passed, false otherwise
     */
    public boolean assertData() {
        // Validation stops at the first IllegalArgumentException, so later checks and the
        // Direction default are skipped; e.g. a failing APort check leaves ZPort unchecked and
        // Direction unset.
        boolean rc = false;
        try {
            this.validateAttribute("UserLabel", String.class);
            this.validateAttribute("PhysicalMedia", AxxEnum.class);
            this.validateAttribute("APort", MOID.class);
            this.validateAttribute("ZPort", MOID.class);
            
            // The default is written before LayerRate is checked, so a list that fails only on
            // LayerRate still has Direction filled in after the call.
            Object direction = this.getValue("Direction");
            if (null == direction) {
                this.set("Direction", new AxxEnum(Constants.PTP_DIR_BIDIRECTIONAL.intValue(),
                		"no.dravivio.im.tplgy.link.PTP:Direction"));
            }
            
            this.validateAttribute("LayerRate", AxxEnum.class);

            assertResult = "OK";
            rc = true;
        } catch (IllegalArgumentException iae) {
            assertResult = iae.getMessage();
            rc = false;
        }
        return rc;
    }
    
    public String getStatus() {
        return assertResult;
    }
    
    /**
     * Each getter returns null when the attribute is absent and casts the stored value, so a value
     * of another type stored under the name fails with ClassCastException.
     */
    public String getUserLabel() {
        String rc = null;
        Attribute att = this.getAttribute("UserLabel");
        if (null != att) {
            rc = (String) att.getValue();
        }
        return rc;
    }

    public void setUserLabel(String label) {
        this.set("UserLabel", label);
    }
    
    public AxxEnum getPhysicalMedia() {
    	Attribute attr = this.getAttribute("PhysicalMedia");
    	if (attr != null) {
    		return (AxxEnum) (attr.getValue());
    	}
    	return null;
    }
    
    public void setPhysicalMedia(AxxEnum e) {
    	this.set("PhysicalMedia", e);
    }
    
    public MOID getAPort() {
        MOID rc = null;
        Attribute att = this.getAttribute("APort");
        if (null != att) {
            rc = (MOID) att.getValue();
        }
        return rc;
    }

    public void setAPort(MOID port) {
        this.set("APort", port);
    }

    public MOID getZPort() {
        MOID rc = null;
        Attribute att = this.getAttribute("ZPort");
        if (null != att) {
            rc = (MOID) att.getValue();
        }
        return rc;
    }

    public void setZPort(MOID port) {
        this.set("ZPort", port);
    }

    public AxxEnum getDirection() {
    	Attribute attr = this.getAttribute("Direction");
        if (attr != null) {
            return (AxxEnum) (attr.getValue());
        }
        return null;
    }

    public void setDirection(AxxEnum e) {
        this.set("Direction", e);
    }

    /**
     * value must be non-null because intValue is called on it; the enum carries the same type name
     * as the default set in assertData.
     */
    public void setDirection(Integer value) {
        this.set("Direction", new AxxEnum(value.intValue(), "no.dravivio.im.tplgy.link.PTP:Direction"));
    }

    public AxxEnum getLayerRate() {
    	Attribute attr = this.getAttribute("LayerRate");
    	if (attr != null) {
    		return (AxxEnum) (attr.getValue());
    	}
    	return null;
    }

    public void setLayerRate(AxxEnum e) {
        this.set("LayerRate", e);
    }
    
    public String getAdditionalInformation() {
        String rc = null;
        Attribute att = this.getAttribute("AdditionalInformation");
        if (null != att) {
            rc = (String) att.getValue();
        }
        return rc;
    }

    public void setAdditionalInformation(String info) {
        this.set("AdditionalInformation", info);
    }    

    public String getOid() {
        String rc = null;
        Attribute att = this.getAttribute("OID");
        if (null != att) {
            rc = (String) att.getValue();
        }
        return rc;
    }

    public void setOid(String oid) {
        this.set("OID", oid);
    }
    
}
