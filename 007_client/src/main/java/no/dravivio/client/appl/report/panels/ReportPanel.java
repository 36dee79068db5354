/*
 * Page that shows a finished report in a JRViewerMod. While it is visible it adds its "Report"
 * toolbar and enables paging, zoom and refresh actions, and it turns them off when hidden. refresh
 * runs the report again on the context's OpThread, using the descriptor and parameters the
 * new-report page left in the context. The viewer is wired to the context, for its page status and
 * as the IReportNavigation target, only in setApplicationContext, so setReport must come first.
 */
package no.dravivio.client.appl.report.panels;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

import net.sf.jasperreports.engine.JasperPrint;

import no.dravivio.bs.report.ReportDescriptor;
import no.dravivio.client.appl.report.IReportNavigation;
import no.dravivio.client.appl.report.RunTemplateOp;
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
import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.client.gui.Toolbar;
import no.dravivio.client.gui.template.IContextPanel;
import no.dravivio.client.gui.template.IRefreshOperations;
import no.dravivio.client.gui.template.cmd.DeleteAction;
import no.dravivio.client.gui.template.cmd.NewAction;
import no.dravivio.client.gui.template.cmd.OpenAction;
import no.dravivio.client.gui.template.cmd.PrintAction;
import no.dravivio.client.gui.template.cmd.RefreshAction;
import no.dravivio.client.gui.template.cmd.SaveAction;
import no.dravivio.client.gui.template.cmd.SaveAsAction;
import no.dravivio.client.gui.template.cmd.StopAction;
import no.dravivio.common.OpThread;

public class ReportPanel extends JPanel implements IContextPanel, IRefreshOperations
{
	private JasperPrint printObject;
	private ApplicationContext appContext;
	private Toolbar toolbar = new Toolbar("Report", "Report");	
	private JRViewerMod jrv;
	
	public ReportPanel() 
	{
		setOpaque(true);
		setBackground(Color.GRAY);
		setLayout(new BorderLayout());
	}

	/**
	 * Each call swaps in a new viewer, which has no context until setApplicationContext runs
	 * again.
	 */
	public void setReport(JasperPrint printObject)
	{
		this.printObject = printObject;
		if (jrv != null)
			remove(jrv);
		jrv = new JRViewerMod(printObject);
		add(jrv, BorderLayout.CENTER);
	}
	
	public String getShortTitle() 
	{
		return null;
	}
	public String getTitle() 
	{
		return null;
	}
	public ImageIcon getSmallIcon() 
	{
		return null;
	}
	public ImageIcon getBigIcon() 
	{
		return null;
	}
	public String getDescription() 
	{
		return null;
	}
	public Component getComponent() 
	{
		return this;
	}
	public void pageWillBecomeVisible() 
	{
		// The toolbar goes in at position 1 and is removed again when the page hides.
		appContext.getDesktopWindow().addToolbar(toolbar, 1);
		appContext.setActionEnabled(new Class[] {StopAction.class, DeleteAction.class, RunAction.class}, false);
		appContext.setActionEnabled(new Class[] {NewAction.class, OpenAction.class, SaveAction.class, SaveAsAction.class, PrintAction.class}, true);
		// The report shown is paged, zoomed and run again through the window's actions.
		appContext.setActive(IRefreshOperations.class, this);
		appContext.setActionEnabled(new Class[] {RefreshAction.class, FirstAction.class, LastAction.class, NextAction.class,
				PreviousAction.class, ZoomActualAction.class, ZoomFitAction.class, ZoomWidthAction.class, ZoomInAction.class,
				ZoomOutAction.class}, true);
	}

	public void pageWillBecomeInvisible() 
	{
		appContext.getDesktopWindow().removeToolbar(toolbar);
		// Clears the page text the viewer wrote to the status entry "PAGE".
		appContext.setStatus("PAGE", "");
		appContext.setActionEnabled(new Class[] {SaveAction.class, OpenAction.class, PrintAction.class, RefreshAction.class,
				FirstAction.class, LastAction.class, NextAction.class, PreviousAction.class, 
				ZoomActualAction.class, ZoomFitAction.class, ZoomWidthAction.class, ZoomInAction.class, ZoomOutAction.class}, 
				false);
	}

	public void stop() 
	{
	}
	/**
	 * Wiring happens only when a viewer exists; a context set before setReport leaves the viewer
	 * unwired.
	 */
	public void setApplicationContext(ApplicationContext ctx) 
	{
		appContext = ctx;
		if (jrv != null) {
			jrv.setApplicationContext(ctx);
			ctx.setActive(IReportNavigation.class, jrv);
		}
	}

	/**
	 * Uses the values stored when the new-report page was last hidden, not any later edits; the
	 * run is queued rather than done on the calling thread.
	 */
	public void refresh() 
	{
		OpThread thread = (OpThread)appContext.get(OpThread.class);
		
		ReportDescriptor desc = (ReportDescriptor)appContext.get("REPORT_DESCRIPTOR");
		Map params = (Map)appContext.get("REPORT_PARAM");

		// ... put run on thread
		thread.addOp(new RunTemplateOp(appContext, desc, params));
	}
}
