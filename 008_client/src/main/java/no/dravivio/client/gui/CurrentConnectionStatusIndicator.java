/*
 * Label that shows the Craft connection status of the NE named by the current profile's "ne"
 * property, prefixed "EM " when MgtUtil.isLCT() is true and "Craft " otherwise. The constructor
 * reads CraftConnectionStatus from the first WriteAccessPoller MBean for that NE and then
 * registers for notifications; cleanUp removes the listener. Each notification can update the
 * access label, open dialogs when its additional info sets ShowPopup, and switch between connected
 * and not-connected text from its State attribute. The fields connected, currentAccess and
 * currentAccessAsint carry state between notifications.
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

import org.apache.log4j.Category;

/**
 * The class displays the status of
 * the Craft connection
 */
public class CurrentConnectionStatusIndicator extends JLabel implements NotificationListener, ICleanUp {

	private static final long serialVersionUID = 7207227116863089544L;
	private static Category cat = Category.getInstance("client.gui.CurrentConnectionStatusIndicator");
	private static final String ATT_SHOW_POPUP = "ShowPopup";
	/**
	 * Cleared by a State of 3 and set again by any other State; while it is false, access
	 * notifications only show the not-connected text.
	 */
	private boolean connected = true;
	/**
	 * Holds the label of the last CraftConnectionStatus seen. It is empty until one arrives, and
	 * while it is empty a reconnect queries the poller.
	 */
	private String currentAccess = "";
	/**
	 * Stays -1 until an access value of 1 is seen and then stays 1, since nothing else assigns it.
	 * So the information dialog for that value appears at most once, and every later reconnect
	 * rewrites the poller.
	 */
	private int currentAccessAsint = -1;

	/**
	 * The class listens on notifications about the
	 * current status of the Craft connection
	 */
	public CurrentConnectionStatusIndicator() {
		// Starts blank and stays blank if no poller is found or the lookup fails.
		setText(currentAccess);
		MOID writeAccessPoller = null;
		String ip = getNeIp();
		RID rid = getRID(ip);
		MOIDList moidList = getMOIDList(rid);
		if ((moidList != null) && (moidList.size() > 0)) {
			writeAccessPoller = (MOID) moidList.get(0);
		}
		if (writeAccessPoller != null) {
			try {
				// Any exception, including one from a null status, is logged and the text is left
				// unchanged.
				AxxEnum connectionStatus = (AxxEnum) MgtUtil.getInstance().getAttribute(writeAccessPoller, "CraftConnectionStatus");
				String text = "";
				if (MgtUtil.isLCT()) {
					text = "EM ";
				} else {
					text = "Craft ";
				}
				setText(text + connectionStatus.getLabel());
			} catch (Exception e) {
				cat.error(e, e);
			}
		}
		setHorizontalTextPosition(CENTER);
		setVerticalTextPosition(TOP);
		setHorizontalAlignment(CENTER);
		setIconTextGap(0);
		if (!GUIUtil.IS_XP && !GUIUtil.IS_VISTA) {
			setPreferredSize(new Dimension(200, 18));
		}
		NotificationHandler handler = MgtUtil.getInstance().getNotificationHandler();
		// With no handler, no notifications arrive and the text set here never changes.
		if (handler != null) {
			TypeFilter scope = new TypeFilter(2);
			handler.addNotificationListener(this, scope, null);
		}
	}

	public void cleanUp() {
		NotificationHandler handler = MgtUtil.getInstance().getNotificationHandler();
		if (handler != null) {
			handler.removeNotificationListener(this);
		}
	}

