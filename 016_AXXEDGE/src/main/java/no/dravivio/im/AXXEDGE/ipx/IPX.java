/*
 * Manages IPX table sizes that apply only after a reset and prompts for a device restart when any
 * of them changes. The four setters each write through the resource under this moid and set
 * promptUser. The synchronized setAttributes resets the flag, delegates the whole list to the
 * superclass, and if a setter ran in that call it sends the user callback two choices: set Restart
 * to 1 on this object, or do nothing.
 */
package no.dravivio.im.AXXEDGE.ipx;

import java.util.ArrayList;

import no.dravivio.common.msg.Msg;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.cb.AttributeHolder;
import no.dravivio.mgt.cb.MgtActions;
import no.dravivio.mgt.cb.NoAction;
import no.dravivio.mgt.cb.SetAttributesAction;

/**
 * IPX
 */
public class IPX extends DefaultDynamicMBean {

	private static final String ATTR_FFT_AFTER   = "IpxFftMaxEntriesAfterReset";
	private static final String ATTR_FORW_AFTER  = "IpxForwardingMaxEntriesAfterReset";
	private static final String ATTR_SAP_AFTER   = "IpxSapMaxEntriesAfterReset";
	private static final String ATTR_SYS_AFTER   = "IpxSystemMaxEntriesAfterReset";

	private static final String ATTR_RESTART     = "Restart";

	/**
	 * Holds its value only across one setAttributes call, which clears it first; direct setter
	 * calls outside that method leave it raised until the next batch.
	 */
	private boolean promptUser = false;


	public IPX(MBeanInfo info) {
		super(info);
	}

	public void setIpxFftMaxEntriesAfterReset(Integer val) {
		resource.setAttribute(moid, ATTR_FFT_AFTER, val);
		this.promptUser = true;
	}

	public void setIpxForwardingMaxEntriesAfterReset(Integer val) {
		resource.setAttribute(moid, ATTR_FORW_AFTER, val);
		this.promptUser = true;
	}

	public void setIpxSapMaxEntriesAfterReset(Integer val) {
		resource.setAttribute(moid, ATTR_SAP_AFTER, val);
		this.promptUser = true;
	}

	public void setIpxSystemMaxEntriesAfterReset(Integer val) {
		resource.setAttribute(moid, ATTR_SYS_AFTER, val);
		this.promptUser = true;
	}

	public synchronized AttributeList setAttributes(AttributeList attributes) throws MBeanException, OperationException {
		// Cleared first, so only setters that run during this batch can cause a prompt.
		this.promptUser = false;
		AttributeList retval = super.setAttributes(attributes);

		if (this.promptUser) {
			propmtForRestart();
		}
		return retval;
	}

	private void propmtForRestart() {
		String text = "Device must be restarted before the change has any effect.\n";
		text += "Do you want to restart the device?";


		AttributeList setAtts = new AttributeList();
		setAtts.add(new Attribute(ATTR_RESTART, new Integer(1)));
		// The holder targets this object's own moid, so choosing restart writes Restart back
		// through this same bean.
		AttributeHolder holder = new AttributeHolder(this.moid, setAtts, false);
		ArrayList holderList = new ArrayList();
		holderList.add(holder);

		SetAttributesAction saa = new SetAttributesAction();
		saa.setAttributes(holderList);

		MgtActions actions = new MgtActions(new Msg(Msg.USER, 1, text));
		actions.addActions(saa);
		actions.addActions(new NoAction());

		this.context.getUserContext().getCallback().callback(actions);
	}


}
