/*
 * Shows the equipment's management mode as the text of a Swing label and keeps it current. The
 * constructor reads the mode once, synchronously, from the management service. It looks up the
 * managementInterfaces object for the configured equipment IP, reads its ManagementMode enum and
 * shows that enum's label under the SecureModeStatus constraint. It then subscribes to
 * notifications, and each notification carrying ManagementMode replaces the text with that
 * attribute's string value. The subscription stays until cleanUp is called, so the owner must call
 * it when the label is discarded.
 */
package no.dravivio.client.gui;

import java.awt.Dimension;
import java.util.Iterator;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.Env;
import no.dravivio.common.GUIUtil;
import no.dravivio.common.ICleanUp;
import no.dravivio.common.Logger;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.notification.AVCNotification;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationHandler;
import no.dravivio.mgt.notification.NotificationListener;
import no.dravivio.mgt.notification.filter.TypeFilter;

/**
 * This class shows the current secure mode status.
 *
 */
public class SecureModeStatus extends JLabel implements NotificationListener, ICleanUp {

	/**
	 * Constraint the raw enum value is re-attached to in getCurrentState, so getLabel returns this
	 * constraint's text for that value.
	 */
	private static final String CONSTRAINT = "no.dravivio.im.AXXEDGE.management.ManagementInterfaces:SecureModeStatus";
	/**
	 * Attribute name read at startup and looked up in each notification's attribute list.
	 */
	private static final String ATTR = "ManagementMode";

	private static final long serialVersionUID = 7207456416863089544L;

	private static Logger log = Logger.getLogger();

	/** Creates a new instance of SecureModeStatus */
	public SecureModeStatus() {
		super();
		setText(getCurrentState());
		setHorizontalTextPosition(SwingConstants.CENTER);
		setVerticalTextPosition(SwingConstants.TOP);
		setHorizontalAlignment(SwingConstants.CENTER);
		setIconTextGap(0);
		// A fixed 200x18 preferred size is set only when neither the XP nor the Vista flag of
		// GUIUtil is true; otherwise the label sizes itself to its text.
		if (!GUIUtil.IS_XP && !GUIUtil.IS_VISTA) {
			setPreferredSize(new Dimension(200,18));
		}
		// Registration happens after the initial text is set, so a change arriving before this
		// point is not shown.
		registerListner();
	}

	private void registerListner() {
		NotificationHandler handler = MgtUtil.getInstance()
				.getNotificationHandler();

		if (handler != null) {
			// Listens only to notifications passing type filter 2; without a handler the label
			// never updates after construction.
			TypeFilter scope = new TypeFilter(2);
			handler.addNotificationListener(this, scope, null);
		}
	}

	// --------------------------------------------------------------------------
	// Name : getCurrentState
	// Desc : Read out current secure mode state from the Mgt interface.
	// --------------------------------------------------------------------------
	private String getCurrentState() {
		AxxEnum sts = null;
		AxxEnum rc = null;
		try {
			// The equipment IP becomes the RID of the query MOID, narrowing the query to that
			// equipment's managementInterfaces objects.
			String ip = Env.getInstance().getString("EQUIPMENT.IP");
			ManagementServer mgr = MgtUtil.getInstance().getMgtService();
			// query the "managementInterfaces"
			MOID queryMOID = new MOID(null,
					"managementInterfaces", new RID(ip));
			MOIDList moids = mgr.queryMBeans(queryMOID);
			// No matching managementInterfaces object gives an empty label rather than an error.
			if (moids == null || moids.size() == 0) {
				return "";
			}

			// ask for the AXXEnum
			sts = (AxxEnum) MgtUtil.getInstance().getMgtService().getAttribute(
					(MOID) moids.get(0), ATTR);

			// relocate this to the correct constraint.
			rc = new AxxEnum(sts.value(), CONSTRAINT, sts.getContainerId());

			// Only the first matched object is read; the new enum keeps its value and container id
			// and only the constraint is swapped.
			return rc.getLabel();
		} catch (OperationException e) {
			log.error("OperationException "+e.getMessage());
		} catch (MBeanException e) {
		    log.error("MBeanException "+e.getMessage());
		}
		// Reached only after an OperationException or MBeanException has been logged, leaving the
		// label empty.
		return "";
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see no.dravivio.common.ICleanUp#cleanUp()
	 */
	public void cleanUp() {
		NotificationHandler handler = MgtUtil.getInstance()
				.getNotificationHandler();
		if (handler != null) {
			// Unregisters this label so the handler stops delivering notifications to it.
			handler.removeNotificationListener(this);
		}

	}

	/*
	 * (non-Javadoc)
	 *
	 * @see no.dravivio.mgt.notification.NotificationListener#handleNotification(
	 * no.dravivio.mgt.notification.Notification, java.lang.Object)
	 */
	public void handleNotification(Notification notification, Object handback) {
		// Every notification delivered here is treated as an AVCNotification; one without
		// ManagementMode leaves the text unchanged.
		AVCNotification avc = (AVCNotification) notification;
		AttributeList lst = avc.getAttributeList();
		Attribute ms = lst.getAttribute(ATTR);
		if (ms == null) {
			return;
		}

		// Unlike the startup path, the attribute's string is shown directly, with no constraint
		// relabeling.
		String mode = (String) ms.getValue();
		setText(mode);

	}

	/*
	 * (non-Javadoc)
	 *
	 * @see no.dravivio.mgt.notification.NotificationListener#handleNotifications(java.util.List,
	 *      java.lang.Object)
	 */
	public void handleNotifications(List<Notification> notifications,
			Object handback) {
		// The batch is handled in list order, so the last notification carrying ManagementMode
		// decides the final text.
		Iterator<Notification> i = notifications.iterator();
		while(i.hasNext()){
			Notification n = i.next();
			this.handleNotification(n, handback);
		}

	}

}
