/*
 * Tracks several processes as table rows (identifier, status object, current message) under an
 * overall progress bar, with a collapsible HTML detail pane for the selected row. feedback() is
 * the entry point. For each MultiFeedback it updates or appends rows, takes overall progress from
 * an overall-status entry or else from an average, and notifies IFeedbackStateListeners of
 * failures and completion. Swing updates are queued with invokeLater. Once progress reaches 100, a
 * timer sets clearTable, so the next feedback call starts from an empty table. The toggle button
 * animates the detail pane open or shut from a background thread.
 */
package no.dravivio.client.gui.feedback;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import no.dravivio.client.gui.AxxProgressBar;
import no.dravivio.client.gui.AxxScrollPane;
import no.dravivio.client.gui.border.AxxFormBorder;
import no.dravivio.client.gui.renderers.StatusRenderer;
import no.dravivio.client.gui.table.AxxTable;
import no.dravivio.client.gui.table.AxxTableModel;
import no.dravivio.client.gui.table.GUIMOIDRenderer;
import no.dravivio.client.util.GUIMOID;
import no.dravivio.common.AxxTimer;
import no.dravivio.common.GUIUtil;
import no.dravivio.common.val.MultiFeedback;
import no.dravivio.common.val.ProcessStatus;
import no.dravivio.im.common.feedback.IMultiStatusFeedback;
import no.dravivio.mgt.MOID;

public class ProcessFeedbackPanel extends JPanel {
	private static final Border BORDER = new CompoundBorder(new CompoundBorder(new EmptyBorder(5, 5, 5, 5), new AxxFormBorder()), new EmptyBorder(2, 2, 2, 2));

	private static final Border NO_BORDER = new CompoundBorder(new CompoundBorder(new EmptyBorder(5, 5, 5, 5), new EmptyBorder(1, 1, 1, 1)), new EmptyBorder(2, 2, 2, 2));

	/**
	 * Marks that no overall-status entry set newProgress. It is kept apart from -1, which ends
	 * that search.
	 */
	private static final int UNITIALIZED = -12345;

	public static final String KEY_PID = "Network Element";
	public static final String KEY_STATUS = "Progress";
	public static final String KEY_MESSAGE = "Current Operation";

	private static final String BTN_TEXT_SHOW = "Show Details >>";
	private static final String BTN_TEXT_HIDE = "Hide Details <<";
	private static final String UNKNOWN = "Unknown";

	private AxxProgressBar overallProgress;
	private JScrollPane tableScroller;
	private JScrollPane detailScroller;
	private JEditorPane detail;

	/**
	 * Holds IFeedbackStateListener instances, which are cast when events fire. errors holds only
	 * the failed statuses from the latest feedback call.
	 */
	private ArrayList errorListeners = new ArrayList();
	private ArrayList errors = new ArrayList();

	private JPanel bottom;

	private ProcessStatus currentlySelected;
	private JPanel toggleButtonPanel;
	private JToggleButton detailToggle;
	private AxxTable processTable;
	private AxxTableModel processModel;

	/**
	 * Only the height is used, as the full size of the detail animation. The width always comes
	 * from bottom's preferred width.
	 */
	private Dimension detailTargetSize = new Dimension(0, 150);

	/**
	 * The fractions sum to 1.0, so the eight steps together cover the target height. Each step is
	 * truncated to int, so for a target of 150 the steps are 1, 3, 4, 7, 10, 15, 43 and 64, which
	 * end at 147.
	 */
	private static final float[] ANIMATION_STEPS = new float[] { .01f, .02f, .03f, .05f, .07f, .10f, .29f, .43f };
	private static final int ANIMATION_LENGTH = ANIMATION_STEPS.length;
	private static final int ANIMATION_PAUSE_PER_STEP = 20;

	private AxxTimer timer;

	/**
	 * Starts true so the first feedback call empties the model. The completion timer sets it back
	 * to true.
	 */
	private boolean clearTable = true;

	public ProcessFeedbackPanel() {
		this(true, true);
	}

