/*
 * Produces a JasperPrint and hands it to the desktop window's IReportViewer, and is queued on an
 * OpThread by its callers. One constructor sets a report descriptor, which the report manager from
 * BSLookup generates. The other sets an AxxTable, which AxxTableReportGenerator turns into a
 * landscape report. execute picks the path by whether a table is set. Around the work it shows a
 * wait cursor and busy status and disables the run and refresh actions, then resets the cursor and
 * status at the end.
 */
package no.dravivio.client.appl.report;

import java.awt.Cursor;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JasperPrint;

import no.dravivio.bs.BSLookup;
import no.dravivio.bs.report.ReportDescriptor;
import no.dravivio.bs.report.ReportManagerMBean;
import no.dravivio.client.appl.report.cmd.RunAction;
import no.dravivio.client.appl.report.tabledata.AxxTableReportGenerator;
import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.ExceptionDialog;
import no.dravivio.client.gui.table.AxxTable;
import no.dravivio.client.gui.template.cmd.RefreshAction;
import no.dravivio.common.Operation;
import no.dravivio.common.msg.SystemException;

public class RunTemplateOp extends Operation {

	private ApplicationContext appContext;
	private ReportDescriptor desc;
	/**
	 * The same map is later handed to showReport; on the table path two entries are put into it.
	 */
	private Map params;
	private AxxTable table;
	
	public RunTemplateOp(ApplicationContext appContext, ReportDescriptor desc, Map params) {
		this.appContext = appContext;
		this.desc = desc;
		this.params = params;
	}
	
	public RunTemplateOp(ApplicationContext appContext, AxxTable table, Map params) {
		this.appContext = appContext;
		this.table = table;
		this.params = params;
	}
	
	/**
	 * Execute report or table report refresh.
	 */
	public Object execute() {
		appContext.setStatusText("Generating report...");
		appContext.getDesktopWindow().setCursor(Cursor.WAIT_CURSOR);
		appContext.setActionEnabled(RunAction.class, false);
		appContext.setActionEnabled(RefreshAction.class, false);
		// indeterminate progress while generating
		appContext.setStatusProgress(-2);
		
		JasperPrint jp = null;
		// Whenever a table was given, this path is taken and desc is never read.
		if (table != null) {
			// TableReport passes null params, so each of its runs starts from a new map.
			if (params == null)
				params = new HashMap();
			DesktopWindow dw = DesktopWindow.getDesktopWindow(table);
			// For a window titled Orders the report title becomes "Orders Table Report".
			String title = dw.getTitle() + " Table Report";
			params.put("Orientation", AxxTableReportGenerator.LANDSCAPE);
			params.put("ReportTitle", title);
			try {
				jp = AxxTableReportGenerator.getPrintObject(table, params);
			} catch (Exception e) {
				// Any Exception from the generator lands here; the error is logged and shown, and
				// jp stays null so the current view is left unchanged.
				appContext.error("Generating table report failed!", e);
				ExceptionDialog.showDialog(appContext.getComponent(), "Table Report generation failed", e.getMessage(), e);
			}
		} else {
			try {
				ReportManagerMBean rm = BSLookup.getReportManager();
				jp = rm.generateReport(desc.getType(), params);
			} catch (SystemException e) {
				// On this path only SystemException is caught and reported.
				appContext.error("Generating report failed!", e);
				ExceptionDialog.showDialog(appContext.getComponent(), "Report generation failed", e.getMessage(), e);
			}
		}
		// Only a produced print reaches the viewer and re-enables Refresh; RunAction is not
		// re-enabled by this method.
		if (jp != null) {
			// report is ready - let's show it
			IReportViewer rv = (IReportViewer)appContext.getDesktopWindow();
			// The preceding cast relies on the desktop window implementing IReportViewer, as
			// TableReport does.
			rv.showReport(jp, params);
			appContext.setActionEnabled(RefreshAction.class,true);
		}
		appContext.getDesktopWindow().setCursor(Cursor.DEFAULT_CURSOR);
		appContext.setStatusProgress(100);
		appContext.setStatusText("");		
		// The operation has no result value.
		return null;
	}
}
