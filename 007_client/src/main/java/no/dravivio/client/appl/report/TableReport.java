/*
 * A print-preview window for an AxxTable. initUI lays out the toolbar, View menu and status bar
 * around the page-navigation and zoom actions and starts an operation thread. setReportTable
 * stores the table and queues a RunTemplateOp, which later calls back into showReport with the
 * generated JasperPrint. showReport swaps in a fresh ReportPanel and registers the window as the
 * active IRefreshOperations, and refresh reruns generation for the stored table.
 */
package no.dravivio.client.appl.report;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.UIManager;

import net.sf.jasperreports.engine.JasperPrint;

import no.dravivio.client.appl.report.cmd.FirstAction;
import no.dravivio.client.appl.report.cmd.LastAction;
import no.dravivio.client.appl.report.cmd.NextAction;
import no.dravivio.client.appl.report.cmd.PreviousAction;
import no.dravivio.client.appl.report.cmd.ZoomActualAction;
import no.dravivio.client.appl.report.cmd.ZoomFitAction;
import no.dravivio.client.appl.report.cmd.ZoomInAction;
import no.dravivio.client.appl.report.cmd.ZoomOutAction;
import no.dravivio.client.appl.report.cmd.ZoomWidthAction;
import no.dravivio.client.appl.report.panels.ReportPanel;
import no.dravivio.client.gui.table.AxxTable;
import no.dravivio.client.gui.template.CommonWindow;
import no.dravivio.client.gui.template.IRefreshOperations;
import no.dravivio.common.OpThread;

public class TableReport extends CommonWindow implements IReportViewer, IRefreshOperations {
	// id constants
	public static final String REPORT_DESCRIPTOR = "REPORT_DESCRIPTOR";
	/**
	 * These two key names match the context keys RunAction reads for the report descriptor and its
	 * parameter map.
	 */
	public static final String REPORT_PARAM = "REPORT_PARAM";
	private static final String TITLE = "Table Report Print Preview";
	// thread for dispatching commands
	private OpThread thread = new OpThread("TableReport", 1);
	/**
	 * Null until the first report arrives, then replaced on every showReport.
	 */
	private ReportPanel reportPanel;
	// the table to show report of
    private AxxTable table;
    
	public void initUI() {
		// The inherited initUI runs first with the common action names, before the viewer-specific
		// entries below are added.
		initUI(TableReportApplicationContext.ACTIONS);
        getViewMenu(viewMenu);
        // remove menubar from toolbar
        toolbar.remove(getMenuBar());
        // Toolbar order is the navigation group, a separator, the three size-fitting zooms, a
        // space of 5, then zoom in and out; the View menu below repeats this order.
        toolbar.addSeparator();
		// first
        toolbar.add(appContext.getAction(FirstAction.class));
		// previous
        toolbar.add(appContext.getAction(PreviousAction.class));
		// next
        toolbar.add(appContext.getAction(NextAction.class));
		// last 
        toolbar.add(appContext.getAction(LastAction.class));
        toolbar.addSeparator();
		// actual size
        toolbar.add(appContext.getAction(ZoomActualAction.class));
		// fit report
        toolbar.add(appContext.getAction(ZoomFitAction.class));
		// fit width
        toolbar.add(appContext.getAction(ZoomWidthAction.class));
        toolbar.addSpace(5);
		// zoom in
        toolbar.add(appContext.getAction(ZoomInAction.class));
		// zoom out
        toolbar.add(appContext.getAction(ZoomOutAction.class));
		
		// setReportTable queues its work on an OpThread that it fetches from the context by class.
		thread.start();
		appContext.add("Thread", thread);

		// add page label to statusbar
		JLabel pageLabel = new JLabel();
		pageLabel.setHorizontalAlignment(JLabel.CENTER);
		pageLabel.setPreferredSize(new Dimension(100, 18));
		// The label starts empty and is registered in the status bar under the key "PAGE".
		statusBar.add("PAGE", pageLabel);
		statusBar.addProgressBar();
		
		appContext.add("filename","nofile");
		// Initial window size is 900 by 600 pixels.
		setSize(900,600);
		setTitle(TITLE);
		setLayout(new BorderLayout());
		// The View menu entries mirror the toolbar groups, separated the same way.
		viewMenu.addSeparator();
		viewMenu.add(appContext.getAction(FirstAction.class));
		viewMenu.add(appContext.getAction(PreviousAction.class));
		viewMenu.add(appContext.getAction(NextAction.class));
		viewMenu.add(appContext.getAction(LastAction.class));
		viewMenu.addSeparator();
		viewMenu.add(appContext.getAction(ZoomActualAction.class));
		viewMenu.add(appContext.getAction(ZoomFitAction.class));
		viewMenu.add(appContext.getAction(ZoomWidthAction.class));
		viewMenu.addSeparator();
		viewMenu.add(appContext.getAction(ZoomInAction.class));
		viewMenu.add(appContext.getAction(ZoomOutAction.class));		
	}
	
	/**
	 * Display report using a ReportPanel
	 */
	public void showReport(JasperPrint jp, Map param){
		// Removing the old panel first keeps a single ReportPanel in the window; adding at CENTER
		// alone would leave the old one as a child of the container.
		if (reportPanel != null)
			remove(reportPanel);
		reportPanel = new ReportPanel();
		// Each call builds a new panel, and this method copies nothing from the previous one.
		reportPanel.setBorder(UIManager.getBorder("ScrollPane.border"));
		reportPanel.setReport(jp);
		reportPanel.setApplicationContext(appContext);
		// Registering this window under IRefreshOperations lets context lookups for that interface
		// reach it once a report is on screen.
		appContext.setActive(IRefreshOperations.class, this);
		add(reportPanel, BorderLayout.CENTER);
	}
	
	/**
	 * Show a table report using JasperReports viewer functionality.
	 * 
	 * @param table
	 */
	public void setReportTable(AxxTable table) {
		// The table is kept so that refresh can regenerate the same report.
		this.table = table;
		
		// Generation is queued rather than run here, and RunTemplateOp.execute later calls
		// showReport with the result.
		OpThread thread = (OpThread)appContext.get(OpThread.class);
		// With null params, RunTemplateOp builds a new map holding the landscape orientation and a
		// title taken from the window.
		thread.addOp(new RunTemplateOp(appContext, table, null));
	}
	
	/**
	 * Refresh the table report view
	 */
	public void refresh() {	
		// Reruns the whole generation from the table rather than redrawing the current print.
		setReportTable(table);
	}
}
