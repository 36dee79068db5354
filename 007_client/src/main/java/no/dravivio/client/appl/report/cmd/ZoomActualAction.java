/*
 * Command that sets the report view to actual size by passing zoom code -3 to the
 * IReportNavigation in the application context.
 */
package no.dravivio.client.appl.report.cmd;

import no.dravivio.client.appl.report.IReportNavigation;
import no.dravivio.client.appl.report.ReportViewerConstants;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;

/**
 * Zoom report view to actual size.
 */
public class ZoomActualAction extends AxxAction implements ReportViewerConstants {
	private static final long serialVersionUID = 885187894651455880L;

	public ZoomActualAction() {
		super("ZoomActual", STR_ZOOM_ACTUAL_PREVIEW, "ZoomActual.gif", STR_ZOOM_ACTUAL_DESCR, null, STR_ZOOM_ACTUAL_MNEMONIC);
	}

    public AxxResult execute(AxxParam param) {
    	// The sibling zoom actions send -1 for width, -2 for fit, -4 for out and -5 for in; this
    	// one alone sends -3.
    	IReportNavigation nav = (IReportNavigation) appContext.get(IReportNavigation.class);
    	// actual size
    	nav.setZoom(-3);
    	return AxxResult.OK;
	}
}