	/**
	 * With showDetails false, the bottom panel (progress bar, toggle and details) is still built
	 * but never added to this panel.
	 */
	public ProcessFeedbackPanel(boolean showDetails, boolean whiteBg) {
		setLayout(new BorderLayout());
		if (whiteBg) {
			setBackground(Color.WHITE);
			setOpaque(true);
		}
		// initialize the table:
		tableScroller = new AxxScrollPane();
		tableScroller.setBorder(new CompoundBorder(new EmptyBorder(5, 5, 0, 5), new AxxFormBorder()));
		tableScroller.setOpaque(false);

		processTable = new AxxTable();
		processTable.addRenderer(KEY_STATUS, new StatusRenderer());
		processTable.addRenderer(KEY_PID, new GUIMOIDRenderer());

		processTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		processModel = new AxxTableModel();
		processModel.addColumn(KEY_PID);
		processModel.addColumn(KEY_STATUS);
		processModel.addColumn(KEY_MESSAGE);

		processTable.setModel(processModel);

		ListSelectionModel rowSM = processTable.getSelectionModel();
		rowSM.addListSelectionListener(new ListSelectionListener() {
			// Single selection mode makes the minimum index the selected row. The detail is
			// rebuilt from the ProcessStatus stored in that row's KEY_STATUS cell.
			public void valueChanged(ListSelectionEvent e) {
				// Ignore extra messages.
				if (e.getValueIsAdjusting()) {
					return;
				} else {
					ListSelectionModel lsm = (ListSelectionModel) e.getSource();
					if (lsm.isSelectionEmpty()) {
						return;
					}
					int selectedRow = lsm.getMinSelectionIndex();
					currentlySelected = (ProcessStatus) processModel.getRow(selectedRow).get(KEY_STATUS);
					updateDetail(currentlySelected);
				}
			}
		});

		tableScroller.setViewportView(processTable);

		// Init. the detail information:
		detailScroller = new JScrollPane();
		detailScroller.setOpaque(false);
		// Hidden until the toggle action expands it.
		detailScroller.setVisible(false);

		detail = new JEditorPane();
		detail.setContentType("text/html");
		detail.setEditable(false);
		detail.setFont(getFont());
		detail.setBackground(Color.white);
		detail.setBorder(new EmptyBorder(5, 5, 5, 5));

		detailScroller.setViewportView(detail);
		detailScroller.setBorder(new CompoundBorder(new EmptyBorder(5, 5, 0, 5), new AxxFormBorder()));

		bottom = new JPanel(new BorderLayout());
		bottom.setOpaque(false);

		// Initilaize the progress bar:
		bottom.add(overallProgress = new AxxProgressBar(0, 100), BorderLayout.SOUTH);

		setProgressBorderVisible(true);
		overallProgress.setOpaque(false);

		// Initialize the details-expand button:
		detailToggle = new JToggleButton(new ToggleDetailAction());
		detailToggle.setMinimumSize(new Dimension(50, (int) detailToggle.getPreferredSize().getHeight()));
		toggleButtonPanel = new JPanel(new BorderLayout());
		toggleButtonPanel.setBorder(new EmptyBorder(5, 0, 5, 5));
		toggleButtonPanel.setOpaque(false);
		toggleButtonPanel.add(detailToggle, BorderLayout.CENTER);
		bottom.add(toggleButtonPanel, BorderLayout.EAST);

		add(tableScroller, BorderLayout.CENTER);
		bottom.add(detailScroller, BorderLayout.NORTH);
		if (showDetails) {
			add(bottom, BorderLayout.SOUTH);
		}
		processModel.setMonitorAdd(false);
	}

	/**
	 * On XP, passing true leaves the existing border as it is. NO_BORDER keeps the same outer
	 * 5-pixel and inner 2-pixel padding as BORDER, with a 1-pixel empty border in place of the
	 * form border.
	 */
	public void setProgressBorderVisible(boolean visible) {
		if (visible) {
			if (!GUIUtil.IS_XP) {
				overallProgress.setBorder(BORDER);
			}
		} else {
			overallProgress.setBorder(NO_BORDER);
		}
	}

	public AxxTable getTable() {
		return processTable;
	}

	public void setDetailHeight(int maxHeight) {
		detailTargetSize = new Dimension(0, maxHeight);
	}

	public void setDetailButtonShowing(boolean show) {
		toggleButtonPanel.setVisible(show);
	}

	public void setOverallProgressStringPainted(boolean paint) {
		overallProgress.setStringPainted(paint);
	}

	/**
	 * Listeners run on whichever thread calls feedback; they are not queued with invokeLater.
	 */
	private void fireAllFinished() {
		Iterator i = errorListeners.iterator();
		while (i.hasNext()) {
			((IFeedbackStateListener) i.next()).allProcessesFinished();
		}
	}

	private void fireErrorOccurred(ProcessStatus[] s) {
		Iterator i = errorListeners.iterator();
		while (i.hasNext()) {
			((IFeedbackStateListener) i.next()).errorOccurred(s);
		}
	}

	public void addStateListener(IFeedbackStateListener listener) {
		errorListeners.add(listener);
	}

	public void removeStateListener(IFeedbackStateListener listener) {
		errorListeners.remove(listener);
	}

