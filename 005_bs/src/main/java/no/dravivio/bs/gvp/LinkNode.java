/*
 * Wraps the attributes of a topology link or trunk and reads named attributes to derive a display
 * name, endpoints, a numeric type and an aggregation label.
 */
package no.dravivio.bs.gvp;

import no.dravivio.common.Logger;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.Constants;
import no.dravivio.im.tplgy.link.Trunk;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;

/**
 * Wrapper for the attributes of a topology link object (Link or Trunk).
 */
public class LinkNode extends AttributeList {
	static final long serialVersionUID = -1119115566977354664L;

	public LinkNode(AttributeList obj) {
		super(obj);
	}

	public String getName() {
		String name;

		// When PhysicalMedia is absent, getType reports a trunk, so the name is just UserLabel.
		if (getType() == Constants.TRUNK.intValue()) {
			name = (String)this.getAttribute("UserLabel").getValue();
		}
		else {
			// Non-trunk example: a UserLabel of "L1" and a layer rate labelled "X" give "L1 - X".
			String layerRate = ((AxxEnum)this.getAttribute("LayerRate").getValue()).getLabel();
			name = this.getAttribute("UserLabel").getValue().toString() + " - " + layerRate;
		}

		return name;
	}

	public MOID getLink() {
		return (MOID)this.getAttribute("Id").getValue();
	}

	public MOID getA() {
		return (MOID)this.getAttribute("A").getValue();
	}

	public MOID getZ() {
		return (MOID)this.getAttribute("Z").getValue();
	}

	public int getType() {
		int rc = Constants.TRUNK.intValue();

		Attribute att = this.getAttribute("PhysicalMedia");
		if (null != att) {
			AxxEnum enumValue = (AxxEnum)att.getValue();
			// The enum's value must be an Integer, or this cast throws ClassCastException.
			rc = ((Integer)enumValue.getValue()).intValue();
		}
		//I.e. we have only retrieved a subset of the attributes
		else
			Logger.getLogger().debug("No value for attribute 'PhysicalMedia' - assuming it's TRUNK");

		return rc;
	}

	public String getAggregationType() {
		MOID moid = getLink();

		// Decided by the Id MOID's class name, not by getType, so the two can disagree.
		if (moid.getClassname().equals(Trunk.class.getName()))
			return "TOPOLOGYTRUNK";

		return "TOPOLOGYLINK";
	}
}
