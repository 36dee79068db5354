/*
 * Registers the actions that the table report window uses. These are the common ones named in
 * ACTIONS plus run, page navigation, the five zoom actions and refresh. The name passed to the
 * superclass matches the prefix of the command that TableReportAction runs to open this window.
 */
package no.dravivio.client.appl.report;

import no.dravivio.client.appl.report.cmd.FirstAction;
import no.dravivio.client.appl.report.cmd.LastAction;
import no.dravivio.client.appl.report.cmd.NextAction;
import no.dravivio.client.appl.report.cmd.PreviousAction;
import no.dravivio.client.appl.report.cmd.RunAction;
import no.dravivio.client.appl.report.cmd.ZoomActualAction;
import no.dravivio.client.appl.report.cmd.ZoomFitAction;
import no.dravivio.client.appl.report.cmd.ZoomInAction;
import no.dravivio.client.appl.report.cmd.ZoomOutAction;
import no.dravivio.client.appl.report.cmd.ZoomWidthAction;
import no.dravivio.client.gui.template.CommonWindowApplicationContext;
import no.dravivio.client.gui.template.cmd.RefreshAction;

/**
 * Table report viewer window application context.
 * Initialize/register actions used in the report viewer window.
 */
public class TableReportApplicationContext extends CommonWindowApplicationContext {
	// Actions used
	public static String[] ACTIONS = {"Save", "Print", "Refresh", "Close"};
	
	public TableReportApplicationContext() {
		// Binds the name "TableReport" to the TableReport window class.
		super("TableReport", TableReport.class);
	}

	/**
	 * Initialize application specific window.
	 */
	public void initialize() {
        // TableReport.initUI passes this same ACTIONS array to its inherited setup.
        addActions(ACTIONS);
        // RunTemplateOp enables and disables RunAction and RefreshAction by class, so both are
        // registered here.
        add(new RunAction());
        add(new FirstAction());
        add(new LastAction());
        add(new NextAction());
        add(new PreviousAction());
        add(new ZoomActualAction());
        add(new ZoomFitAction());
        add(new ZoomWidthAction());
        add(new ZoomInAction());
        add(new ZoomOutAction());
        add(new RefreshAction());
	}
}
