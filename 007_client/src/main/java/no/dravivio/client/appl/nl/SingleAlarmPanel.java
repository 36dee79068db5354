/*
 * Shows the newest notification as one headerless table row and can blink it, while keeping its
 * columns lined up with a larger notification table. handleNotification records the newest
 * notification by sequence number and starts a one-shot Swing timer. That timer's action puts the
 * row in the model and schedules a BlinkTask on a separate java.util.Timer, which toggles the
 * highlight of row 0. Columns follow the table given to setTableConfigMirror once
 * setAcceptModelChanges(true) registers this panel on that table's column model and scroll bar. An
 * SCM 2 alarm whose previous sequence equals the shown Id removes the row and asks the
 * NotificationContainer for a replacement.
 */
package no.dravivio.client.appl.nl;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.util.List;
import java.util.TimerTask;

import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import no.dravivio.client.gui.AxxScrollPane;
import no.dravivio.client.gui.AxxViewport;
import no.dravivio.client.gui.table.AxxTable;
import no.dravivio.client.gui.table.AxxTableColumnModel;
import no.dravivio.client.gui.table.AxxTableModel;
import no.dravivio.client.gui.table.TableHelper;
import no.dravivio.client.util.GUIMOIDContainer;
import no.dravivio.common.Env;
import no.dravivio.common.ICleanUp;
import no.dravivio.common.IEnvParam;
import no.dravivio.mgt.notification.AlarmNotification;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationListener;

