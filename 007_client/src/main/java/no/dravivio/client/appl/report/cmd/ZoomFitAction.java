/*
 * Command that fits the whole page in view by passing zoom code -2 to the IReportNavigation in the
 * application context.
 */
package no.dravivio.client.appl.report.cmd;

import no.dravivio.client.appl.report.IReportNavigation;
import no.dravivio.client.appl.report.ReportViewerConstants;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;

/**
 * Zoom report view to fit report.
 */
public class ZoomFitAction extends AxxAction implements ReportViewerConstants {
	private static final long serialVersionUID = -7878284230497210778L;

	public ZoomFitAction() {
		super("ZoomFit", STR_ZOOM_FIT, "ZoomFit.gif", STR_ZOOM_FIT_DESCR, null, STR_ZOOM_FIT_MNEMONIC);
	}

    public AxxResult execute(AxxParam param) {
    	// Every zoom action sends its own fixed negative code to setZoom and returns OK.
    	IReportNavigation nav = (IReportNavigation) appContext.get(IReportNavigation.class);
    	// fit page
    	nav.setZoom(-2);
    	return AxxResult.OK;
    }
}
