/*
 * Runs a window whose tab scroll bar holds two kinds of pages. Query tabs are named and kept in
 * the tabs map, each with its own notification container, filter data and title. File pages are
 * opened from XML or duplicated from the current table. initUI builds the filter toolbar, popup
 * menu and OpThread, and pageSelected then handles every switch: it stores the outgoing query
 * tab's toolbar state, points the shared table at the incoming page's model, and updates the
 * context entries and enabled actions. getConfig and setConfig move the divider position, batch
 * size and filter data in and out of an Env, while the inner file class checks an XML file's data
 * type before loading it into a new file page.
 */
package no.dravivio.client.gui.template;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import no.dravivio.client.appl.nh.DataTypeHandler;
import no.dravivio.client.appl.nl.FilterToolbar;
import no.dravivio.client.appl.nl.IPageSelection;
import no.dravivio.client.appl.nl.NotificationContainer;
import no.dravivio.client.appl.nl.NotificationList;
import no.dravivio.client.appl.nl.TableTab;
import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.client.gui.AxxPopupMenu;
import no.dravivio.client.gui.AxxTabScrollBar;
import no.dravivio.client.gui.AxxTableTabPage;
import no.dravivio.client.gui.ExceptionDialog;
import no.dravivio.client.gui.action.ContextChangeEvent;
import no.dravivio.client.gui.action.IContextChangeListener;
import no.dravivio.client.gui.table.AxxTableModel;
import no.dravivio.client.gui.table.PropertyConstraint;
import no.dravivio.client.gui.table.TableManager;
import no.dravivio.client.gui.template.cmd.NewAction;
import no.dravivio.client.gui.template.cmd.OpenAction;
import no.dravivio.client.gui.template.cmd.RefreshAction;
import no.dravivio.client.gui.template.cmd.SaveAction;
import no.dravivio.client.gui.template.cmd.SaveAsAction;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.Env;
import no.dravivio.common.ICallback;
import no.dravivio.common.IEnvParam;
import no.dravivio.common.Logger;
import no.dravivio.common.OpThread;
import no.dravivio.common.val.ConstraintRepository;
import no.dravivio.common.xml.AxxSimpleXmlParser;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.notification.NotificationFilter;
import no.dravivio.mgt.notification.filter.NotExprFilter;

/**
 * Parent class for applications that have a dynamic
 * tab pane (tabs are added through user interaction)
 * in addition to a notification table, filtering
 * and xml file handling.
  *
 */
public abstract class ApplicationWindow extends TableWindow implements IDocumentOperations, IRefreshOperations, IContextChangeListener, IEnvParam, no.dravivio.client.appl.nl.IFilterOperations, IPageSelection {
  /**
   * Config keys built from the runtime class name in initUI, so each subclass keeps its own column
   * and split settings; both are null until initUI runs.
   */
  private String ID;
  private String SPLIT;
  protected String TITLE;
  protected AxxTabScrollBar scrollBar;
  protected OpThread opThread;



  /**
   * Name of the query tab currently shown, or null while a file page is selected, so a later
   * switch knows whether there is toolbar state to store.
   */
  protected String lastPage = null;
  protected boolean guiInited = false;

  /**
   * Read from the "iteratorsize" entry in setConfig, which keeps 10 when the entry is absent.
   */
  protected int batchCount = 10; // not saved in Env in this class
  /**
   * Counter behind getNewFilename; starting at -1 makes the first name plain "Untitled".
   */
  protected int tab_nr = -1;

  protected FilterToolbar filterToolbar;
  protected NotificationFilter currentFilter;

  protected Env config;
  protected MOID sourceParam;
  protected String sourceTime;

  protected AxxPopupMenu popup;

  /**
   * Query tabs keyed by page name; file pages are not put here.
   */
  protected HashMap tabs;


