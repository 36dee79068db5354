/*
 * Management object for the PM configuration; once it is created, it makes every table-valued
 * attribute load its rows by reading them through a table MBean proxy.
 */
package no.dravivio.bs.pm;

import no.dravivio.mgt.AxxMBTableMBean;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanAttributeInfo;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MBeanProxy;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.TableRef;

public class PMConfig extends DefaultDynamicMBean {

	private static final long serialVersionUID = 688327138961979127L;

	public PMConfig(MBeanInfo info) {
		super(info);
	}

	public void onCreate() {
		super.onCreate();

		MBeanInfo info = getMBeanInfo();
		MBeanAttributeInfo[] attInfos = info.getAttributes();
		for (int i = 0; i < attInfos.length; i++) {
			MBeanAttributeInfo attInfo = attInfos[i];
			// Table attributes: load their rows
			if (attInfo.getKind() == 2) {
				try {
					ManagementServer server = context.getManagementServer();
					TableRef tabRef = (TableRef) server.getAttribute(getId(),
							attInfo.getName());
					AxxMBTableMBean tabMBean = (AxxMBTableMBean) MBeanProxy
							.createInstance(tabRef.getMoid(), server);
					// The returned rows are discarded; the call is made only for the loading it
					// triggers.
					tabMBean.getRows();
				} catch (Exception e) {
					// A failure on any table aborts onCreate with this message, and the caught
					// exception is not attached.
					throw new OperationException(
							"Exception while loading PM configuration", getId());
				}
			}
		}
	}
}
