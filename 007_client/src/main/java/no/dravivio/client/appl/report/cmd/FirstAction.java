/*
 * Command that moves the report to its first page through whatever IReportNavigation is registered
 * in the application context.
 */
package no.dravivio.client.appl.report.cmd;

import no.dravivio.client.appl.report.IReportNavigation;
import no.dravivio.client.appl.report.ReportViewerConstants;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;

/**
 * Report first page
 */
public class FirstAction extends AxxAction implements ReportViewerConstants {
	private static final long serialVersionUID = 8339864968884193113L;

	public FirstAction() {
		super("FirstPage", STR_FIRST, "First.gif", STR_FIRST_DESCR, null, STR_FIRST_MNEMONIC);
	}

	/**
	 * Display first page of report.
	 */
    public AxxResult execute(AxxParam param) {
    	// The navigator is found by interface class, so it must be registered under
    	// IReportNavigation.class. The action returns OK whatever firstPage does.
    	IReportNavigation nav = (IReportNavigation) appContext.get(IReportNavigation.class);
    	nav.firstPage();
    	return AxxResult.OK;
	}
}