	public void handleNotification(Notification notification, Object handback) {
		// Every notification is cast to AVCNotification, so another type throws
		// ClassCastException.
		AVCNotification avc = (AVCNotification) notification;
		Attribute accessAtt = avc.getAttributeList().getAttribute("CraftConnectionStatus");
		if (accessAtt != null) {
			// The label is stored even while disconnected, so it is ready when State reports a
			// connection again.
			currentAccess = ((AxxEnum) accessAtt.getValue()).getLabel();
			if (connected) {
				int newAccess = ((AxxEnum) accessAtt.getValue()).value();
				// Example: a first access value of 1 with ShowPopup true opens the dialog and
				// records 1; later values of 1 skip the dialog.
				if (newAccess == 1 && currentAccessAsint != newAccess) {
					if (avc.getAdditionalInfo() != null && avc.getAdditionalInfo().getAttribute(ATT_SHOW_POPUP) != null
							&& avc.getAdditionalInfo().getAttribute(ATT_SHOW_POPUP).getBooleanValue()) {
						DesktopWindow dw = DesktopWindow.getDesktopWindow(this);
						String text = "";
						if (MgtUtil.isLCT()) {
							text = "EM ";
						} else {
							text = "Craft ";
						}
						MessageDialog.showInformationDialog("Craft Access", text + currentAccess, dw);
					}
					currentAccessAsint = newAccess;
				}
				String text = "";
				if (MgtUtil.isLCT()) {
					text = "EM ";
				} else {
					text = "Craft ";
				}
				setText(text + currentAccess);
			} else {
				String text = "";
				if (MgtUtil.isLCT()) {
					text = "EM ";
				} else {
					text = "Craft ";
				}
				setText(text + "not connected.");
			}

			// AccessLost is read only in a notification that carries CraftConnectionStatus, and
			// when it is present, ShowPopup is expected in the same additional info.
			Attribute accessLost = avc.getAdditionalInfo() != null ? avc.getAdditionalInfo().getAttribute("AccessLost") : null;
			if (accessLost != null) {
				boolean alost = accessLost.getBooleanValue();
				if (alost) {
					if (avc.getAdditionalInfo().getAttribute(ATT_SHOW_POPUP).getBooleanValue()) {
						DesktopWindow dw = DesktopWindow.getDesktopWindow(this);
						MessageDialog.showWarningDialog("Write Access", "Write access lost", dw);
					}
				} else {
					if (avc.getAdditionalInfo().getAttribute(ATT_SHOW_POPUP).getBooleanValue()) {
						DesktopWindow dw = DesktopWindow.getDesktopWindow(this);
						MessageDialog.showWarningDialog("Write Access", "EM released write access. Reconnect to NE with\nadministrator or operator privileges for write access.\nWrite access is granted to the first Craft that reconnects.", dw);
					}
				}
			}
		}
		// State is handled after the access attribute, so in a notification carrying both, the
		// State text is the one left on the label.
		Attribute connectedAtt = avc.getAttributeList().getAttribute("State");
		if (connectedAtt != null) {
			int state = connectedAtt.getIntValue();
			if (state == 3) {
				connected = false;
				String text = "";
				if (MgtUtil.isLCT()) {
					text = "EM ";
				} else {
					text = "Craft ";
				}
				setText(text + "not connected.");
			} else {
				connected = true;
				String text = "";
				if (MgtUtil.isLCT()) {
					text = "EM ";
				} else {
					text = "Craft ";
				}
				// Once 1 has been seen, a reconnect writes CurrentWriteAccess false and
				// CraftConnectionStatus 1 to the poller, then reads the status back so the label
				// shows what the poller now reports. Failures are logged and the earlier label is
				// kept.
				if (currentAccessAsint == 1) {
					MOID writeAccessPoller = null;
					String ip = getNeIp();
					RID rid = getRID(ip);
					MOIDList moidList = getMOIDList(rid);
					if ((moidList != null) && (moidList.size() > 0)) {
						writeAccessPoller = (MOID) moidList.get(0);
					}
					try {
						MgtUtil.getInstance().setAttribute(writeAccessPoller, "CurrentWriteAccess", false);
						MgtUtil.getInstance().setAttribute(writeAccessPoller, "CraftConnectionStatus", new AxxEnum(currentAccessAsint));
					} catch (Exception e) {
						cat.error(e, e);
					}
					AxxEnum connectionStatus = null;
					try {
						connectionStatus = (AxxEnum) MgtUtil.getInstance().getAttribute(writeAccessPoller, "CraftConnectionStatus");
					} catch (Exception e) {
						cat.error(e, e);
					}
					if (connectionStatus != null) {
						currentAccess = connectionStatus.getLabel();
					}
				}
				// If no label is known yet, the poller is asked; if that fails, the label keeps
				// its previous text.
				if (!currentAccess.equals("")) {
					setText(text + currentAccess);
				} else {
					MOID writeAccessPoller = null;
					String ip = getNeIp();
					RID rid = getRID(ip);
					MOIDList moidList = getMOIDList(rid);
					if ((moidList != null) && (moidList.size() > 0)) {
						writeAccessPoller = (MOID) moidList.get(0);
					}
					AxxEnum connectionStatus = null;
					try {
						connectionStatus = (AxxEnum) MgtUtil.getInstance().getAttribute(writeAccessPoller, "CraftConnectionStatus");
					} catch (Exception e) {
						cat.error(e, e);
					}
					if (connectionStatus != null) {
						currentAccess = connectionStatus.getLabel();
						setText(text + currentAccess);
					}
				}
			}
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
		// Notifications share the same state fields and run in list order, so a later one can
		// overwrite an earlier one's text.
		Iterator<Notification> i = notifications.iterator();
		while (i.hasNext()) {
			// handle each notification
			Notification n = i.next();
			handleNotification(n, handback);
		}
	}

	/**
	 * Callers use only the first result, and a null RID is passed into the query as it is.
	 */
	private MOIDList getMOIDList(RID rid) {
		return MgtUtil.getInstance().getMgtService().queryMBeans(new MOID("no.dravivio.im.AXXEDGE.device.WriteAccessPoller", null, rid));
	}

	private RID getRID(String ip) {
		RID rid = null;
		if (ip != null) {
			rid = new RID(ip);
		}
		return rid;
	}

	private String getNeIp() {
		// A missing "ne" property yields null, which makes getRID return null.
		return ApplicationRunner.getCurrentProfile().getProperty("ne");
	}
}
