/*
 * Exposes a ClearPM action whose setter targets a derived object instead of this one. It looks up
 * the number for "dccppp" in the IfType constraint, appends it to this object's id and writes
 * ClearPM to that MOID. The getter returns a ClearPM enum built without a value.
 */
package no.dravivio.im.AXXEDGE.device;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxEnumConstraint;
import no.dravivio.common.val.ConstraintRepository;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;

public class PPPLinkStatistics extends DefaultDynamicMBean {
	
	
	private static String ENUM_CLEAR = "ClearPM";
	
	
	public PPPLinkStatistics(MBeanInfo info) {
		super(info);
	}
	
	public AxxEnum getClearPM() {
		return new AxxEnum(ENUM_CLEAR);
	}	
	
	public void setClearPM(AxxEnum en) {
		  
		ConstraintRepository cr = resource.getConstraintRepository();
		AxxEnumConstraint counterTypes = (AxxEnumConstraint) cr.getConstraint("IfType");
		
		// For example, if the id is "a:1" and dccppp maps to n, the target context becomes
		// "a:1.n", with the same class and resource.
		String oid = moid.getObjectId().toString() + '.';
		oid = oid + Integer.toString(counterTypes.getValue("dccppp"));
		MOID m = new MOID(moid.getClassname(), oid, moid.getResourceId());
		
		AttributeList atts = new AttributeList();
		// The raw int of the enum is sent, not the AxxEnum itself.
		atts.add(new Attribute(ENUM_CLEAR, en.value())); // ClearPM
		resourceSetAttributes(m, atts);
	}     

}