	/**
	 * Does nothing while the editor pane reports itself not visible. Messages are appended to the
	 * HTML as they are, each after a line break, and failed statuses add a red error block.
	 */
	private void updateDetail(ProcessStatus ps) {
		if (detail.isVisible()) {
			StringBuffer detailBuffer = new StringBuffer();
			String[] messages = ps.getAllMsgs();

			detailBuffer.append("<html><head><style type=\"text/css\">body { font-family : ");
			detailBuffer.append(getFont().getFamily());
			detailBuffer.append("; font-size: 11pt }  .error { color: red }</style></head><body>");
			detailBuffer.append("<p><b>Details for ");
			Object pid = ps.getProcessIdentifier();
			if (pid == null) {
				pid = UNKNOWN;
			}
			if (pid instanceof MOID) {
				detailBuffer.append(GUIMOID.getInstance((MOID) pid).getLabel());
			} else {
				detailBuffer.append(pid.toString());
			}
			detailBuffer.append("</b></p>");

			for (int i = 0; i < messages.length; i++) {
				detailBuffer.append("<br>");
				detailBuffer.append(messages[i]);
			}

			// status 3: failed
			if (ps.getStatus() == 3) {
				detailBuffer.append("<div class=\"error\">" + ps.getErrorDescription() + "</div>");
			}

			detail.setText(detailBuffer.toString());
		}
	}

