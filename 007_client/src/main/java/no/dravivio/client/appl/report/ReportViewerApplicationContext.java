/*
 * Registers, by class, the actions the report viewer window looks up. initialize adds the common
 * actions named in ACTIONS plus the run, page, zoom and clean-last actions. ReportViewer.initUI
 * then fetches these through getAction, so each one must be registered here first.
 */
package no.dravivio.client.appl.report;

import no.dravivio.client.appl.report.cmd.CleanLastAction;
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

/**
 * Provides application scope.
 *
 */

public class ReportViewerApplicationContext extends CommonWindowApplicationContext 
{
	/**
	 * These names are passed to addActions here and to initUI in ReportViewer, so the two lists
	 * stay in step.
	 */
	public static String[]	ACTIONS = {"Close", "Refresh", "Save", "Open", "Print"};

    /**
     * Links this context to the ReportViewer window class under the name "ReportViewer".
     */
    public ReportViewerApplicationContext()
	{
		super("ReportViewer", ReportViewer.class);
	}

	/**
	 * Put here any initialization to perform while the app is initializing
	 */
    public void initialize()
	{
		addActions(ACTIONS);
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
		add(new CleanLastAction());
	}
}
