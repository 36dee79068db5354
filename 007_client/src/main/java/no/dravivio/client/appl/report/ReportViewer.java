/*
 * Displays filled JasperReports prints in a window with page and zoom actions. Each report passed
 * to showReport(JasperPrint, Map) is first saved as a file under storeRoot and then added to a
 * "Last reports" list of hyperlinks. The list holds at most five entries with the newest first,
 * and an entry pushed off the end has its file deleted. Clicking a link, or using open, loads a
 * saved print back from disk into a new ReportPanel. The key JRPRINT_AUTOSAVED in the application
 * context always names the file of the report most recently saved or reopened from the list.
 */
package no.dravivio.client.appl.report;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;

import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.util.JRLoader;
import net.sf.jasperreports.engine.util.JRSaver;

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
import no.dravivio.client.appl.report.panels.NewTemplatePanel;
import no.dravivio.client.appl.report.panels.ReportPanel;
import no.dravivio.client.appl.report.panels.WelcomePanel;
import no.dravivio.client.gui.AxxContextList;
import no.dravivio.client.gui.AxxHyperlink;
import no.dravivio.client.gui.file.filters.BasicFileFilter;
import no.dravivio.client.gui.template.ContextWindow;
import no.dravivio.client.gui.template.IFileOperations;
import no.dravivio.common.OpThread;
import no.dravivio.common.lang.TranslationManager;
import no.dravivio.common.resource.ResourceService;

/**
 * Shows filled reports and keeps a list of the last reports shown.
 *
 */

public class ReportViewer extends ContextWindow implements IReportViewer, IFileOperations {
	/**
	 * Both showReport(JasperPrint, Map) and the link listener set this context key to the report's
	 * file.
	 */
	public static final String	JRPRINT_AUTOSAVED = "JRPRINT_AUTOSAVED";
	public static final String	REPORT_DESCRIPTOR = "REPORT_DESCRIPTOR";
	public static final String	REPORT_PARAM = "REPORT_PARAM";
	private static ImageIcon	fileIcon = ResourceService.getInstance().getImage("tiny/Document.gif");
	/**
	 * Formats a file's modification time for the link labels, using a pattern taken from the
	 * translation key.
	 */
	private SimpleDateFormat	df = new SimpleDateFormat(TranslationManager.getInstance().getString("$DATE_TIME_FORMAT"));
	/**
	 * A relative path, so it resolves against the working directory. cleanLast deletes every file
	 * in it.
	 */
	private String 		storeRoot = "../datastore/lastreports/";
	private static final String TITLE = "Report Viewer";
	private OpThread 	thread = new OpThread("ReportViewer", 1);
	private AxxContextList	lastRun = new AxxContextList("Last reports");
	private FileFilter[] 	extensions = new FileFilter[]{new BasicFileFilter("Jasper Print Objects", "jrprint")};

	/**
	 * The view menu is extended before initUI(ACTIONS) builds the window, and the action names
	 * passed there must be registered by ReportViewerApplicationContext.initialize.
	 */
	public void initUI() {
		viewMenu = getViewMenu();
		viewMenu.add(appContext.getAction(CleanLastAction.class));
		initUI(ReportViewerApplicationContext.ACTIONS);
		getViewMenu(viewMenu);
		
		// The worker thread is started here and registered in the context under the key "Thread".
		thread.start();
		appContext.add("Thread", thread);
		
		JLabel pageLabel = new JLabel();
		pageLabel.setHorizontalAlignment(JLabel.CENTER);
		pageLabel.setPreferredSize(new Dimension(100, 18));
		statusBar.add("PAGE", pageLabel);
		statusBar.addProgressBar();
		toolbar.add(appContext.getAction(RunAction.class));
		toolbar.addSeparator();
		toolbar.add(appContext.getAction(FirstAction.class));
		toolbar.add(appContext.getAction(PreviousAction.class));
		toolbar.add(appContext.getAction(NextAction.class));
		toolbar.add(appContext.getAction(LastAction.class));
		toolbar.addSeparator();
		toolbar.add(appContext.getAction(ZoomActualAction.class));
		toolbar.add(appContext.getAction(ZoomFitAction.class));
		toolbar.add(appContext.getAction(ZoomWidthAction.class));
		toolbar.addSpace(5);
		toolbar.add(appContext.getAction(ZoomInAction.class));
		toolbar.add(appContext.getAction(ZoomOutAction.class));
		setSize(900, 600);
		setTitle(TITLE);

		NewTemplatePanel newPanel = new NewTemplatePanel();
		WelcomePanel	 welcomePanel = new WelcomePanel();
		
		ArrayList list = new ArrayList();
		list.add(welcomePanel);
		list.add(newPanel);
		addContextPanels("Tasks", list);
		
		addPanel(new JPanel());
		useFlatSplit();
		initLastRun();
		appContext.add("filename", "nofile");
		// Page and zoom actions start disabled because the window opens with the welcome panel,
		// not a report.
		appContext.setActionEnabled(new Class[]{
										FirstAction.class,
										LastAction.class,
										NextAction.class,
										PreviousAction.class,
										ZoomFitAction.class,
										ZoomActualAction.class,
										ZoomWidthAction.class,
										ZoomInAction.class,
										ZoomOutAction.class
									}, false);
		appContext.setFileFilters(extensions);
		appContext.add("path", "..");
		showPanel(welcomePanel, true);
	}