	/**
	 * The clear happens before the null check, so even a null call empties a table that is waiting
	 * to be cleared.
	 */
	public synchronized void feedback(MultiFeedback allFeeds) {
		if (clearTable) {
			processModel.removeAll();
			clearTable = false;
		}
		if (allFeeds == null) {
			return;
		}

		// Clear the errors, so only those of this call are reported.
		errors.clear();

		// Read before any rows are added. New rows only go to the end, so this index still points
		// at the same row afterwards.
		int selectedRow = processTable.getSelectedRow();

		int newProgress = UNITIALIZED;

		// Examine if there is a _totalprogress -> giving only the overall
		// progress associated
		Iterator iter = allFeeds.iterator();
		// Takes the progress of the last overall-status entry, but stops scanning as soon as that
		// progress is -1.
		while (newProgress != -1 && iter.hasNext()) {
			ProcessStatus ps = (ProcessStatus) iter.next();
			Object pid = ps.getProcessIdentifier();
			if (pid != null && pid.equals(IMultiStatusFeedback.MOID_OVERALL_STATUS)) {
				newProgress = ps.getProgress();
			}
		}

		// Update the table rows and sum up the progress:
		int overall = 0;
		Iterator iter1 = allFeeds.iterator();
		while (iter1.hasNext()) {
			ProcessStatus s = (ProcessStatus) iter1.next();
			Object pid = s.getProcessIdentifier();
			if (pid == null) {
				pid = UNKNOWN;
			}
			// Rows are matched on the string form of the identifier in the KEY_PID column. A new
			// row for a MOID stores its GUIMOID instead.
			int processIndex = processModel.getRowIndex(KEY_PID, pid.toString());
			Map m = processIndex != -1 ? processModel.getRow(processIndex) : new HashMap();
			if (processIndex == -1) {

				if (pid != null && pid instanceof MOID) {
					GUIMOID gm = GUIMOID.getInstance((MOID) pid);
					m.put(KEY_PID, gm);
				} else {
					m.put(KEY_PID, pid);
				}
				m.put(KEY_STATUS, s);
				m.put(KEY_MESSAGE, s.getMsg());
				processModel.addLast(m);
			} else {
				// Note: Here, we update the data, NOT the actual component (the
				// renderer should pick up our little trick of storing the
				// ProcessStatus object directly in the Map for this row)
				m.put(KEY_MESSAGE, s.getMsg());
				m.put(KEY_STATUS, s);

				// The row Map was changed in place, so both cells are announced for the renderers
				// to redraw.
				processModel.fireTableCellUpdated(processIndex, processModel.getColumnIndex(KEY_STATUS));
				processModel.fireTableCellUpdated(processIndex, processModel.getColumnIndex(KEY_MESSAGE));
			}

			// If we don't have a _totalprogress, update accordingly when we hit
			// the other messages (status 1: in progress, 2: finished, 3: failed)
			if (newProgress == UNITIALIZED) {
				if (s.getStatus() == 1) {
					overall += s.getProgress();
				} else if (s.getStatus() == 2) {
					overall += 100;
				} else if (s.getStatus() == 3) {
					errors.add(s);
				}
			}
		}

		// If we haven't found a _totalprogress, calculate the average progress
		if (newProgress == UNITIALIZED) {
			// Worked example: three rows at 50 in progress, finished and failed give overall 150
			// and divisor 3 - 1 = 2, so progress is 75. The row count includes rows from earlier
			// calls that are missing from this feed.
			int numberOfProcesses = processModel.getRowCount();
			// Failed processes are left out of the average.
			// This avoids divide by zero
			int divisor = (numberOfProcesses - errors.size());

			if (divisor <= 0) {
				divisor = 1;
			}
			// Integer division, so the result is truncated.
			newProgress = overall / divisor;
		}

		// Update details if there's a current selection:
		if (selectedRow > -1) {
			// Read again because this row's status object may have just been replaced.
			currentlySelected = (ProcessStatus) processModel.getRow(selectedRow).get(KEY_STATUS);
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					updateDetail(currentlySelected);
				}
			});
		}

		// Update progress:
		final int progress = newProgress;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				overallProgress.setValue(progress);
			}
		});

		// Fires on every call that contains failures, so a process that stays failed is reported
		// again each time.
		if (errors.size() > 0) {
			fireErrorOccurred((ProcessStatus[]) errors.toArray(new ProcessStatus[0]));
		}

		// Only an exact 100 counts as done. The null check keeps only one reset timer pending.
		if (newProgress == 100) {
			fireAllFinished();
			if (timer == null) {
				timer = new AxxTimer(new Runnable() {
					// Runs after the AxxTimer delay of 2000. It clears nothing itself; it sets
					// flags so the next feedback call clears the table, and it zeroes the bar.
					public void run() {
						clearTable = true;
						timer = null;
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								overallProgress.setValue(0);
							}
						});
					}
				}, 2000);
				timer.start();
			}
		}

		// Repaint the table:
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				processTable.repaint();
			}
		});

	}

	private class ToggleDetailAction extends AbstractAction {

		public ToggleDetailAction() {
			super(BTN_TEXT_SHOW);
		}

		public void actionPerformed(ActionEvent e) {
			// The toggle state and width are captured on the event thread before the animation
			// thread starts.
			final boolean showing = detailToggle.isSelected();
			final int w = bottom.getPreferredSize().width;
			// The background thread sleeps between steps so the event thread is not blocked. Each
			// resize is queued back with invokeLater.
			new Thread(new Runnable() {
				public void run() {
					float lastHeight = 0, newHeight = 0;
					int heightChange, i = 0;
					if (showing) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								detailToggle.setText(BTN_TEXT_HIDE);
								detailScroller.setPreferredSize(new Dimension(w, 0));
								detailScroller.setVisible(true);
							}
						});
						// Grows the detail by each step's share of the target height and passes
						// the negative amount so the table shrinks by the same pixels.
						for (i = 0; i < ANIMATION_LENGTH; i++) {
							heightChange = (int) (detailTargetSize.height * ANIMATION_STEPS[i]);
							newHeight = lastHeight + heightChange;
							resizeStep(w, (int) newHeight, -heightChange);
							lastHeight = newHeight;
							paintAndPause();
						}
					} else {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								detailToggle.setText(BTN_TEXT_SHOW);
							}
						});
						// Collapse starts from the full target height and subtracts the same
						// truncated steps. For 150 it ends at 3, and then the pane is hidden.
						lastHeight = detailTargetSize.height;
						for (i = 0; i < ANIMATION_LENGTH; i++) {
							heightChange = (int) (detailTargetSize.height * ANIMATION_STEPS[i]);
							newHeight = lastHeight - heightChange;
							resizeStep(w, (int) newHeight, heightChange);
							lastHeight = newHeight;
							paintAndPause();
						}
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								detailScroller.setVisible(false);
								revalidate();
								repaint();
							}
						});
					}
				}
			}).start();
		}

		/**
		 * With 8 steps at 20 per pause, the animation spends about 160 milliseconds sleeping, plus
		 * layout time.
		 */
		private void paintAndPause() {
			revalidate();
			repaint();
			try {
				Thread.sleep(ANIMATION_PAUSE_PER_STEP);
			} catch (InterruptedException e) {
				// interrupted.. ignore.
			}
		}

		/**
		 * tableChange is applied to the table's current actual height, not its preferred height.
		 * It is negative while expanding and positive while collapsing.
		 */
		private void resizeStep(final int w, final int detailHeight, final int tableChange) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					detailScroller.setPreferredSize(new Dimension(w, detailHeight));
					tableScroller.setPreferredSize(new Dimension(w, tableScroller.getHeight() + tableChange));
				}
			});
		}

	}

	/**
	 * Both scroll panes receive the same border instance.
	 */
	public void setTableBorder(Border border) {
		tableScroller.setBorder(border);
		detailScroller.setBorder(border);
	}
}
