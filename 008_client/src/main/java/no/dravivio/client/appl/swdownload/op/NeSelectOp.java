/*
 * Switches the software download view to a newly selected NE. execute resets the module table and
 * destination panel, then moves the status listener from the current NE to the new one. It then
 * loads the NE's time, download module ids and feature bits, and appends extra modules for
 * supported features. It also refreshes the NE status and records the new NE as current whatever
 * the outcome. Progress updates go through SwingUtilities.invokeLater so they run on the event
 * thread.
 */
package no.dravivio.client.appl.swdownload.op;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.SwingUtilities;

import no.dravivio.bs.swdl.SWDownloadMBean;
import no.dravivio.bs.swdl.SoftwareEntry;
import no.dravivio.client.appl.swdownload.DestinationPanel;
import no.dravivio.client.appl.swdownload.NEModulePanel;
import no.dravivio.client.appl.swdownload.SoftwareDownload;
import no.dravivio.client.gui.AppOperation;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.mgt.MOID;

/**
 * NE select operation.
 */
public class NeSelectOp extends AppOperation {
	private SoftwareDownload app;
	private MOID newNE;

	/**
	 * Constructor.
	 * 
	 * @param app the SoftwareDownload instance
	 * @param newNE the selected network element
	 */
	public NeSelectOp(SoftwareDownload app, MOID newNE) {
		this.app = app;
		this.newNE = newNE;
	}

	/**
	 * {@inheritDoc}
	 */
	public Object execute() {
		// Set progress in an event thread safe way
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				app.setStatusProgress(-2);
				app.setStatusText("Getting download modules...");
			}
		});

		NEModulePanel tableUI = app.getNeModuleUI();
		DestinationPanel destinationPanel = app.getDestinationPanel();

		tableUI.setDownloadModuleId(null);
		tableUI.initDownloadUI(false);
		// The second argument is -1 in craft or LCT mode and 0 otherwise; the error reset below
		// uses the same rule.
		destinationPanel.setModules(null, (MgtUtil.isCraft() || MgtUtil.isLCT()) ? -1 : 0);

		Object result = AppOperation.ERROR;
		MOID ne;
		SWDownloadMBean swDownload;
		// This is still the previous NE, because setCurrentNE is only called at the end, so its
		// listener can be removed before the new one is added.
		ne = app.getCurrentNE();
		swDownload = app.getSWDownloadMBean();
		try {
			// Remove old listener
			if (ne != null) {
				swDownload.removeStatusListener(app.getStatusListener());
			}
		} catch (Exception ex) {
			// Failure to remove the old listener is ignored
		} 
			
		try {
			// features stays 0 when no NE is selected or the NE returns no modules, and that 0 is
			// stored. On an exception, setFeatures is skipped.
			int features = 0;
			if(newNE != null) {
				Date neTime = swDownload.getNeTime(newNE);
				app.setNeTime(neTime);
				app.setSingleId(newNE.toString());

				// Add new listener
				swDownload.addStatusListener(newNE, app.getStatusListener());

				List moduleIds = swDownload.getDownloadModuleIds(newNE);
				if (moduleIds != null) {
					// Bit 0x20 adds the update policy module and bit 0x80 adds the progress
					// module, so a mask of 0xA0 appends both; the cast requires the returned list
					// to be an ArrayList.
					features = swDownload.getDownloadFeatures(newNE);
					// check to see if the SW dld service supports Update Policy
					if((features & 0x20) > 0) {
						((ArrayList) moduleIds).add(SoftwareDownload.updatePolicyModule);
						app.getUpdatePolicyPanel().setNE(newNE);
					}
					// check to see if the SW dld service supports Progress
					if((features & 0x80) > 0) {
						((ArrayList) moduleIds).add(SoftwareDownload.progressModule);
					}
					
					tableUI.setDownloadModuleId(null);
					tableUI.initDownloadUI(false);
					// type is 0 by default, the service type from the bean in craft mode, and -1
					// in LCT mode, which overrides craft.
					int type = 0;
					if(MgtUtil.isCraft()) {
						type = swDownload.getFileTransferServiceType(newNE);
					}
					if(MgtUtil.isLCT()) {
						type = -1;
					}
					destinationPanel.setModules(moduleIds, type);

					try {
						// A failed status read is only logged, and the selection still counts as
						// SUCCESS.
						SoftwareEntry entry = swDownload.getNeStatusInfo(newNE);
						tableUI.refreshStatus(entry);
					} catch (Exception ex) {
						log.error("Unable to get download status for NE.", ex);
					}

					tableUI.setActionsAllowed(true);
					app.setStatusText("");
					result = AppOperation.SUCCESS;
				} else {
					app.setStatusText("Software/Config download not supported for this equipment!");
				}
			} else {
				app.setNeTime(null);
				app.setStatusText("");
			}
			// Store features to app too
			app.setFeatures(features);
		} catch (Exception ex) {
			result = AppOperation.ERROR;
			String errorText = "Failed getting modules for download.";
			log.error(errorText, ex);
			appContext.setStatusText(errorText);
		}
		
		// result becomes SUCCESS only on the module path, so this reset also runs for unsupported
		// equipment and when no NE is selected.
		if(result == AppOperation.ERROR) {
			tableUI.setDownloadModuleId(null);
			tableUI.initDownloadUI(false);
			destinationPanel.setModules(null, (MgtUtil.isCraft() || MgtUtil.isLCT()) ? -1 : 0);
		}

		// Set on every path so that the next selection removes the listener from this NE.
		app.setCurrentNE(newNE);
		
		// Set progress in an event thread safe way
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				app.setStatusProgress(100);
			}
		});
		return result;
	}
}
