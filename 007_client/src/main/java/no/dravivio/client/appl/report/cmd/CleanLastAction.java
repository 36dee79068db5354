/*
 * Command that casts the desktop window to ReportViewer and asks it to clear its list of recent
 * reports.
 */
package no.dravivio.client.appl.report.cmd;

import no.dravivio.client.appl.report.ReportViewer;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;

public class CleanLastAction extends AxxAction {
	public CleanLastAction() {
		// Uses plain label text and the mnemonic C instead of keys from ReportViewerConstants.
		super("CleanLast", "Clean last reports", null, "Clean the list of last reports", null, 'C');
	}
	
	public AxxResult execute(AxxParam param) {
    	ReportViewer rv = (ReportViewer) appContext.getDesktopWindow();
    	rv.cleanLast();
    	return AxxResult.OK;
	}
}
