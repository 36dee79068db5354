/*
 * Opens the table print-preview window for the AxxTable stored in the context under "ReportTable".
 * It then hands the table to that window, which queues report generation.
 */
package no.dravivio.client.appl.report.cmd;

import no.dravivio.client.appl.report.ReportViewerConstants;
import no.dravivio.client.appl.report.TableReport;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.action.CommandManager;
import no.dravivio.client.gui.table.AxxTable;

/**
 * Action executed for showing the print preview version of an AxxTable
 */
public class TableReportAction extends AxxAction implements ReportViewerConstants {
	private static final long serialVersionUID = -1560886384826489161L;
	/**
	 * Context key under which the table to preview must be stored before this action runs.
	 */
	public static String REPORT_TABLE = "ReportTable";
	public static String ID = "TableReport";
	
	public TableReportAction() {
		super(ID, STR_PRINT_PREVIEW, null, STR_PRINT_PREVIEW_DESCR, null, STR_PRINT_PREVIEW_MNEMONIC);
	}

    public AxxResult execute(AxxParam param) {
    	AxxTable table = (AxxTable)appContext.get(REPORT_TABLE);
    	// run the table report view
    	TableReport rv = (TableReport)CommandManager.getInstance().execute("TableReport.Run(views:single)", null).getResultObject();
    	// The command's result object is cast to TableReport, so the TableReport.Run command must
    	// return that window.
    	rv.setReportTable(table);
    	// Returns null rather than an AxxResult, and generation carries on in the queued
    	// operation.
    	return null;
    }
}
