/*
 * Label that shows the EMConnectionStatus of the first WriteAccessPoller MBean for the NE named by
 * the current profile's "ne" property. The constructor lays out the label, registers for
 * notifications and then reads the current status once; cleanUp removes the listener. After that,
 * only notifications that carry EMConnectionStatus change the text.
 */
package no.dravivio.client.gui;

import java.awt.Dimension;
import java.util.Iterator;
import java.util.List;

import javax.swing.JLabel;

import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.GUIUtil;
import no.dravivio.common.ICleanUp;
import no.dravivio.common.as.ApplicationRunner;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.notification.AVCNotification;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationHandler;
import no.dravivio.mgt.notification.NotificationListener;
import no.dravivio.mgt.notification.filter.TypeFilter;

/**
 * The class displays the status of EM Connection
 */
public class EmConnectionStatusIndicator extends JLabel implements ICleanUp, NotificationListener {
	private static final long serialVersionUID = -3262694010598053346L;

	/**
	 * The class listens on notifications about the current status of the EM
	 * Connection
	 */
	public EmConnectionStatusIndicator() {
		setText("");
		setHorizontalTextPosition(CENTER);
		setVerticalTextPosition(TOP);
		setHorizontalAlignment(CENTER);
		setIconTextGap(0);
		if (!GUIUtil.IS_XP && !GUIUtil.IS_VISTA) {
			setPreferredSize(new Dimension(200, 18));
		}
		NotificationHandler handler = MgtUtil.getInstance().getNotificationHandler();
		if (handler != null) {
			TypeFilter scope = new TypeFilter(2);
			handler.addNotificationListener(this, scope, null);
		}
		// This runs after registration, and the returned status is ignored here.
		getEMStaus();
	}

	/**
	 * Shows and returns the poller's current status. It returns null and leaves the text unchanged
	 * when no poller is found or reading fails; exceptions, including one from a null status, are
	 * printed rather than thrown.
	 */
	private AxxEnum getEMStaus() {
		MOID writeAccessPoller = null;
		String ip = ApplicationRunner.getCurrentProfile().getProperty("ne");
		RID rid = null;
		if (ip != null) {
			rid = new RID(ip);
		}
		MOIDList moidList = MgtUtil.getInstance().getMgtService().queryMBeans(new MOID("no.dravivio.im.AXXEDGE.device.WriteAccessPoller", null, rid));
		AxxEnum connectionStatus = null;
		if ((moidList != null) && (moidList.size() > 0)) {
			writeAccessPoller = (MOID) moidList.get(0);
		}

		if (writeAccessPoller != null) {
			try {
				connectionStatus = (AxxEnum) MgtUtil.getInstance().getAttribute(writeAccessPoller, "EMConnectionStatus");
				setText(connectionStatus.getLabel());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return connectionStatus;
	}

	public void cleanUp() {
		NotificationHandler handler = MgtUtil.getInstance().getNotificationHandler();
		if (handler != null) {
			handler.removeNotificationListener(this);
		}
	}

	public void handleNotification(Notification notification, Object handback) {
		AVCNotification avc = (AVCNotification) notification;
		Attribute att = avc.getAttributeList().getAttribute("EMConnectionStatus");
		if (att != null) {
			// Notifications without EMConnectionStatus leave the text as it is, and every
			// notification must be an AVCNotification.
			setText(((AxxEnum) att.getValue()).getLabel());
		}
	}

	/**
	 * The handler function for a list of received notifications.
	 *
	 * @param notifications
	 *          the list of notifications received
	 * @param handback
	 *          the object passed as handback from the observable
	 */
	public void handleNotifications(List<Notification> notifications, Object handback) {
		// Each notification goes to handleNotification in list order, so the last status in the
		// list is the one left on the label.
		Iterator<Notification> i = notifications.iterator();
		while (i.hasNext()) {
			// handle each notification
			Notification n = i.next();
			handleNotification(n, handback);
		}
	}
}
