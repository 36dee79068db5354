/*
 * Presents performance-monitoring results in one table whose model is swapped between tabs: three
 * fixed tabs (15 min G826, 24 hr G826, Bandwidth RMON), each a TableTab holding its own
 * NotificationContainer, plus tabs made by duplicating a table or opening a file. refresh clears
 * the selected tab's container and queues a PMQueryOperation on a single worker thread, building
 * the query from the QueryToolbar in simple mode or from the FilterToolbar's filter in standard
 * mode. pageSelected is the central switch: it saves the column and filter state of the previous
 * tab, loads the state of the new one and updates the enabled actions and the context entries. The
 * tabs map and lastPage are the state that these steps share.
 */
package no.dravivio.client.appl.pm;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import no.dravivio.bs.pm.PMManagerMBean;
import no.dravivio.bs.pm.monitor.G826Monitor;
import no.dravivio.client.appl.nl.FilterToolbar;
import no.dravivio.client.appl.nl.IFilterOperations;
import no.dravivio.client.appl.nl.IPageSelection;
import no.dravivio.client.appl.nl.NotificationContainer;
import no.dravivio.client.appl.nl.NotificationList;
import no.dravivio.client.appl.nl.TableTab;
import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.client.gui.AxxPopupMenu;
import no.dravivio.client.gui.AxxTabScrollBar;
import no.dravivio.client.gui.AxxTableTabPage;
import no.dravivio.client.gui.action.ContextChangeEvent;
import no.dravivio.client.gui.action.IContextChangeListener;
import no.dravivio.client.gui.table.AxxTableModel;
import no.dravivio.client.gui.table.PropertyConstraint;
import no.dravivio.client.gui.table.TableManager;
import no.dravivio.client.gui.template.IDocumentOperations;
import no.dravivio.client.gui.template.IFileOperations;
import no.dravivio.client.gui.template.IRefreshOperations;
import no.dravivio.client.gui.template.TableWindow;
import no.dravivio.client.gui.template.XMLTableFileOperations;
import no.dravivio.client.gui.template.cmd.NewAction;
import no.dravivio.client.gui.template.cmd.OpenAction;
import no.dravivio.client.gui.template.cmd.RefreshAction;
import no.dravivio.client.gui.template.cmd.SaveAction;
import no.dravivio.client.gui.template.cmd.SaveAsAction;
import no.dravivio.client.util.GUIMOID;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.Env;
import no.dravivio.common.IEnvParam;
import no.dravivio.common.Logger;
import no.dravivio.common.OpThread;
import no.dravivio.common.val.ConstraintRepository;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.notification.NotificationFilter;
import no.dravivio.mgt.notification.filter.NotExprFilter;

