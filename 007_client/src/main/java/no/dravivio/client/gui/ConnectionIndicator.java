/*
 * A label shows an online or offline icon that follows connection state reported by management
 * notifications. The constructor registers it with the NotificationHandler through a
 * TypeFilter(2), and cleanUp unregisters it. Each notification's "State" attribute decides the
 * state: 3 means disconnected, any other value means connected. Only changes of state pop up a
 * warning or information dialog, which replaces a still-visible earlier one. A lost connection
 * also runs the command configured as gui.connectivity_lost_command.
 */
package no.dravivio.client.gui;

import java.awt.Dimension;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JLabel;

import no.dravivio.client.gui.action.CommandManager;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.Env;
import no.dravivio.common.GUIUtil;
import no.dravivio.common.ICleanUp;
import no.dravivio.common.resource.ResourceService;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.notification.AVCNotification;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationHandler;
import no.dravivio.mgt.notification.NotificationListener;
import no.dravivio.mgt.notification.filter.TypeFilter;

public class ConnectionIndicator extends JLabel implements NotificationListener, ICleanUp {
	private static final ResourceService svc = ResourceService.getInstance();
	private static final Icon connectedIcon = svc.getImage("tiny/Online.gif");
	private static final Icon disconnectedIcon = svc.getImage("tiny/Offline.gif");
	/**
	 * Holds the last state shown; notifications repeating it change nothing.
	 */
	boolean connected = true;
	/**
	 * Holds the dialog from the last state change, disposed before the next one appears if still
	 * visible.
	 */
	DesktopWindow prevMsg;

	public ConnectionIndicator() {
		setText(null);
		setHorizontalTextPosition(CENTER);
		setVerticalTextPosition(TOP);
		setHorizontalAlignment(CENTER);
		setIconTextGap(0);
		if (!GUIUtil.IS_XP && !GUIUtil.IS_VISTA) {
			setPreferredSize(new Dimension(20, 18));
		}
		setConnected(true);

		NotificationHandler handler = MgtUtil.getInstance().getNotificationHandler();
		// Without a notification handler, the indicator stays connected.
		if (handler != null) {
			TypeFilter scope = new TypeFilter(2);
			handler.addNotificationListener(this, scope, null);
		}
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
		if (connected) {
			setIcon(connectedIcon);
			setToolTipText("Connected");
		} else {
			setIcon(disconnectedIcon);
			setToolTipText("Disconnected");
		}
	}

	public void handleNotification(final Notification notification, final Object handback) {
		// Notifications lacking a MOID or a State attribute are ignored.
		AVCNotification avc = (AVCNotification) notification;
		MOID moid = notification.getMeMoid();
		if (moid != null) {
			AttributeList alist = avc.getAttributeList();
			final Attribute stateAttribute = alist.getAttribute("State");
			if (stateAttribute != null) {
				int state = stateAttribute.getIntValue();
				final boolean stateConnected = state != 3;
				if (!stateConnected) {
					if (connected) {
						setConnected(false);
						// Dialogs and the command run only inside a DesktopWindow; the icon
						// updates regardless.
						final DesktopWindow dw = DesktopWindow.getDesktopWindow(this);
						if (dw != null) {
							if (prevMsg != null && prevMsg.isVisible()) {
								prevMsg.dispose();
							}
							prevMsg = MessageDialog.showWarningDialog("Connection", "$Connection.CONNECTION_LOST", dw);
							final String cmd = Env.getInstance().getString("gui.connectivity_lost_command");
							if (cmd != null) {
								CommandManager.getInstance().execute(cmd, Env.getInstance());
							}
						}
					}
				} else if (!connected) {
					setConnected(true);
					final DesktopWindow dw = DesktopWindow.getDesktopWindow(this);
					if (dw != null) {
						if (prevMsg != null && prevMsg.isVisible()) {
							prevMsg.dispose();
						}
						prevMsg = MessageDialog.showInformationDialog("Connection", "$Connection.CONNECTION_REGAINED", dw);
					}
				}
			}
		}
	}


	public void cleanUp() {
		final NotificationHandler handler = MgtUtil.getInstance().getNotificationHandler();
		if (handler != null) {
			handler.removeNotificationListener(this);
		}
	}


	public void handleNotifications(final List list, final Object handback) {
		// Entries go through handleNotification in list order, so only state changes within the
		// batch raise dialogs.
		Iterator i = list.iterator();
		while (i.hasNext()) {
			Notification n = (Notification) i.next();
			handleNotification(n, handback);
		}
	}
}
