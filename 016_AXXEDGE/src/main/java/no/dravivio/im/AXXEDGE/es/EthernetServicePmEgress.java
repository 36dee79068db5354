/*
 * Exposes a ClearPM enum attribute on an MBean. Reading returns a fresh enum built from the
 * ClearPM constraint name alone. Writing passes the value on to the managed resource only when it
 * equals the "clear" entry of that constraint.
 */
package no.dravivio.im.AXXEDGE.es;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxEnumConstraint;
import no.dravivio.common.val.ConstraintRepository;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;

public class EthernetServicePmEgress extends DefaultDynamicMBean {

	private static String ENUM_CLEAR = "ClearPM";
	
	public EthernetServicePmEgress(MBeanInfo info) {
		super(info);
	}

	public AxxEnum getClearPM() {
		return new AxxEnum(ENUM_CLEAR);
	}
	public void setClearPM(AxxEnum en) {
		ConstraintRepository cr = resource.getConstraintRepository();
		AxxEnumConstraint clearEnum = (AxxEnumConstraint) cr.getConstraint(ENUM_CLEAR);				
		int clear = clearEnum.getValue("clear");
		Integer val = (Integer) en.getValue();
		// Any value other than the constraint's "clear" entry is ignored silently, so nothing
		// reaches the resource and no error is raised.
		if(val.intValue() != clear) { return; }
		
		AttributeList atts = new AttributeList();
		atts.add(new Attribute("ClearPM", en.value()));
		resourceSetAttributes(moid, atts);
	}	
}
