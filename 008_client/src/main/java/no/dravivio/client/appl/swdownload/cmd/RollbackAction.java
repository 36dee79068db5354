/*
 * Asks the user to confirm a rollback to the other network release, then sends a command data set
 * for the last selected download module to the shared software download bean. The confirmation and
 * the remote call both run inside an operation queued on the application context. As a result,
 * execute returns OK at once, without waiting for either step.
 */
package no.dravivio.client.appl.swdownload.cmd;

import javax.swing.JOptionPane;

import no.dravivio.bs.swdl.DownloadDataSet;
import no.dravivio.bs.swdl.DownloadModuleId;
import no.dravivio.bs.swdl.SWDownloadMBean;
import no.dravivio.client.appl.swdownload.SoftwareDownload;
import no.dravivio.client.gui.AppOperation;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;

/**
 * Action for rollback to the previous network release.
 */
public class RollbackAction extends AxxAction {
	private static final long serialVersionUID = -8049310285802971446L;

	/**
	 * Constructor.
	 */
	public RollbackAction() {
		super("Rollback", "Rollback", "Undo.gif",
				"Rollback to previous Network Release", "", 'B');
	}

	/**
	 * {@inheritDoc}
	 */
	public AxxResult execute(AxxParam param) {
		
		// The anonymous operation returns ERROR only when building or invoking the command throws.
		// Both a completed rollback and a declined dialog return SUCCESS.
		appContext.addOp(new AppOperation() {
			public Object execute() {
				int res = appContext.showWarningDialog(
						"Are you sure you want to perform a rollback\n"
								+ "to the other network relase?", "Rollback",
						JOptionPane.YES_NO_OPTION);

				if (res == JOptionPane.YES_OPTION) {
					try {
						appContext.setStatusText("Performing rollback...");
						SoftwareDownload swdl = (SoftwareDownload) appContext.getDesktopWindow();
						DownloadModuleId lastSelectedDLid = swdl.getLastSelectedDownloadId();
						// The bean is read from a static field on SoftwareDownload, not from the
						// window instance that supplied the module id.
						SWDownloadMBean swDownload = SoftwareDownload.swDownload;

						DownloadDataSet dds = new DownloadDataSet();
						dds.put("DownloadModuleId", lastSelectedDLid);
						// The data set pairs the target module with the numeric command code the
						// bean acts on.
						dds.put("Command", new Integer(4096));
						swDownload.invoke(dds);
						appContext.setStatusText("");
					} catch(Exception ex) {
						String details = ex.getMessage();
						appContext.showErrorDialog("Rollback error",
							"Rollback failed!" + "\n\n" + details);
						appContext.error("Rollback failed!", ex);
						appContext.setStatusText("");
						return ERROR;
					} 
				}
				return SUCCESS;
			}
		});

		return OK;
	}
}