public class PMViewer
extends TableWindow
implements IRefreshOperations, IDocumentOperations, IContextChangeListener, IEnvParam, IFilterOperations, IPageSelection
{
    public static final String PM = "PM";
    public static final String PM15MIN = "15 min G826";
    public static final String PM24HR = "24 hr G826";
    public static final String PMBandwidth = "Bandwidth RMON";
	public static final String SPLIT = "split";
    private static final String TITLE = "PM Viewer";
	private static final String LOADED_CONFIG = "Alarms-PM";
    private AxxTabScrollBar scrollBar;
	/**
	 * Fixed tabs are stored under their name with a TableTab value; duplicated tabs are stored
	 * with the tab page object as key, so loops that cast keys to String skip them.
	 */
	public HashMap tabs = new HashMap();
	private String lastPage = null;
	/**
	 * One worker thread runs the query operations, started once in initUI; refresh cancels the
	 * current operation before queuing a new one.
	 */
	private OpThread opThread = new OpThread("PMViewer.Query", 1);
	/**
	 * Stays false until initUI has finished, so scrollbar events fired during setup do not call
	 * pageSelected early.
	 */
	private boolean guiInited = false;
	private int batchCount = 10;
	/**
	 * Starts at -1 so the first generated name is "Untitled" and later ones are "Untitled1",
	 * "Untitled2" and so on.
	 */
	private int tab_nr = -1;
	private FilterToolbar filterToolbar;
	private NotificationFilter currentFilter;
	private Env config;
	private QueryToolbar queryToolbar;
	/**
	 * True while the QueryToolbar is shown; false while the FilterToolbar is shown in its place.
	 */
	private boolean simpleQuery = true;
	private JCheckBoxMenuItem standardToggle = new JCheckBoxMenuItem("Standard query", false);
	private JCheckBoxMenuItem simpleToggle = new JCheckBoxMenuItem("Simple query", true);
	/**
	 * Source object and time taken from launch parameters; initParams acts on them only when a
	 * source was given.
	 */
	private MOID sourceParam;
	private String sourceTime;

	public PMViewer()
	{
	}
	
	// AppWindow stuff
	public void initUI()
	{
	    // Tabs must be added before the models are put into the context below, since getContainer
	    // returns null for names that are not yet in tabs.
	    initUI(PMViewerApplicationContext.ACTIONS);
		appContext.setActive(IFileOperations.class, new PMViewerFileOperations (appContext));
		appContext.add("filename", "Untitled.xml");
		appContext.addContextChangeListener(this, new Object[]{"filename"});
		opThread.start();
		setTitle(TITLE);
        this.setSize(800, 300);
		scrollBar = new AxxTabScrollBar();
		NotificationList.initRenderers(table);
		
        addTab(PM15MIN, PM15MIN, 28);
        addTab(PM24HR, PM24HR, 28);
        addTab(PMBandwidth, PMBandwidth, 30);
        
        // Create the view checkboxes
        JMenu vMenu = getViewMenu(viewMenu);
	    ButtonGroup group = new ButtonGroup();
	    group.add(standardToggle);
	    group.add(simpleToggle);
	    vMenu.insertSeparator(2);
        vMenu.insert(standardToggle, 3);
        vMenu.insert(simpleToggle, 4);
        standardToggle.addActionListener(filterTypeSelection);
        simpleToggle.addActionListener(filterTypeSelection);
        
        //Create filter toolbar; the query toolbar is shown by default.
        filterToolbar = new FilterToolbar("Query", "Query", false, false);
        filterToolbar.setApplicationContext(appContext);
        appContext.add("filterToolbar", filterToolbar);
        queryToolbar = new QueryToolbar(appContext);
        addToolbar(queryToolbar);
        appContext.setActionEnabled(RefreshAction.class, true);
        
        // Set filter to an empty default filter
        try
        {
            // NotExprFilter with null is the default filter used by refresh in standard mode until
            // setFilter replaces it.
            currentFilter = new NotExprFilter(null);
        }
        catch (Throwable t)
        {
            Logger.getLogger().error("Could not set empty default filter", t);
        }
        
        // Assign model to global context
        appContext.add("15 min G826", getContainer(PMViewer.PM15MIN).getModel());
        appContext.add("24 hr G826", getContainer(PMViewer.PM24HR).getModel());
        appContext.add("Bandwidth RMON", getContainer(PMViewer.PMBandwidth).getModel());
        
		// Set focus to table
		setMainFocus(table);
		
		// Set listener on scrollbar
		scrollBar.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if (guiInited)
				{
					// Set selected tab
					pageSelected(scrollBar.getSelectedName());
				}
			}
		});

		addAppFocus(getUI(), true);
		// Enable Open command
		appContext.setActionEnabled(OpenAction.class, true);
		
		table.setViewText("Select or create a filter to query for performance data");
		// Put scrollbar into the scroll pane
		scrollBar.setSelectedIndex(0);
		getScrollPane().setHorizontalScrollBar(scrollBar);
		
        // Deferred to the event queue so that the first page selection and the launch parameters
        // are applied only after the window is fully built.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                //Set selected page
                pageSelected(scrollBar.getSelectedName());
                initParams();
                updateTitle();
            }
        });
        
		//card right clicked menu
		JMenuItem item2 = new JMenuItem("Duplicate");
		popup.add(item2);
		item2.addActionListener(new ActionListener(){
		  public void actionPerformed(ActionEvent e){duplicateTab();}});
		popup.addSeparator();

		item2 = new JMenuItem("Close");
		popup.add(item2);
		item2.addActionListener(new ActionListener(){
		  public void actionPerformed(ActionEvent e){closeTab();}});
		scrollBar.setPopupMenu(popup);
        
		// Set last, which lets the scrollbar listener react to tab changes from this point on.
		guiInited = true;
    }
    
	private AxxPopupMenu popup = new AxxPopupMenu();
    private ActionListener filterTypeSelection = new ActionListener()
    {
        public void actionPerformed(ActionEvent e)
        {
            // The ButtonGroup keeps exactly one toggle selected; the toolbars are swapped only
            // when the mode really changes, so clicking the active toggle does nothing.
            if (e.getSource() == standardToggle)
            {
                if (simpleQuery == true)
                {
                    removeToolbar(queryToolbar);
                    addToolbar(filterToolbar);
                    simpleQuery = false;
                    getUI().validate();
                    getUI().repaint();
                    updateTitle();
                }
            }
            else if (e.getSource() == simpleToggle)
            {
                if (simpleQuery == false)
                {
                    removeToolbar(filterToolbar);
                    addToolbar(queryToolbar);
                    simpleQuery = true;
                    getUI().validate();
                    getUI().repaint();
                    updateTitle();
                }
            }
        }
    };
    
    /**
     * Example: with an NE chosen in simple mode the title reads "PM Viewer - <NE label> - 15 min
     * G826"; in any other case the NE label is left out.
     */
    public void updateTitle()
    {
        String time = scrollBar.getSelectedName();
        if (simpleQuery)
        {
            if ((queryToolbar.getSelectedNE() != null))
            {
                MOID ne = queryToolbar.getSelectedNE();
        	    GUIMOID guiNE = GUIMOID.getInstance(ne);
        	    String label = guiNE.getLabel();
        	    setTitle(PMViewer.TITLE + " - " + label + " - " + time);
            }
            else
            {
        	    setTitle(PMViewer.TITLE + " - " + time);
            }
        }
        else
        {
    	    setTitle(PMViewer.TITLE + " - " + time);
        }
    }
	
	public void cleanUp()
	{
		stop();
		super.cleanUp();
	}




	// TabPanel stuff
	public void setSelectedPage(String tab)
	{
		// Selecting by name makes the scrollbar fire its listener, which then runs pageSelected.
		scrollBar.setSelectedName(tab);
	}
	
	public String getSelectedPage()
	{
		return scrollBar.getSelectedName();
	}

	public void pageSelected(String page)
	{
		// Runs first, while lastPage still names the tab being left, so its column setup is stored
		// before the table shows another model.
		saveCurrentColumnSetup();
		Object selTab = scrollBar.getSelectedTab();
		String tabName  = scrollBar.getSelectedName();
        // The interval and the toolbar query follow the scrollbar's current tab name; the page
        // argument is used only for the TableTab lookup and for lastPage.
        if (tabName.equals(PM15MIN))
        {
            appContext.add("PMInterval", new Integer(G826Monitor.INTERVAL_15M));
            queryToolbar.setQuery(PMManagerMBean.DATASET_G826, G826Monitor.INTERVAL_15M);
        }
        else if (tabName.equals(PM24HR))
        {
			appContext.add("PMInterval", new Integer(G826Monitor.INTERVAL_24H));
            queryToolbar.setQuery(PMManagerMBean.DATASET_G826, G826Monitor.INTERVAL_24H);
        }
        else if (tabName.equals(PMBandwidth))
        {
  		    // The bandwidth dataset has no interval, so the context value is null and -1 goes to
  		    // the toolbar.
  		    appContext.add("PMInterval", null);
            queryToolbar.setQuery(PMManagerMBean.DATASET_BW, -1);
        }
		// Save filter on last tab
		if (lastPage != null && tabs.get(lastPage) instanceof TableTab)
		{
			TableTab tt = (TableTab)tabs.get(lastPage);
			Env filterConfig = filterToolbar.getConfig();
			tt.setFilterData(filterConfig);
			tt.setLastSelectedFilter(filterToolbar.getSelected());
			tt.setWindowTitle(getTitle());
		}
		// File, duplicate and opened tabs are read-only views, so the document and refresh actions
		// are turned off and the handler and selectedtab entries are cleared.
		if (selTab instanceof AxxTableTabPage)
		{
			appContext.setActionEnabled(SaveAction.class, false);
            appContext.setActionEnabled(NewAction.class, false);
			appContext.setActionEnabled(RefreshAction.class, false);
			appContext.setActionEnabled(SaveAsAction.class, false);
			AxxTableTabPage tt = (AxxTableTabPage)selTab;
			tt.updateTable(table);
			appContext.add("handler", null);
			appContext.add("selectedtab", null);
		} 
		else
		{
			appContext.setActionEnabled(SaveAction.class, true);
            appContext.setActionEnabled(NewAction.class, true);
			appContext.setActionEnabled(RefreshAction.class, true);
			appContext.setActionEnabled(SaveAsAction.class, true);
			// Set model
			TableTab selectedTab = (TableTab)tabs.get(page);
			// The fixed tab's container model becomes the table model, with its own row limit,
			// title, filter set and column setup.
			table.setModel(selectedTab.getContainer().getModel());
			setMaxRows(selectedTab.getMaxRows());
			// Set filter and title
			String title = selectedTab.getWindowTitle();
			if (title != null)
				setTitle(title);
			else
				updateTitle();
			if (filterToolbar != null)
			{	
				Env filterConfig = selectedTab.getFilterData();
				String lastSelected = selectedTab.getLastSelectedFilter();
				filterToolbar.setConfig(filterConfig, lastSelected, true);
			}
			// Set column setup
			selectedTab.set(table);
			table.repaint();
			showListSelectionInfo();
			// Set in context
			appContext.add("handler", selectedTab.getContainer());
			appContext.add("selectedtab", selectedTab);
			appContext.add("model", table.getModel());
		}
		// Remembered so that the next call can save state back into this tab.
		lastPage  =page;
	}
	
	private TableTab addTab(String name, String configName, int notificationType)
	{
		TableTab tab = new TableTab(name, configName, notificationType);
		tab.initConfig(config);
		tabs.put(name, tab);
		scrollBar.addPage(name);
		return tab;
	}

    private void duplicateTab()
    {
        // The new tab gets the model returned by clone() and the current column layout.
        AxxTableModel tabModel = (AxxTableModel)table.getModel();
        AxxTableModel model = (AxxTableModel)tabModel.clone();

        String name = null;
        // Generates names until one is not already used by a tab.
        do
        {
            name = getNewFilename();
        }
        while (scrollBar.isTabExisting(name));

        String configName = "PM_Viewer." + name;
        AxxTableTabPage newTab = new AxxTableTabPage(null, name, configName, model);
        newTab.storeColumns(table);
        tabs.put(newTab, name);
        scrollBar.addPage(newTab);
        scrollBar.setSelectedIndex(scrollBar.getPageCount()-1);
    }

	private String getNewFilename()
	{
		return "Untitled" + (++tab_nr > 0 ? Integer.toString(tab_nr) : "");
	}

	public void closeTab()
	{
		AxxTableTabPage tab = null;
		if(scrollBar.getSelectedTab() instanceof AxxTableTabPage)
		{
			tab = (AxxTableTabPage)scrollBar.getSelectedTab();
		}
		// Only tabs of the AxxTableTabPage kind can close, and never the three fixed PM pages.
		if(tab != null && !tab.getName().equals(PM15MIN) && !tab.getName().equals(PM24HR) && !tab.getName().equals(PMBandwidth))
		{			
			scrollBar.remove(tab);
            tabs.remove(tab);
		}
	}
	
	public NotificationContainer getContainer(String name)
	{
		// Returns null for a name that has no entry in tabs.
		TableTab tab = (TableTab)tabs.get(name);
		if (tab != null)
		{
			return tab.getContainer();
		}
		else
		{
			return null;
		}
	}




	// IRefreshOperations stuff
	public void refresh()
    {
        // Works on the currently selected page; pages without a container, such as duplicated or
        // opened tabs, return before any query is queued.
        PMQueryOperation queryOp = null;
        appContext.setActionEnabled(RefreshAction.class, true);
        stop ();
        String page = getSelectedPage();
        NotificationContainer container = getContainer(page);
        if (container == null) return;
        container.removeAllAlarms();
		setStatusText("Performs query....");
		if (simpleQuery)
		{
			String query = queryToolbar.createQuery();
			// A null query from the toolbar returns before anything is queued, and the container
			// has already been cleared.
			if (query == null) return;
			log.debug("Query: " + query);
			queryOp = new PMQueryOperation(appContext, query, batchCount);
        }
        else
        {
            queryOp = new PMQueryOperation(appContext, currentFilter, batchCount);
        }
        opThread.addOp(queryOp);
    }
	




	// IDocumentOperation stuff
	public Env getConfig()
    {
		// pageSelected is called on the current page first so that its filter settings are saved
		// into its TableTab before they are read here.
		Env config = new Env();
		String page = scrollBar.getSelectedName();
		pageSelected(page);
		
		// Get scrollbar setup
		config.set(SPLIT, new Integer(scrollBar.getDividerLocation()));
		
		// Get filter setup
		saveCurrentColumnSetup();
		// Each tab whose key maps to a TableTab is saved under "<tab name>-filters", for example
		// "15 min G826-filters".
		Iterator i = tabs.keySet().iterator();
		while (i.hasNext())
		{
			Object obj = i.next();
			String tabName = obj.toString();
			TableTab tab = (TableTab)tabs.get(tabName);
			if (tab != null)
			{
				Env filterData = tab.getFilterData();
				config.set(tabName + "-filters", filterData);
			}
		}
		
        return config;
	}
	
    public void setConfig(Env env)
    {
		super.setConfig(env);
		// Stored before the loop below so that every tab reinitialises from this environment.
		config = env;
		
		// Set scrollbar setup
		scrollBar.setDividerLocation(env.getInt(SPLIT, 162));
		
		batchCount = env.getInt("iteratorsize", batchCount);

		// Set column setup for selected table
		String page = scrollBar.getSelectedName();
		// Assumes the selected tab is a fixed TableTab; the column setup is applied before the
		// filters are restored.
		TableTab selectedTab = (TableTab)tabs.get(page);
		selectedTab.set(table);

		// Set filter setup
		Iterator i = tabs.keySet().iterator();
		while (i.hasNext())
		{
			Object key = i.next();
			// Non-String keys belong to duplicated tabs, which have no saved filters.
			if (!(key instanceof String)) continue;
			String tabName = (String)key;
			Env filterData = env.getEnv(tabName + "-filters");
			TableTab tab = (TableTab)tabs.get(tabName);
			tab.setFilterData(filterData);
			tab.initConfig(config);
		}
		
		// Set filter parameters
		filterToolbar.setConfig(selectedTab.getFilterData(), null, false);
    }




	/** NewAction stuff */
	public void newaction()
	{
		// Clear current selected table
		String page = scrollBar.getSelectedName();
		// Clears only the model of the selected fixed tab; the other tabs keep their rows.
		TableTab selectedTab = (TableTab)tabs.get(page);
		((AxxTableModel)selectedTab.getContainer().getModel()).removeAll();
		showListSelectionInfo();
		updateTitle();
	}
    
    
    
    
    
    // Class methods
	public void stop()
	{
		// Cancels whatever query the worker thread is running, if any; used both by refresh and on
		// window cleanup.
		opThread.cancelCurrent(false);
	}

	private void saveCurrentColumnSetup()
	{
		// lastPage is looked up in tabs first and then among the scrollbar's tabs, because
		// duplicated tabs are not keyed by name.
		if (lastPage != null)
		{
			Object last = tabs.get(lastPage);
			if (last == null)
				last = scrollBar.getTab(lastPage);
			if (last instanceof AxxTableTabPage)
			{
				((AxxTableTabPage)last).storeColumns(table);
			} 
			else if (last instanceof TableTab)
			{
				((TableTab)last).update(table);
			}
		}
	}

    public void contextChanged(ContextChangeEvent e)
    {
        // Keeps the window's file name in step with the "filename" context entry for events of
        // type 1.
        if (e.getId().equals("filename")
            && e.getType() == 1)
        {
            setFileName(e.getObject().toString());
        }
    }

    private class PMViewerFileOperations extends XMLTableFileOperations
    {
        public PMViewerFileOperations(ApplicationContext appContext)
        {
            super(appContext, "pmviewer");
        }

        /**
         * If a tab with the same file name exists, a confirmed reopen selects and closes it first;
         * a refusal leaves everything unchanged.
         */
        public void open(String location) throws IOException
        {
            boolean refresh = false;
            boolean open = true;
			String shortName = getShortFileName(location);
            if (scrollBar.isTabExisting(shortName))
            {
                refresh = showBooleanWarningDialog("A file with this name is already opened. Reopen?");
                open = refresh;
                if (refresh)
                {
                    setSelectedPage(shortName);
                    closeTab();
                }
            }
        	
            if (open)
	        {
                // The current table settings are stored under LOADED_CONFIG before the new model
                // is set, then read back onto the table with that model.
                TableManager.getInstance().storeTableSettings(LOADED_CONFIG, table, true);
	            AxxTableModel model = new AxxTableModel();
	            AxxTableTabPage tab = new AxxTableTabPage(null, shortName, LOADED_CONFIG, model);
	            table.setModel(model);
                TableManager.getInstance().readTableSettings(LOADED_CONFIG, null, table, false);
	            scrollBar.addPage(tab);
	            scrollBar.setSelectedIndex(scrollBar.getPageCount()-1);

	            HashMap constraints = new HashMap();
				ConstraintRepository cr = MgtUtil.getInstance().getConstraintsService();
				// The "Action" column is given the Notification.Action constraint from the
				// constraints service.
				PropertyConstraint pc = new PropertyConstraint(cr.getConstraint("Notification.Action"), null, false, false, false, false);
				constraints.put("Action", pc); 
	            model.setConstraints(constraints);
	
	            // Assign to global context
	            appContext.add("pmviewer", model);
				setModelId(new String[]{PM});
	
	            super.open(location);
	        }
        }

        public void save(String file) throws IOException
        {
			String name = getSelectedPage();
			// Only the three fixed PM pages are saved, each under its own page name as model id;
			// on other tabs save does nothing.
			if(name.equals(PM15MIN) || name.equals(PM24HR) || name.equals(PMBandwidth))
			{
				setModelId(new String[]{name});
				super.save(file, new String[]{PM});
			}
        }
    }
    
    private String getShortFileName(String fileName)
	{
		// Keeps just the last path element, e.g. "/data/pm.xml" gives "pm.xml".
		return new File(fileName).getName();
	}
    
	public void setParams(Env env)
	{
		if (env != null)
		{
			String sourceStr = env.getString("source");
			if (sourceStr != null)
			{
				sourceParam = MOID.createMOID(sourceStr);
				// The time defaults to "15min" when only a source is given.
				sourceTime = env.getString("time", "15min");
			}
		}
	}
	
	public Env getParams(Env env)
	{
		return null;
	}
	
	private void initParams()
	{
		if (sourceParam != null)
		{
			// Switches to standard query mode, since the source is applied through the filter
			// toolbar; "15min" selects the first tab, any other time the second.
			standardToggle.doClick();
			if ("15min".equals(sourceTime))
				scrollBar.setSelectedIndex(0);
			else
				scrollBar.setSelectedIndex(1);
			
			// Set filter
			HashMap filter = new HashMap();
			filter.put("filterType", "expression");
			MOID ne = MgtUtil.getInstance().getNe(sourceParam);
			GUIMOID sourceMoid = GUIMOID.getInstance(sourceParam);
			GUIMOID neMoid = GUIMOID.getInstance(ne);
			String neName = neMoid.getLabel();
			String sourceName = sourceMoid.getLabel();
			// The filter name combines labels, for example "<NE label> - <source label>", and the
			// filter matches the given source.
			filter.put("filterName", neName + " - " + sourceName);
			ArrayList list = new ArrayList();
			list.add(sourceParam);
			filter.put("Source", list);
			filterToolbar.setFilter(filter, true);
		}
	}
	
	//Observes (must implement) the IFilterOperations interface
    public void setFilter(NotificationFilter filter)
    {
        // Each new filter starts a query right away through refresh.
        currentFilter = filter;
        refresh();
    }
}