	/**
	 * Rebuilds the last-reports list from the files already on disk.
	 */
	public void initLastRun() {
		appContext.setActionEnabled(CleanLastAction.class, false);
		lastRun.setBackground(Color.white);
		lastRun.setOpaque(true);
		addContext(lastRun);
		File f = new File(storeRoot);

		if (f.exists()) {
			File[] fList = f.listFiles();

			if (fList != null) {
				// Sorting oldest first matters because addToLast inserts at the top, so the newest
				// ends up first. With more than five files, the older ones are evicted and deleted
				// as later ones are added.
				Arrays.sort(fList, new Comparator() {
					public int compare(Object o1, Object o2) {
						return new Long(((File)o1).lastModified()).compareTo(new Long(((File)o2).lastModified()));
					}
				});

				for (int i = 0; i < fList.length; ++i) {
					addToLast(fList[i]);
				}
			}
		}
	}

	public void cleanLast() {
		File f = new File(storeRoot);

		if (f.exists()) {
			File[] fList = f.listFiles();

			if (fList != null) {
				for (int i = 0; i < fList.length; ++i) {
					fList[i].delete();
				}
			}

			lastRun.removeAll();
			lastRun.doLayout();
			lastRun.invalidate();
			appContext.setActionEnabled(CleanLastAction.class, false);
		}
	}

	public void addToLast(File file) {
		String name = file.getName();
		// Only names containing " (" are listed. For example, "Alarms (123).jrprint" becomes the
		// label "Alarms" followed by the formatted modification time. Any other file is skipped.
		int idx = name.lastIndexOf(" (");

		if (idx > -1) {
			name = name.substring(0, idx);
			long l = file.lastModified();
			Date d = new Date(l);
			String timeStr = df.format(d);
			FileHyperLink hl = new FileHyperLink(name + " " + timeStr, file);
			hl.addActionListener(fileSelection);
			int cnt = lastRun.getContextComponentCount();

			// Keep at most five entries; the oldest one is dropped together with its file
			if (cnt == 5) {
				// Index 4 is the bottom entry, which is the oldest because new links always go in
				// at index 0.
				FileHyperLink oldest = (FileHyperLink)lastRun.getContextComponent(4);
				File f = oldest.getFile();
				f.delete();
				lastRun.remove(4);
			}

			lastRun.add(hl, 0);
			lastRun.doLayout();
			lastRun.invalidate();
			appContext.setActionEnabled(CleanLastAction.class, true);
		}	
	}

	 /**
	 * Shows the report and stores a copy among the last reports.
	 *
	 * @param jp the filled report.
	 * @param param a Map containing invocation parameters.
	 */
	public void showReport(JasperPrint jp, Map param) {
		final ReportPanel reportPanel = new ReportPanel();
		String name = (String)param.get("REPORT_TYPE");
		// The current milliseconds keep repeated runs of the same report type from overwriting
		// each other. The " (" separator is what addToLast looks for.
		String filename = storeRoot + name + " (" + System.currentTimeMillis() + ").jrprint";
		File file = new File(filename);
		
		try
		{
			File pdir = file.getParentFile();

			if (pdir.exists() == false) {
				pdir.mkdirs();
			}

			JRSaver.saveObject(jp, file);
			appContext.add(JRPRINT_AUTOSAVED, file);
			addToLast(file);
		} catch (Exception ex) {
			log.error("Unable to save last report!", ex);
		}

		reportPanel.setReport(jp);
		showPanel(reportPanel, false);
	}

	/**
	 * Loads a saved print and shows it in a new panel; load errors are only logged.
	 */
	public void showReport(File file) {
		try {
			final ReportPanel reportPanel = new ReportPanel();
			JasperPrint jp = (JasperPrint)JRLoader.loadObject(file);
			reportPanel.setReport(jp);
			showPanel(reportPanel, false);
		} catch (Exception ex) {
			log.error("Unable to open report!", ex);
		}
	}


	/**
	 * A link that keeps its file so it can be reopened when clicked or deleted when evicted.
	 */
	class FileHyperLink extends AxxHyperlink {
        File file;

        public FileHyperLink(String title, File file) {
        	super(title, fileIcon);
	        this.file = file;
		}
		
		public File getFile() {
			return file;
		}
	}
	
	/**
	 * The link is assumed to sit two levels below its AxxContextList, which the listener selects
	 * in the context bar before reopening the file.
	 */
	public ActionListener fileSelection = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			FileHyperLink hl = (FileHyperLink)e.getSource();
			AxxContextList list = (AxxContextList)hl.getParent().getParent();
			getContextBar().setSelected(list);
			File file = hl.getFile();
			appContext.add(JRPRINT_AUTOSAVED, file);			
			showReport(file);
		}
    };

	//Implements IFileOperations

	public void open(String location) throws IOException {
		// A load failure is rethrown as an IOException that names the location and carries the
		// original cause.
		JasperPrint jp;
		try {
			jp = (JasperPrint)JRLoader.loadObject(new File(location));
		} catch (Exception ex) {
			IOException ioe = new IOException("Unable to open report: " + location);
			ioe.initCause(ex);
			throw ioe;
		}
		final ReportPanel reportPanel = new ReportPanel();
		reportPanel.setReport(jp);
		showPanel(reportPanel, false);
	}

	public void save(String location) throws IOException {
	}
}