  /**
   * Initates the main UI. Override this method if you need to add a more special UI.
   */
  @Override
  public void initUI() {
    ID = getClass().getName() + ".id";
    SPLIT = getClass().getName() + ".split";
    tabs = new HashMap();
    popup = new AxxPopupMenu();


    // Registers a default file name and listens for changes to it; contextChanged passes new
    // values on to setFileName.
    appContext.add("filename", "Untitled.xml");
    appContext.addContextChangeListener(this, new Object[]{"filename"});
    opThread = new OpThread(getClass().getName() + ".Query", 1);
    opThread.start();


    TITLE = getApplicationTitle();
    setTitle(TITLE);
    toolbar.setName(TITLE);

    setSize(800, 300);

    scrollBar = new AxxTabScrollBar();

    NotificationList.initRenderers(table);

    filterToolbar = new FilterToolbar(getFilterToolbarLabel(), getFilterToolbarLabel(),false, false);
    filterToolbar.setApplicationContext(appContext);
    appContext.add("filterToolbar", filterToolbar);

    appContext.setActionEnabled(RefreshAction.class, true);
    try {
      // If this fails, currentFilter stays null and the error is only logged.
      currentFilter = new NotExprFilter(null);
    } catch (Throwable t) {
      Logger.getLogger().error("Could not set empty default filter", t);
    }

    setMainFocus(table);



    scrollBar.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Selection events are ignored until initUI has finished, so pages added during set-up do
        // not trigger pageSelected early.
        if (guiInited) {
          pageSelected(scrollBar.getSelectedName());
        }

      }
    });

    addAppFocus(getUI(), true);
    appContext.setActionEnabled(OpenAction.class, true);
    table.setViewText("Select or create a filter to query for data");
    getScrollPane().setHorizontalScrollBar(scrollBar);


    // Deferred to the event queue, so initParams and the first page selection run after initUI
    // returns, when guiInited is already true.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        initParams();
        pageSelected(scrollBar.getSelectedName());
      }
    });

    JMenuItem item = new JMenuItem("Duplicate");
    popup.add(item);
    item.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        duplicateTab();
      }
    });
    popup.addSeparator();

    item = new JMenuItem("Close");
    popup.add(item);
    item.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        closeTab();
      }
    });
    scrollBar.setPopupMenu(popup);

    guiInited = true;
  }


  protected void initParams() {}



  protected abstract String getFilterToolbarLabel();

  public void pageSelected(String page) {

    // Column setups are stored under the one ID key for every page, so all pages share a single
    // column setup.
    saveCurrentColumnSetup();

    Object selTab = scrollBar.getSelectedTab();
    // File pages disable Save, New, Refresh and Save As; the query-tab branch enables them again.
    if (selTab instanceof AxxTableTabPage) {
      appContext.setActionEnabled(SaveAction.class, false);
      appContext.setActionEnabled(NewAction.class, false);
      appContext.setActionEnabled(RefreshAction.class, false);
      appContext.setActionEnabled(SaveAsAction.class, false);
      // Stores the outgoing query tab's toolbar state before leaving it for a file page.
      if (lastPage != null) {
        TableTab last = (TableTab)tabs.get(lastPage);
        last.setFilterData(filterToolbar.getConfig());
        last.setLastSelectedFilter(filterToolbar.getSelected());
        last.setWindowTitle(getTitle());
      }
      AxxTableTabPage tt = (AxxTableTabPage)selTab;
      tt.updateTable(table);
      // Clearing lastPage stops the next switch from writing this file page's toolbar state into a
      // query tab.
      lastPage = null;
      appContext.add("handler", null);
      appContext.add("selectedtab", null);

    } else {
      appContext.setActionEnabled(SaveAction.class, true);
      appContext.setActionEnabled(NewAction.class, true);
      appContext.setActionEnabled(RefreshAction.class, true);
      appContext.setActionEnabled(SaveAsAction.class, true);

      TableTab tt;



      if (lastPage != null) {
        tt = (TableTab)tabs.get(lastPage);
        Env filterConfig = filterToolbar.getConfig();


        tt.setFilterData(filterConfig);
        tt.setLastSelectedFilter(filterToolbar.getSelected());
        tt.setWindowTitle(getTitle());
      }


      // page must name an entry in tabs; an unknown name gives a null tab, and the next line
      // throws.
      TableTab selectedTab = (TableTab)tabs.get(page);
      lastPage = page;
      table.setModel(selectedTab.getContainer().getModel());


      setMaxRows(selectedTab.getMaxRows());
      String title = selectedTab.getWindowTitle();
      if (title != null) {
        setTitle(title);
      } else {
        updateTitle();
      }

      if (filterToolbar != null) {

        Env filterConfig = selectedTab.getFilterData();

        String lastSelected = selectedTab.getLastSelectedFilter();
        // Restores the toolbar to the filters and selection this tab had when it was last left.
        filterToolbar.setConfig(filterConfig, lastSelected, true);

      }


      table.repaint();
      showListSelectionInfo();
      // Other components read the current container, tab and model from these context keys; file
      // pages set handler and selectedtab to null instead.
      appContext.add("handler", selectedTab.getContainer());
      appContext.add("selectedtab", selectedTab);
      appContext.add("model", table.getModel());
      loadCurrentColumnSetup();
    }



  }

  public void updateTitle() {
  }

  /**
   * Example: "dir/alarms.xml" gives "alarms.xml", the name used to detect an already open file
   * page.
   */
  protected String getShortFileName(String fileName) {
    return new File(fileName).getName();
  }


  public String getSelectedPage() {
    return scrollBar.getSelectedName();
  }

  public void setFilter(NotificationFilter filter) {
    currentFilter = filter;
    refresh();
  }


  public abstract void refresh();

  /**
   * Empties the selected query tab's model; the selected page must be a query tab, since its name
   * is looked up in tabs.
   */
  public void newaction() {
    String page = scrollBar.getSelectedName();
    TableTab selectedTab = (TableTab)tabs.get(page);
    ((AxxTableModel)selectedTab.getContainer().getModel()).removeAll();
    showListSelectionInfo();
    updateTitle();
  }


  protected void saveCurrentColumnSetup() {
    TableManager.getInstance().storeTableSettings(ID, table, true);
  }

  protected void loadCurrentColumnSetup() {
    TableManager.getInstance().readTableSettings(ID, null, table, false);
  }

  @Override
  public void cleanUp() {
    stop();
    super.cleanUp();
  }

  @Override
  public void stop() {
    // opThread is created in initUI, so stop and cleanUp need initUI to have run.
    opThread.cancelCurrent(false);
    setStatusText("Operation cancelled");

  }

  public void contextChanged(ContextChangeEvent e) {
    // Only "filename" context events of type 1 update the file name.
    if ((e.getId().equals("filename")) && (e.getType() == 1)) {
      setFileName(e.getObject().toString());
    }
  }

  /**
   * Read attributes from a specified Env
   */
  public void setParams(Env env) {

  }


  /**
   * Write attributes to env.
   * Can return null if the current attributes are alraedy there.
   * Can return null or an Env only containing other than Env.Obj objects.
   */
  public Env getParams(Env env) {
    return null;
  }



  public NotificationContainer getContainer(String name) {
    TableTab tab = (TableTab)tabs.get(name);
    if (tab != null) {
      return tab.getContainer();
    }
    return null;
  }

  public abstract String getApplicationTitle();


  /**
   * The tab receives the Env last passed to setConfig, which is null before the first setConfig.
   */
  protected TableTab addTab(String name, String configName, int notificationType) {
    TableTab tab = new TableTab(name, configName, notificationType);
    tab.initConfig(config);
    tabs.put(name, tab);
    scrollBar.addPage(name);
    return tab;
  }

  protected void duplicateTab() {
    AxxTableModel tabModel = (AxxTableModel)table.getModel();
    String name = null;

    // The copy becomes the new page's model, so the original page keeps its own model.
    AxxTableModel model = (AxxTableModel)tabModel.clone();
    // Draws names until one is free. Example: with tab_nr at -1 and pages "Untitled" and
    // "Untitled1" open, the loop tries "Untitled", then "Untitled1", and ends with "Untitled2".
    do {
      name = getNewFilename();
    } while (scrollBar.isTabExisting(name));
    String configName = name;
    AxxTableTabPage newTab = new AxxTableTabPage(null, name, configName, model);



    // The outgoing page's columns are stored before the table switches model, then read back for
    // the copy.
    saveCurrentColumnSetup();
    table.setModel(model);
    loadCurrentColumnSetup();

    scrollBar.addPage(newTab);
    scrollBar.setSelectedIndex(scrollBar.getPageCount() - 1);
  }



  protected String getNewFilename() {
    return "Untitled" + (++tab_nr > 0 ? Integer.toString(tab_nr) : "");
  }

  public void closeTab() {
    AxxTableTabPage tab = null;
    // Only file pages can be closed; a selected query tab stays.
    if (scrollBar.getSelectedTab() instanceof AxxTableTabPage) {
      tab = (AxxTableTabPage)scrollBar.getSelectedTab();

      scrollBar.remove(tab);
      tabs.remove(tab);
    }

  }

  public void setSelectedPage(String tab) {
    scrollBar.setSelectedName(tab);
  }

  @Override
  public void setConfig(Env env) {
    super.setConfig(env);
    config = env;
    // The divider defaults to 162 when the Env has no SPLIT entry.
    scrollBar.setDividerLocation(env.getInt(SPLIT, 162));
    batchCount = env.getInt("iteratorsize", batchCount);
    String page = scrollBar.getSelectedName();
    // The selected page must be a query tab; a file page name yields null here.
    TableTab selectedTab = (TableTab)tabs.get(page);
    selectedTab.set(table);
    Iterator i = tabs.keySet().iterator();
    while (i.hasNext()) {
      String tabName = (String)i.next();
      // Every tab receives the same Env stored under ID + "-filters", which is read again for each
      // tab.
      Env filterData = env.getEnv(ID + "-filters");
      TableTab tab = (TableTab)tabs.get(tabName);
      tab.setFilterData(filterData);
      tab.initConfig(config);
    }
    filterToolbar.setConfig(selectedTab.getFilterData(), null, false);
  }

  @Override
  public Env getConfig() {
    Env config = new Env();
    String page = scrollBar.getSelectedName();
    // stores the current tab's filter state before it is collected
    pageSelected(page);
    config.set(SPLIT, new Integer(scrollBar.getDividerLocation()));
    Iterator i = tabs.keySet().iterator();
    // All tabs write to the same ID + "-filters" key, so the entry ends up holding the data of the
    // tab visited last in the map's iteration order.
    while (i.hasNext()) {
      Object obj = i.next();
      String tabName = obj.toString();
      TableTab tab = (TableTab)tabs.get(tabName);
      if (tab != null) {
        Env filterData = tab.getFilterData();
        config.set(ID + "-filters", filterData);
      }
    }
    return config;
  }

  //========================
  // FILE SYSTEM
  //========================

  /**
   * Abstract file operations class.
   * File handler for the simple xml parser used in this application.
   */
  protected abstract class ApplicationFileOperations extends XMLTableFileOperations {

    /**
     * The parser and the data type found by the first parse are both reused across open calls.
     */
    AxxSimpleXmlParser simpleXmlParser = new AxxSimpleXmlParser();
    String dataType = null;

    /**
     * Uses the outer window's context and ID, so create it only after initUI has assigned ID.
     */
    public ApplicationFileOperations() {
      super(ApplicationWindow.this.appContext, ApplicationWindow.this.ID);
    }

    public ApplicationFileOperations(ApplicationContext appContext) {
      super(appContext, ApplicationWindow.this.ID);
    }

    @Override
    public void open(String location) throws IOException {
      try {
        // The callback keeps only the first value the handler reports as the file's data type.
        ICallback callback = new ICallback() {
          public void call(Object data) {
            if (dataType == null) {
              dataType = (String)data;
            }
          }
        };

        // This first parse reads only the data type. Read or parse errors are logged and leave
        // dataType null, which ends in the wrong-format warning below.
        try (FileReader fr = new FileReader(location)) {
          simpleXmlParser.parse(new DataTypeHandler(callback), fr);
        }

      } catch (Throwable t) {
        Logger.getLogger().error("Can not read the datatype of the xml file", t);
      }

      if (dataType != null && dataType.equals(getXmlTag())) {


        boolean refresh = false;
        boolean open = true;

        String shortName = getShortFileName(location);
        // If a page with the same short name is open, the user chooses: yes selects and closes the
        // old page and opens the file again, no leaves everything as is.
        if (scrollBar.isTabExisting(shortName)) {


          refresh = showBooleanWarningDialog("A file with this name is already opened. Reopen?");
          open = refresh;
          if (refresh) {
            setSelectedPage(shortName);
            closeTab();
          }
        }

        if (open) {
          // The outgoing page's columns are stored before the table switches to the new, empty
          // model.
          saveCurrentColumnSetup();
          
          AxxTableModel model = new AxxTableModel();
          AxxTableTabPage tab = new AxxTableTabPage(null, shortName, ApplicationWindow.this.ID, model);

          table.setModel(model);
          loadCurrentColumnSetup();

          
          scrollBar.addPage(tab);
          scrollBar.setSelectedIndex(scrollBar.getPageCount() - 1);
          HashMap constraints = new HashMap();
          ConstraintRepository cr = MgtUtil.getInstance().getConstraintsService();

          // The Action column of the opened file gets the constraint named "Notification.Action"
          // from the constraint service.
          PropertyConstraint pc = new PropertyConstraint(
              cr.getConstraint("Notification.Action"), null, false, false, false, false);

          constraints.put("Action", pc);


          model.setConstraints(constraints);
          // Registers the model in the context under the window's ID.
          ApplicationWindow.this.appContext.add(ApplicationWindow.this.ID, model);

          super.setModelId(new String[]{getXmlTag()});

          try {
            // The second parse fills the model; failures here show a "Corrupt xml file" dialog
            // rather than propagating.
            super.open(location, simpleXmlParser);
          } catch (Throwable t) {
            ExceptionDialog.showDialog(ApplicationWindow.this.appContext.getDialogParent(), TITLE + " Exception", "Corrupt xml file", t);
          }
        }
      } else {
        Logger.getLogger().warn(getApplicationTitle() + ": Wrong xml format for this application");
      }
      // Reset so the next open's callback can record its own file's type.
      dataType = null;
    }

    @Override
    public void save(String file) throws IOException {
      // The model id is switched to the model name before writing, whereas open set it to the XML
      // tag.
      setModelId(new String[]{getXmlModelName()});
      super.save(file, new String[]{getXmlTag()});
    }

    protected abstract String getXmlTag();

    protected abstract String getXmlModelName();
  }
}
