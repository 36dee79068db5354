/*
 * Command that jumps the report to its last page through the IReportNavigation registered in the
 * application context.
 */
package no.dravivio.client.appl.report.cmd;

import no.dravivio.client.appl.report.IReportNavigation;
import no.dravivio.client.appl.report.ReportViewerConstants;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;

/**
 * Report last page
 */
public class LastAction extends AxxAction implements ReportViewerConstants {
	private static final long serialVersionUID = -6173970002445561279L;

	public LastAction() {
		super("LastPage", STR_LAST, "Next.gif", STR_LAST_DESCR, null, STR_LAST_MNEMONIC);
	}
	
    public AxxResult execute(AxxParam param) {
    	// The lookup is by interface class, so whatever is registered under it gets the call; the
    	// result is OK in every case.
    	IReportNavigation nav = (IReportNavigation) appContext.get(IReportNavigation.class);
    	nav.lastPage();
    	return AxxResult.OK;
	}
}
