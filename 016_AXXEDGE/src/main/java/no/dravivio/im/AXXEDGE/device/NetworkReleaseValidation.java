/*
 * Changes the enum type of SoftwareType in attribute reads to match the row's context.
 * super.getAttributes fetches the values, and for any context other than <Device> the SoftwareType
 * entry is rebuilt with the same number but under the module enum (for <Module>) or the remote
 * enum (for anything else).
 */
package no.dravivio.im.AXXEDGE.device;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;

public class NetworkReleaseValidation extends DefaultDynamicMBean {


	private static final String ATTR_SWTYPE = "SoftwareType";
	private static final String ENUM_MODULE = "no.dravivio.im.AXXEDGE.device." +
			"NetworkRelaseValidation:SwTypeModule";
	private static final String ENUM_REMOTE = "no.dravivio.im.AXXEDGE.device." +
			"NetworkRelaseValidation:SwTypeRemote";
	private static final String CTX_DEVICE = "<Device>";
	private static final String CTX_MODULE = "<Module>";
	
	public NetworkReleaseValidation(MBeanInfo info) {
		super(info);
	}
	
	public AttributeList getAttributes(String[] attributes) {
		
		AttributeList retval = super.getAttributes(attributes);
		
		// find out if we have to replace SWTYPE here
		String ctx = moid.getContext();
		// Rows in the <Device> context return exactly what super gives.
		if (!ctx.equals(CTX_DEVICE)) {
			// we need to replace
			String enumId = ctx.equals(CTX_MODULE) ? ENUM_MODULE : ENUM_REMOTE;
			
			// take out the attribute to be replaced
			Attribute swType = retval.removeAttribute(ATTR_SWTYPE);
			// Nothing is re-added when SoftwareType was not requested or not returned.
			if (swType != null) {
				AxxEnum value = (AxxEnum)swType.getValue();
				// Only the enum type changes; for example value 2 under the original type becomes
				// value 2 under the module enum.
				AxxEnum repla = new AxxEnum(value.value(),enumId);
				retval.add(ATTR_SWTYPE,repla); 
			}
		}
		return retval;
	}
	
}
