/*
 * Command that advances the report one page through the IReportNavigation registered in the
 * application context.
 */
package no.dravivio.client.appl.report.cmd;

import no.dravivio.client.appl.report.IReportNavigation;
import no.dravivio.client.appl.report.ReportViewerConstants;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;

/**
 * Report next page
 */
public class NextAction extends AxxAction implements ReportViewerConstants {
	private static final long serialVersionUID = 5105543031993680072L;

	public NextAction() {
		super("NextPage", STR_NEXT, "Forward.gif", STR_NEXT_DESCR, null, STR_NEXT_MNEMONIC);
	}

    public AxxResult execute(AxxParam param) {
    	// The lookup is by interface class, so whatever is registered under it gets the call; the
    	// result is OK in every case.
    	IReportNavigation nav = (IReportNavigation) appContext.get(IReportNavigation.class);
    	nav.nextPage();
    	return AxxResult.OK;
	}
}
