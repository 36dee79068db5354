/*
 * Exposes a ClearPMPJE action attribute. Reads return a fresh ClearPM enum, and a write sends the
 * chosen value to a derived MOID with the same class and resource as this one.
 */
package no.dravivio.im.AXXEDGE.sdh;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxEnumConstraint;
import no.dravivio.common.val.ConstraintRepository;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;

public class AU4 extends NIMContainers {
	private static String ENUM_CLEAR = "ClearPM";


    /**
     * Creates a new <code>AU4</code> instance.
     */
    public AU4(MBeanInfo info) {
        super(info);
    }
    
	public AxxEnum getClearPMPJE() {
		return new AxxEnum(ENUM_CLEAR);
	}
	public void setClearPMPJE(AxxEnum en) {
		ConstraintRepository cr = resource.getConstraintRepository();
		
		AxxEnumConstraint counterTypes = (AxxEnumConstraint)cr.getConstraint("PerfCoutType");
		AxxEnumConstraint moclass = (AxxEnumConstraint)cr.getConstraint("AlarmPoint");

		String oid = moid.getObjectId().toString() + '.';
		oid += Integer.toString(moclass.getValue("au4")) + '.';
		oid += Integer.toString(counterTypes.getValue("sdhpje"));
		MOID m=new MOID(moid.getClassname(),oid,moid.getResourceId());
		AttributeList atts = new AttributeList();
		atts.add(new Attribute("ClearPMPJE",en.value()));
		resourceSetAttributes(m, atts);
	}   
}
