/*
 * Command that zooms the report view in by sending zoom code -5 to the IReportNavigation in the
 * application context.
 */
package no.dravivio.client.appl.report.cmd;

import no.dravivio.client.appl.report.IReportNavigation;
import no.dravivio.client.appl.report.ReportViewerConstants;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;

/**
 * Zoom in report view.
 */
public class ZoomInAction extends AxxAction implements ReportViewerConstants {
	private static final long serialVersionUID = -3966539052668880915L;

	public ZoomInAction() {
		// The label is the literal "$ZOOM_IN", since ReportViewerConstants has only description
		// and mnemonic keys for zoom in.
		super("ZoomIn", "$ZOOM_IN", "ZoomIn.gif", STR_ZOOM_IN_DESCR, null, STR_ZOOM_IN_MNEMONIC);
	}
	
    public AxxResult execute(AxxParam param) {
    	IReportNavigation nav = (IReportNavigation) appContext.get(IReportNavigation.class);
    	// zoom in
    	nav.setZoom(-5);
    	return AxxResult.OK;
    }
}
