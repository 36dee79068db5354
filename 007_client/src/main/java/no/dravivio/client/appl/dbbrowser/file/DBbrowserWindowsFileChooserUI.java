/*
 * Swaps the Windows chooser's approve action for one that reads the selection straight from the
 * chooser's file list when that list holds DBbrowserFile entries, pushes it into the chooser and
 * approves it. Any other selection goes to the inherited approve action. The list is not held by
 * the look-and-feel, so it is found on first use by a depth-first search of the chooser's panels
 * and scroll-pane viewports, then cached in fileList for the approve action and for
 * clearFileSelection.
 */
package no.dravivio.client.appl.dbbrowser.file;

import com.sun.java.swing.plaf.windows.WindowsFileChooserUI;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicFileChooserUI;

/**
 * Windows UI File chooser adapted for DBbrowser.
 *
 */

public class DBbrowserWindowsFileChooserUI extends WindowsFileChooserUI
	implements IDBbrowserFileChooserUI {

	/**
	 * Handed out by getApproveSelectionAction in place of the inherited action, so approving runs
	 * the DBbrowserFile-aware logic below.
	 */
	protected Action approveSelectionAction = new ApproveSelectionAction();
	protected DBbrowserFileChooser chooser = null;
	protected JList fileList = null;

	public DBbrowserWindowsFileChooserUI(DBbrowserFileChooser filechooser) {
		super(filechooser);
		chooser = filechooser;
	}

	public void installUI(JComponent c) {
		super.installUI(c);
	}

	public void uninstallUI(JComponent c) {
		super.uninstallUI(c);
	}

	public void installComponents(JFileChooser fc) {
		super.installComponents(fc);
	}

	public static ComponentUI createUI(JComponent c) {
		return new DBbrowserWindowsFileChooserUI((DBbrowserFileChooser) c);
	}

	public Action getApproveSelectionAction() {
		return approveSelectionAction;
	}

	/**
	 * A JList found at one level ends the scan of that level only, because break leaves just the
	 * current loop. Outer levels keep scanning, so a JList found later overwrites fileList.
	 */
	protected void initJList(Component[] comp) {
		for (int x = 0; x < comp.length; x++) {
			if (comp[x] instanceof JPanel) {
				initJList(((JPanel) comp[x]).getComponents());
			}
			else if (comp[x] instanceof JList) {
				fileList = (JList) comp[x];
				break;
			}
			else if (comp[x] instanceof JScrollPane) {
				initJList(((JScrollPane) comp[x]).getViewport().getComponents());
			}
		}
	}

	protected class ApproveSelectionAction extends BasicFileChooserUI.ApproveSelectionAction {
		File selectedFile = null;
		File[] selectedFiles = null;

		protected ApproveSelectionAction() {
			super();
		}

		public void actionPerformed(ActionEvent e) {
			boolean dbBrowswerfiles = false;

			if (fileList == null) {
				initJList(chooser.getComponents());
			}
			// If the search found no JList, the stock approve behaviour runs unchanged.
			if (fileList == null) {
				super.actionPerformed(e);
				return;
			}
			Object[] files = fileList.getSelectedValues();
			if (files != null) {
				// Only the first selected value's type is checked, and then every value is cast to
				// File.
				if (files.length > 0 && (files[0] instanceof DBbrowserFile)) {
					dbBrowswerfiles = true;
					selectedFiles = new File[files.length];
					for (int i = 0; i < files.length; i++) {
						selectedFiles[i] = (File) files[i];
					}
					if (selectedFiles.length > 0) {
						selectedFile = selectedFiles[0];
					}
				}
				else {
					super.actionPerformed(e);
				}
			}
			if (dbBrowswerfiles) {
				if (selectedFiles == null && selectedFile == null) {
					chooser.cancelSelection();
				}
				else {
					// In multi-selection mode the whole array is set; otherwise only the first
					// file is set.
					if (chooser.isMultiSelectionEnabled()) {
						chooser.setSelectedFiles(selectedFiles);
					}
					else {
						chooser.setSelectedFile(selectedFile);
					}
					chooser.approveSelection();
				}
			}
		}
	}

	public void clearFileSelection() {
		if (fileList == null) {
			initJList(chooser.getComponents());
		}
		// Uses the same lazy lookup as the approve action, so it can be called before any approve
		// has happened.
		fileList.clearSelection();
	}

}
