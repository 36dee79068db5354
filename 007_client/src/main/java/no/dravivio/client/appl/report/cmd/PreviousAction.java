/*
 * Command that steps the report back one page through the IReportNavigation registered in the
 * application context.
 */
package no.dravivio.client.appl.report.cmd;

import no.dravivio.client.appl.report.IReportNavigation;
import no.dravivio.client.appl.report.ReportViewerConstants;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;

/**
 * Report previous page
 */
public class PreviousAction extends AxxAction implements ReportViewerConstants {
	private static final long serialVersionUID = -8658765641597728740L;

	public PreviousAction() {
		super("PreviousPage", STR_PREVIOUS, "Back.gif", STR_PREVIOUS_DESCR, null, STR_PREVIOUS_MNEMONIC);
	}

    public AxxResult execute(AxxParam param) {
    	// The navigator is looked up by interface class on each execution, so whatever is
    	// registered at that moment receives the call. The result is OK in every case.
    	IReportNavigation nav = (IReportNavigation) appContext.get(IReportNavigation.class);
    	nav.previousPage();
    	return AxxResult.OK;
    }
}
