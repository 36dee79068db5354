/*
 * Managed object carrying one customer name attribute, stored through the inherited resource under
 * moid.
 */
package no.dravivio.im.common.customer;

import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;

public class Customer extends DefaultDynamicMBean {
	private static final long serialVersionUID = -1476338194744657677L;

	private static final String ATT_CUSTOMER_NAME = "CustomerName";

	public Customer(MBeanInfo mbeanInfo) {
		super(mbeanInfo);
	}

	/**
	 * The value is written to the resource before validate and sendAVC run with the same name and
	 * value.
	 */
	public void setCustomerName(String newName) {
		resource.setAttribute(moid, ATT_CUSTOMER_NAME, newName);
		validate(ATT_CUSTOMER_NAME, newName);
		super.sendAVC(ATT_CUSTOMER_NAME, newName);
	}
}
