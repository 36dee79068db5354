/*
 * Models a cross-connection managed bean whose side A and side B endpoints are parsed from its
 * object id on creation, and whose protection endpoint is stored in the resource as separate
 * attributes. getProtection, setProtection and setAttributes convert between one SPCBKLM value and
 * those attributes through SPCBKLMCreator and SPCBKLMSplitter.
 */
package no.dravivio.im.AXXEDGE.xc;

import no.dravivio.common.StringUtil;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.CBKLM;
import no.dravivio.im.common.SPCBKLM;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.OperationException;

public class AbstractXC extends DefaultDynamicMBean implements XcConstants {

	/**
	 * Null until onCreate runs, or if its part of the id cannot be parsed.
	 */
	protected SPCBKLM sideA;
	protected SPCBKLM sideB;

	/**
	 * The stored attributes that getProtection reads to build the combined "Protection" value.
	 */
	static String[] protAtts = {"SlotProtection", "PortProtection", "CBKLMProtection"};

	public AbstractXC(MBeanInfo info) {
		super(info);
	}
	
	public SPCBKLM getA() {
		return sideA;
	}
	
	public SPCBKLM getB() {
		return sideB;
	}
	
	public SPCBKLM getProtection() {
		AttributeList list = context.getResource().getAttributes(getId(), protAtts);
		SPCBKLMCreator.execute(list, "Protection");
		SPCBKLM prot = (SPCBKLM)list.getValue("Protection");
		return prot;
	}

	public void setProtection(SPCBKLM spcbklm) {
		AttributeList list = new AttributeList();
		list.add("Protection", spcbklm);
		SPCBKLMSplitter.execute(list, "Protection");
		context.getResource().setAttributes(getId(), list);
	}
	
	@Override
	public AttributeList setAttributes(AttributeList atts) throws MBeanException, OperationException {
		AttributeList result = new AttributeList();
		// Removing both here stops the superclass from writing them itself.
		Attribute tpp   = atts.removeAttribute("Protection");
		Attribute prottp = atts.removeAttribute("ProtectedTp");
		if (prottp != null) {
			AttributeList first = new AttributeList();
			// A ProtectedTp value of 1 forces the fixed protection value over any supplied one;
			// otherwise a missing Protection falls back to the current one, so both are written
			// together.
			if (((AxxEnum)prottp.getValue()).value() == 1) {
				tpp = new Attribute("Protection", new SPCBKLM("0/0/0.0.0.0.0"));
			} else if (tpp == null) {
				tpp = new Attribute("Protection", (SPCBKLM)getAttribute("Protection"));
			}
			first.add(tpp);
			first.add(prottp);
			SPCBKLMSplitter.execute(first, "Protection");
			context.getResource().setAttributes(getId(), first);
			result.add(tpp);
			result.add(prottp);
		} else {
			tpp   = new Attribute("Protection" , (SPCBKLM)getAttribute("Protection"));
			prottp = new Attribute("ProtectedTp", (AxxEnum)getAttribute("ProtectedTp"));
			result.add(tpp);
			result.add(prottp);
		}
		result.addAll(super.setAttributes(atts));
		return result;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		MOID id = getId();
		String oid = id.getObjectId().getId();
		String idx = StringUtil.substringFrom(oid, ':', 1);
		// The id text after the first ':' is split around its seventh '.', giving side A and side
		// B.
		String idxA = StringUtil.substring(idx, '.', 7);
		String idxB = StringUtil.substringFrom(idx, '.', 7);
		sideA = create(idxA);
		sideB = create(idxB);
	}
	
	// Parses "slot.port.cbklm"; returns null if the text is null or has fewer than two dots.
	static SPCBKLM create(String text) {
		SPCBKLM result = null;
		if (text != null) {
			int dot1 = text.indexOf('.');
			int dot2 = text.indexOf('.', dot1+1);
			if ((dot1 >= 0) && (dot2 >= 0)) {
				// For "3.1.x", dot1 is 1 and dot2 is 3, giving slot 3, port 1 and "x" for the
				// CBKLM; a non-numeric slot or port throws NumberFormatException.
				Integer slot = new Integer(text.substring(0, dot1));
				Integer port = new Integer(text.substring(dot1+1, dot2));
				CBKLM cbklm = new CBKLM(text.substring(dot2+1));
				result = new SPCBKLM(slot, port, cbklm);
			}
		}
		return result;
	}
}
