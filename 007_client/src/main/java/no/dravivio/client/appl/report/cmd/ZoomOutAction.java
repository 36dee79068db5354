/*
 * Command that zooms the report view out by sending zoom code -4 to the IReportNavigation in the
 * application context.
 */
package no.dravivio.client.appl.report.cmd;

import no.dravivio.client.appl.report.IReportNavigation;
import no.dravivio.client.appl.report.ReportViewerConstants;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;

/**
 * Zoom out report view.
 */
public class ZoomOutAction extends AxxAction implements ReportViewerConstants {
	private static final long serialVersionUID = 2968096525308411053L;

	public ZoomOutAction() {
		// The label is the literal "$ZOOM_OUT", since ReportViewerConstants has only description
		// and mnemonic keys for zoom out.
		super("ZoomOut", "$ZOOM_OUT", "ZoomOut.gif", STR_ZOOM_OUT_DESCR, null, STR_ZOOM_OUT_MNEMONIC);
	}

	public AxxResult execute(AxxParam param) {
		IReportNavigation nav = (IReportNavigation) appContext.get(IReportNavigation.class);
		// zoom out
		nav.setZoom(-4);
		return AxxResult.OK;
	}
}
