package no.dravivio.client.appl.codedropgenerator.pages;

import java.awt.Cursor;

import javax.swing.SwingUtilities;

import no.dravivio.client.appl.codedropgenerator.CodedropGenerator;
import no.dravivio.client.gui.ExceptionDialog;
import no.dravivio.common.ICallback;
import no.dravivio.common.OpThread;
import no.dravivio.common.Operation;

/**
 * When this panel is visible it will search for files
 * from the specified view that is new and changed between
 * the specified criteria.
 */
public class ReportPage extends AbstractReportPage {
    /** list if files returned */
    public static final String ATTR_FILELIST = "fileList";

    // --------------------------------------------------------
    // Constant definitions
    // --------------------------------------------------------
    private static final String NUM = "Searching for new and changed files...";
    
    // --------------------------------------------------------
    // Member variables
    // --------------------------------------------------------
    private ICallback callback = new ICallback() {
    	// Called by the query for each file found. The file is added and the status text updated
    	// on the event thread, so the count is that of the files added so far.
    	public void call(final Object data) {
    		SwingUtilities.invokeLater(new Runnable() {
    			public void run() {
    				model.addElement(data);
    				int num = model.size();
    				// For example, "(found 1 file):" or "(found 3 files):".
    				status.setText(NUM + " (found " + num +
    							   (num != 1 ? " files"  : " file") + "):");
    			}
    		});
    	}
    };

	/**
	 * Constructor.
	 */
	public ReportPage() {
		super();
		setTitle("Search for Files");
		setDescription(
			"This page will search through your view for " +
			"new and changed files between the labels you " +
			"have specified.");
	}

	/**
	 * Runs the query in the background and adds the files found to the model.
	 */
	protected void pageWillBecomeVisible(int step) {
		// The environment must hold a Boolean under "generateReport". If it is missing, unboxing
		// throws here.
		Boolean b = (Boolean) getEnv("generateReport");
		boolean generate = b.booleanValue();
		if (generate) {
			// Execute query and dump result to model
			CodedropGenerator generator = (CodedropGenerator) getEnv("generator");
			final String view = (String) getEnv("view");
			final String from = (String) getEnv("from");
			final String to   = (String) getEnv("to");
			try {
				// Navigation and the wait cursor stay blocked until the runnable posted after the
				// query returns re-enables them. A failed query re-enables Back only, as there is no
				// file list to zip.
				getNextButton().setEnabled(false);
				getBackButton().setEnabled(false);
				getWizard().setCursor(Cursor.WAIT_CURSOR);
				model.clear();
				status.setText(NUM);
				progress.setPainted(true);
				progress.setValue(-2);
				OpThread opThread = (OpThread) getEnv("thread");
				// The query runs on the shared OpThread rather than the event thread, so the
				// wizard keeps repainting while files are found.
				opThread.addOp(new Operation() {
					public Object execute() {
						try {
							// Query view
							final String[] files = generator.query(view, from, to, callback);
							
							// execute() runs on the OpThread, so all widget and environment
							// updates are handed back to the event thread.
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									getNextButton().setEnabled(true);
									getBackButton().setEnabled(true);
									getWizard().setCursor(null);
									
									progress.setValue(0);
									progress.setPainted(false);
									
									int num = model.size();
									status.setText("Found " + num +
												   (num != 1 ? " files"  : " file") + ":");
	
									// Don't generate report again if the user returns to this panel...
									setEnv("generateReport", Boolean.FALSE);
									
									// Set attributes in environment object
									setEnv(ATTR_FILELIST, files);
								}
							});
						}
						catch (Throwable t) {
							// Catches failures from the query itself, which happen on the OpThread
							// after this method has returned.
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									getBackButton().setEnabled(true);
									getWizard().setCursor(null);
									progress.setValue(0);
									progress.setPainted(false);
								}
							});
							ExceptionDialog.showDialog(ReportPage.this, 
								   "Report Error", "Unable to generate report", t);
						}
						return(null);
					}
				});
			}
			catch (Throwable t) {
				// Covers only failures while preparing the page and queueing the operation.
				ExceptionDialog.showDialog(this, 
					   "Report Error", "Unable to generate report", t);
			}
		}
	}
}