public class SingleAlarmPanel extends JPanel implements NotificationListener,
		TableColumnModelListener, ICleanUp, AdjustmentListener, IEnvParam {
	// The main table.
	private AxxTable table = new AxxTable();
	private AxxScrollPane scroll = new AxxScrollPane(table);
	private Notification lastAlarm;
	private AxxTableModel model = new AxxTableModel();

	/**
	 * Starts true so the constructor creates a blink timer; setParams turns blinking off unless
	 * its env sets "blink".
	 */
	private boolean blink = true;
	private int blinkDelay = 500;
	private int blinkCount = 3;
	private java.util.Timer blinkTimer;
	private TimerTask blinkTask;
	// To fix column model changes
	private JTable mirrorTable;
	private JScrollBar mirrorScroll;
	private boolean hasListener = false;
	private Env params;
	/**
	 * Written by BlinkTask on the java.util.Timer thread and read by blinkRenderer while painting.
	 */
	public boolean blinkSelect = false;
	public TableCellRenderer actualRenderer;
	private NotificationContainer notifContainer;

	/**
	 * Passes blinkSelect in place of the real selection flag, so a cell looks selected exactly
	 * while the blink is on; actualRenderer must be set before this paints, because it is
	 * dereferenced without a check.
	 */
	TableCellRenderer blinkRenderer = new TableCellRenderer() {
		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {
			// Hilight the selected row
			return actualRenderer.getTableCellRendererComponent(table, value,
					blinkSelect, hasFocus, row, column);
		}
	};

	public SingleAlarmPanel() {
		setLayout(new BorderLayout());
		add(scroll, BorderLayout.CENTER);
		table.setHideHeader(true);
		((AxxViewport) scroll.getViewport()).setText("");
		table.setRowSelectionAllowed(false);
		setPreferredSize(new Dimension(300, 22));

		scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		// Both scroll bars stay hidden; the horizontal position is driven only by
		// adjustmentValueChanged.
		scroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);

		table.setModel(model);
		setBlink(blink);

	}

	public void setNotificationContainer(NotificationContainer container) {
		this.notifContainer = container;
	}

	public void setConfig(Env config) {
		if (config != null) {
			TableHelper.setTableSettings(table, config);
		}
	}

	public void cleanUp() {
		// Stop the timer if not already stopped
		if (blinkTimer != null) {
			blinkTimer.cancel();
		}
	}

	/**
	 * The column model of this is a mirror of the table from the main list. The
	 * mirroring involves table column width, column order and visibility
	 * @param table The main AxxTable
	 */
	public void setTableConfigMirror(JTable table, JScrollBar scroll) {
		this.mirrorTable = table;
		this.mirrorScroll = scroll;
	}

	public void setAcceptModelChanges(boolean accept) {
		// setTableConfigMirror must come first, since mirrorTable and mirrorScroll are
		// dereferenced here; hasListener keeps repeated calls with true from registering twice.
		if (accept && !hasListener) {
			mirrorTable.getColumnModel().addColumnModelListener(this);
			mirrorScroll.addAdjustmentListener(this);
		} else if (!accept && hasListener) {
			mirrorTable.getColumnModel().removeColumnModelListener(this);
			mirrorScroll.removeAdjustmentListener(this);
		}
		hasListener = accept;
	}

	public void adjustmentValueChanged(AdjustmentEvent e) {
		scroll.getHorizontalScrollBar().setValue(e.getValue());
	}

	public void initRenderers() {
		NotificationList.initRenderers(table);
	}

	public void setBlink(boolean blink) {
		this.blink = blink;
		// The blinkTimer is created and destroyed.
		if (blinkTimer != null)
			blinkTimer.cancel();
		if (blink)
			blinkTimer = new java.util.Timer();
		else
			blinkTimer = null;
	}

	private Timer updateTimer = new Timer(1000, new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (lastAlarm != null) {
				// Clearing first keeps the model at a single row, which is why BlinkTask can
				// hard-code row 0.
				model.removeAll();
				model.add(lastAlarm);
				if (blinkTimer != null) {
					// Without this, an older task would keep toggling the same blinkSelect flag
					// alongside the new one.
					if (blinkTask != null)
						blinkTask.cancel();
					blinkTask = new BlinkTask();
					// The first toggle comes after blinkDelay ms, and then one every blinkDelay
					// ms.
					blinkTimer.schedule(blinkTask, blinkDelay, blinkDelay);
				}
			}
		}
	});

	class BlinkTask extends TimerTask {
		int cnt = 0;

		public void run() {
			blinkSelect = !blinkSelect;
			table.setHilightRow(blinkSelect ? 0 : -1);
			table.repaint();
			cnt++;
			// Starting from off with blinkCount 3: ticks 1 to 7 alternate on and off, and tick 7
			// (cnt 7 > 6) is on, so it continues; tick 8 turns it off and cancels. That gives four
			// lit phases and ends unlit.
			if (cnt > blinkCount * 2 && !blinkSelect) {
				cancel();
			}
		}
	}

	public void columnAdded(TableColumnModelEvent e) {
		rebuildColumns();
	}

	public void columnRemoved(TableColumnModelEvent e) {
		rebuildColumns();
	}

	/**
	 * Builds a fresh column model in the mirror's view order, copying each identifier and
	 * preferred width; the model index comes from this panel's own model, looked up by that
	 * identifier.
	 */
	public void rebuildColumns() {
		AxxTableColumnModel fromcm = (AxxTableColumnModel) mirrorTable
				.getColumnModel();
		AxxTableColumnModel cm = new AxxTableColumnModel();
		int cnt = fromcm.getColumnCount();

		for (int i = 0; i < cnt; i++) {
			TableColumn tc = fromcm.getColumn(i);
			TableColumn newtc = new TableColumn();
			String id = tc.getIdentifier().toString();
			newtc.setIdentifier(id);
			newtc.setPreferredWidth(tc.getPreferredWidth());
			int idx = model.getColumnIndex(id);
			newtc.setModelIndex(idx);
			cm.addColumn(newtc);
		}
		table.setColumnModel(cm);
	}

	public void columnMoved(TableColumnModelEvent e) {
		int from = e.getFromIndex();
		int to = e.getToIndex();
		if (from != to) {
			// From and to are view positions, so this stays correct only while both column models
			// hold the same columns in the same order.
			table.moveColumn(from, to);
		}
	}

	public void columnMarginChanged(ChangeEvent e) {
		updateWidths();
	}

	private void updateWidths() {
		TableColumnModel cm = mirrorTable.getColumnModel();

		int cnt = cm.getColumnCount();
		for (int i = 0; i < cnt; i++) {
			TableColumn tc = cm.getColumn(i);
			int w = tc.getWidth();
			String name = mirrorTable.getColumnName(i);
			// JTable.getColumn matches by identifier and throws IllegalArgumentException when
			// nothing matches, so the mirror's column names must equal the identifiers copied in
			// rebuildColumns.
			TableColumn thistc = table.getColumn(name);
			thistc.setPreferredWidth(w);
		}

	}

	public void columnSelectionChanged(ListSelectionEvent e) {
	}

	/**
	 * The argument is ignored; the env stored by setParams is returned.
	 */
	public Env getParams(Env env) {
		return params;
	}

	public void setParams(Env env) {
		this.params = env;
		if (env != null) {
			blinkDelay = env.getInt("delay", 500);
			blinkCount = env.getInt("count", 3);
			// Blinking is off unless the env enables it, even though the constructor enabled it.
			setBlink(env.getBoolean("blink", false));
		}
	}

	public void handleNotification(Notification notification, Object handback) {
		// This branch never displays the notification itself; it only checks whether it replaced
		// the shown one.
		if (notification.getSCM() == 2) {
			if (notification instanceof AlarmNotification) {
				if (lastAlarm != null) {
					AlarmNotification alarm = (AlarmNotification) notification;
					// lastid is the id of the last shown state alarm
					Object id = lastAlarm.get("Id");
					if (id != null) {
						long lid = Long.parseLong(id.toString());
						if (lid == alarm.getPreviousSequence()) {
							// The lastAlarm id was replaced, which means that
							// the
							// alarm is no longer here - but perhaps there is
							// another alarm which can be shown instead...
							lastAlarm = null;
							model.removeAll();
							// Find the alarm with the highest id.
							Notification newLast = (Notification) notifContainer
									.findWithHighestId(lid);
							// If an alarm is found, show it.
							if (newLast != null) {
								// lastAlarm is now null, so if the replacement's SCM is not 2, the
								// else branch accepts it whatever its sequence number.
								handleNotification(newLast, null);
							}
						}
					}
				}
			}
		} else if (lastAlarm == null
				|| notification.getSequenceNumber() > lastAlarm
						.getSequenceNumber()) {
			// Only a strictly higher sequence number replaces the shown notification; equal or
			// older ones are dropped.
			lastAlarm = notification;
			GUIMOIDContainer.getInstance().convert(notification);
			// The model is not touched here; updateTimer's action adds the row on the event thread
			// about one second later.
			updateTimer.setRepeats(false);
			updateTimer.start();
		}
	}

	public void handleNotifications(List arg0, Object arg1) {
	}

	public void clearCurrent() {
		model.removeAll();
		lastAlarm = null;
		// Discards a pending one-second update; its action would also find lastAlarm null and add
		// nothing.
		updateTimer.stop();
	}
}
