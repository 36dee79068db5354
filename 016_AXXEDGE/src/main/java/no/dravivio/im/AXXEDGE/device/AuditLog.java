/*
 * Audit log management bean; all behaviour comes from the inherited bean.
 */
package no.dravivio.im.AXXEDGE.device;

import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;

public class AuditLog extends DefaultDynamicMBean {
	public AuditLog(MBeanInfo minfo) {
		super(minfo);
	}
	
}
