/*
 * Manages PIM table sizes that take effect only after a device reset, and asks the user whether to
 * restart once any of them is written. Each setter writes its value through the resource under
 * this object's moid and raises promptUser. The synchronized setAttributes clears the flag, lets
 * the superclass apply the list, and, if a setter ran during that call, gives the user callback a
 * choice between setting Restart to 1 on this same object or doing nothing.
 */
package no.dravivio.im.AXXEDGE.ip;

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
 * PIM
 */
public class PIM extends DefaultDynamicMBean {

	private static final String ATTR_NEIGH_AFTER = "PimNeighbourMaxEntriesAfterReset";
	private static final String ATTR_ROUTE_AFTER = "PimRouteMaxEntriesAfterReset";
	private static final String ATTR_IF_AFTER = "PimInterfaceMaxEntriesAfterReset";

	private static final String ATTR_RESTART = "Restart";

	/**
	 * Shared by the setters and setAttributes; it only means something inside one setAttributes
	 * call, which clears it first.
	 */
	private boolean promptUser = false;


	public PIM(MBeanInfo info) {
		super(info);
	}

	public void setPimNeighbourMaxEntriesAfterReset(Integer val) {
		resource.setAttribute(moid, ATTR_NEIGH_AFTER, val);
		this.promptUser = true;
	}

	public void setPimRouteMaxEntriesAfterReset(Integer val) {
		resource.setAttribute(moid, ATTR_ROUTE_AFTER, val);
		this.promptUser = true;
	}

	public void setPimInterfaceMaxEntriesAfterReset(Integer val) {
		resource.setAttribute(moid, ATTR_IF_AFTER, val);
		this.promptUser = true;
	}

	public synchronized AttributeList setAttributes(AttributeList attributes) throws MBeanException, OperationException {
		// Cleared before delegating, so a flag left by an earlier direct setter call cannot prompt
		// for an unrelated batch.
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
		AttributeHolder holder = new AttributeHolder(this.moid, setAtts, false);
		ArrayList holderList = new ArrayList();
		holderList.add(holder);

		SetAttributesAction saa = new SetAttributesAction();
		saa.setAttributes(holderList);

		// The message carries the question, and the two actions added next are the answers
		// offered: restart, or leave the device as it is.
		MgtActions actions = new MgtActions(new Msg(Msg.USER, 1, text));
		actions.addActions(saa);
		actions.addActions(new NoAction());

		this.context.getUserContext().getCallback().callback(actions);
	}

}
