/*
 * Command that fits the report's width to the view by sending zoom code -1 to the context's
 * IReportNavigation.
 */
package no.dravivio.client.appl.report.cmd;

import no.dravivio.client.appl.report.IReportNavigation;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;

/**
 * Zoom to report view width.
 */
public class ZoomWidthAction extends AxxAction {
	
	public ZoomWidthAction() {
		// Uses plain text and the mnemonic W instead of keys from ReportViewerConstants.
		super("ZoomWidth", "Width", "ZoomWidth.gif", "Fit width in view", null, 'W');
	}
	
    public AxxResult execute(AxxParam param) {
    	IReportNavigation nav = (IReportNavigation) appContext.get(IReportNavigation.class);
    	// fit width
    	nav.setZoom(-1);
    	return AxxResult.OK;
	}
}
