/*
 * Shows log messages in a table window whose horizontal scroll bar also acts as a tab strip. The
 * first tab holds live messages pushed by the message service, and further tabs hold duplicated
 * snapshots or log files opened from disk. Each tab page carries its own table model. Switching
 * tabs stores the old tab's column layout, loads the new tab's model into the shared table, and
 * republishes the model and file name in the application context so that file actions work on the
 * visible tab. The tabs map ties each tab page to the file it saves to, and file-name context
 * changes rename the current tab. setConfig, clear and add rely on the scroll bar and live tab
 * that initUI creates.
 */
package no.dravivio.client.appl.logviewer;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JMenuItem;

import no.dravivio.client.appl.logviewer.cmd.ClearAction;
import no.dravivio.client.appl.logviewer.cmd.LogLevelAction;
import no.dravivio.client.appl.logviewer.cmd.ServerLogAction;
import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.client.gui.AxxPopupMenu;
import no.dravivio.client.gui.AxxTabScrollBar;
import no.dravivio.client.gui.AxxTableTabPage;
import no.dravivio.client.gui.MessageService;
import no.dravivio.client.gui.ToolbarConstraints;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.ContextChangeEvent;
import no.dravivio.client.gui.action.IContextChangeListener;
import no.dravivio.client.gui.table.AxxMessageCell;
import no.dravivio.client.gui.table.AxxSeverityRenderer;
import no.dravivio.client.gui.table.AxxTableModel;
import no.dravivio.client.gui.table.DateTimeEditor;
import no.dravivio.client.gui.table.IconRenderer;
import no.dravivio.client.gui.table.TableManager;
import no.dravivio.client.gui.template.IEditOperations;
import no.dravivio.client.gui.template.IFileOperations;
import no.dravivio.client.gui.template.TableWindow;
import no.dravivio.client.gui.template.XMLTableFileOperations;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.client.util.UserMgtUtil;
import no.dravivio.common.Env;
import no.dravivio.common.OrderedMap;
import no.dravivio.common.lang.TranslationManager;
import no.dravivio.common.msg.Msg;
import no.dravivio.common.resource.ResourceService;
import no.dravivio.common.user.CallbackObject;

/**
 * Also acts as the edit target and as a context listener, registered only for the "filename" key.
 */
public class LogViewer extends TableWindow implements IContextChangeListener, IEditOperations, LogViewerConstants {
  /**
   * Title for window
   */
  private static final String TITLE = "$LogViewer.TITLE";

  /**
   * Key stored in config
   */
  private static final String SPLIT = "split";

  /**
   * Title for current tab (the servers active log)
   */
  private static final String CURRENT = "$LogViewer.CURRENT";

  /**
   * Key for columns to use for active table
   */
  private static final String COLUMNS = "LogViewer-Current";

  /**
   * Scrollbar witch shows the different tab pages
   */
  private AxxTabScrollBar scrollBar;

  /**
   * Holds the current tab shown
   */
  private AxxTableTabPage currentTab;

  /**
   * Holds the active tab (Active records on server)
   */
  private AxxTableTabPage activeTab;

  /**
   * Maps each tab page to its file name
   */
  private HashMap tabs = new HashMap<>();

  /**
   * Popup menu for the tab pages
   */
  private AxxPopupMenu popup = new AxxPopupMenu();

  /**
   * Int used to generate "dummy" filenames
   */
  private int num = -1;

  /**
   * Max number of records in local table
   */
  private int maxInTable = 10000;

  /**
   * Used to check role after logon
   */
  private boolean afterLogonCheck = true;

  /**
   * Initiates the user interface
   */
  public void initUI() {
    initUI(LogViewerApplicationContext.ACTIONS);
    // A default name only; selecting the live tab later sets the file name to null, because that
    // tab has no tabs entry and gets no generated name.
    setFileName("Untitled.xml");
    setCaptionIcon(ResourceService.getInstance().getImage("Document.gif"));

    // Add the clear action to the file menu and toolbar
    AxxAction clearAction = appContext.getAction(ClearAction.class);
    // Clear goes first in the file menu and second on the toolbar.
    fileMenu.add(clearAction, 0);
    fileMenu.setText("$FILE");
    toolbar.add(clearAction, 1);

    setModel(new AxxTableModel());
    // The model is published under "log" for the file operations, which are created with that same
    // key.
    appContext.add("log", getModel());
    appContext.setActive(IFileOperations.class, new LogFileOperations(appContext));
    // Only "filename" changes reach contextChanged, which renames the current tab.
    appContext.addContextChangeListener(this, new Object[]{"filename"});

    // Initiate the tabbed pane
    activeTab = new AxxTableTabPage(null, CURRENT, COLUMNS, getModel());
    setSize(800, 300);
    setTitle(TITLE);
    // From here on, each Msg the service delivers goes to add(); cleanUp removes this listener
    // again.
    MessageService.getInstance().addListener(cbListener);

    // Add renderers and editor for the columns
    addRenderer("Time", new DateTimeEditor());
    addRenderer("Severity", new AxxSeverityRenderer());
    AxxMessageCell editor = new AxxMessageCell();
    addRenderer("Message", editor);
    addEditor("Message", editor);

    IconRenderer sourceRenderer = new IconRenderer();
    sourceRenderer.add("Server", null, "Server");
    sourceRenderer.add("Local", null, "Client");
    addRenderer("Source", sourceRenderer);

    getViewMenu(viewMenu);
    viewMenu.addSeparator();
    viewMenu.add(appContext.getAction(LogLevelAction.class));

    scrollBar = new AxxTabScrollBar();
    scrollBar.addPage(activeTab);
    // On each tab switch, the leaving tab's column layout is saved and the new tab's model is
    // loaded into the shared table. A non-live tab with no file yet gets a generated name, which
    // is remembered so Save has a target. The model and file name are then republished for the
    // file actions.
    scrollBar.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if(currentTab != null) {
          currentTab.storeColumns(table);
        }
        currentTab = (AxxTableTabPage)scrollBar.getSelectedTab();
        currentTab.updateTable(table);
        String f = (String)tabs.get(currentTab);
        // The live tab is never given a generated name, so its file name stays null.
        if(f == null && !currentTab.getName().equals(CURRENT)) {
          f = getNewFilename();
          tabs.put(currentTab, f);
        }
        setFileName(f);
        appContext.add("log", getModel());
        appContext.add("filename", getFileName());
        showListSelectionInfo();
      }
    });
    // Starts on the live tab, which is the only page added so far.
    scrollBar.setSelectedIndex(0);

    getScrollPane().setHorizontalScrollBar(scrollBar);

    // The popup's Duplicate and Close items both act on the tab selected in the scroll bar.
    JMenuItem item = new JMenuItem(TranslationManager.getInstance().getString("$LogViewer.DUPLICATE"));
    popup.add(item);
    item.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        duplicateTab();
      }
    });
    popup.addSeparator();
    item = new JMenuItem(TranslationManager.getInstance().getString("$CLOSE"));
    popup.add(item);
    item.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        closeTab();
      }
    });
    scrollBar.setPopupMenu(popup);

    getToolbarContainer().setShowLabels(false);

    Dimension size = menuBar.getPreferredSize();
    toolbar.setConstraints(new ToolbarConstraints(0, size.width + 50));
    viewMenu.setVisible(true);
  }

  /**
   * On each show, until the question is settled, this decides whether the server-log action is
   * offered. If isCraft is false and the active user is an admin, the action is added once and
   * checking stops. If isCraft is false and nobody is logged on yet, checking stays on for the
   * next show. Otherwise it stops. Any Throwable leaves the flag as it was.
   */
  public void setVisible(boolean vis) {
    super.setVisible(vis);
    if(afterLogonCheck) {
      try {
        if(!MgtUtil.isCraft() && UserMgtUtil.getInstance().getActiveUser() != null &&
                UserMgtUtil.getInstance().getActiveUser().isAdmin()) {
          viewMenu.add(appContext.getAction(ServerLogAction.class));
          afterLogonCheck = false;
        }
        else {
          afterLogonCheck = !MgtUtil.isCraft() && UserMgtUtil.getInstance().getActiveUser() == null;
        }
      }
      catch(Throwable t) {}
    }
  }

  /**
   * Listener for all message events.
   */
  CallbackObject cbListener = new CallbackObject() {
    public void msg(Msg msg) {
      add(msg);
    }

    // Non-message callbacks are ignored.
    public void callback(Object object) {
    }
  };

  /**
   * Cleans up.
   */
  public void cleanUp() {
    // The listener is detached before the superclass cleans up, so no later message reaches the
    // table.
    MessageService.getInstance().removeListener(cbListener);
    super.cleanUp();
  }

  /**
   * Deletes all elements from the list model.
   */
  public void clear() {
    // Empties the visible tab's model. On the live tab it also empties the service's queue and
    // fires a MostSevere change with null values.
    getModel().removeAll();
    showListSelectionInfo();
    if(currentTab.getName().equals(CURRENT)) {
      MessageService.getInstance().emptyQueue();
      firePropertyChange("MostSevere", null, null);
    }
    scrollBar.recalculateTabs();
  }

  /**
   * Maps category numbers 0 to 4 to translated program, config, run, system and user names; for
   * example, 2 gives the RUN text. Any other number returns the $LogViewer.UNKNOWN key as is.
   */
  private String getCategory(int cat) {
    String[] array = {TranslationManager.getInstance().getString("$LogViewer.PROGRAM"),
                      TranslationManager.getInstance().getString("$LogViewer.CONFIG"),
                      TranslationManager.getInstance().getString("$LogViewer.RUN"),
                      TranslationManager.getInstance().getString("$LogViewer.SYSTEM"),
                      TranslationManager.getInstance().getString("$LogViewer.USER")};
    if(cat >= 0 && cat < array.length) {
      return array[cat];
    }
    return "$LogViewer.UNKNOWN";
  }

  /**
   * Adds message to the table model
   */
  public void add(Msg msg) {
    // Always writes to the live tab's model, not the visible one, so messages keep arriving while
    // an opened file is shown.
    AxxTableModel model = (AxxTableModel)activeTab.getUserData();
    if(msg != null) {
      //añade un nuevo elemento a la tabla
      OrderedMap map = new OrderedMap();
      // Category is put first, then each attribute in the map's iteration order; entries with a
      // null key or value are skipped.
      map.put("Category", getCategory(msg.getCategory()));
      Map attribs = msg.getAttributes();
      Iterator iter = attribs.keySet().iterator();
      while(iter.hasNext()){
        Object key = iter.next();
        Object value = attribs.get(key);
        if (key != null && value != null) {
          if(key.equals("Message")) { //$NON-NLS-1$
            // Message text is wrapped as a LongMessage for the AxxMessageCell set on the Message
            // column.
            value = new AxxMessageCell.LongMessage(value.toString());
          }
          map.put(key.toString(), value);
        }
      }
      model.add(map);
      // Once there are more rows than maxInTable, one row with the oldest Time is dropped per
      // message added. With the default of 10000, the 10001st message evicts the oldest row.
      if(model.getRowCount() > maxInTable) {
        int row = findRowWithLowestTimestamp();
        if(row != -1) {
          model.removeRow(row);
        }
      }
    }
    showListSelectionInfo();
  }

  /**
   * This method finds the row with lowest timestamp
   *
   * @return the row number
   */
  private int findRowWithLowestTimestamp() {
    // Scans the live model's Time column and returns -1 if there is no such column or no rows. A
    // lowest value of -1 means none seen yet, and ties keep the earlier row; for example, times
    // 50, 20, 20 give row 1.
    AxxTableModel model = (AxxTableModel)activeTab.getUserData();
    int row = -1;
    int col = model.getColumnIndex("Time");
    if(col > -1) {
      int cnt = model.getRowCount();
      long lowest = -1;
      for(int i = 0; i < cnt; i++) {
        Long date = (Long)model.getValueAt(i, col);
        if(lowest == -1 || lowest > date.longValue()) {
          lowest = date.longValue();
          row = i;
        }
      }
    }
    return row;
  }

  /**
   * Sets the configuration
   */
  public void setConfig(Env env) {
    super.setConfig(env);
    // tables.Active.max overrides the 10000-row cap; the split key restores the divider,
    // defaulting to 200.
    maxInTable = env.getInt("tables.Active.max", maxInTable);
    scrollBar.setDividerLocation(env.getInt(SPLIT, 200));
  }

  /**
   * Returns the configuration.
   */
  public Env getConfig() {
    Env env = super.getConfig();
    // Saved under the same split key that setConfig reads back.
    env.set(SPLIT, new Integer(scrollBar.getDividerLocation()));
    return env;
  }

  //--- Edit --------------------------------------------------------------------

  /**
   * Implements the method.
   */
  public void add() {
  }

  /**
   * Implements the method.
   */
  public void delete() {
    // Removes the selected rows from the model of the tab being shown.
    AxxTableModel model = getModel();
    int[] rows = getTable().getSelectedRows();
    if(rows != null) {
      model.removeRows(rows);
    }
    showListSelectionInfo();
  }

  /**
   * Closes the selected tab and forgets its file; the live tab can't be closed.
   */
  public void closeTab() {
    AxxTableTabPage tab = (AxxTableTabPage)scrollBar.getSelectedTab();
    if(!tab.getName().equals(CURRENT)) {
      scrollBar.remove(tab);
      tabs.remove(tab);
    }
  }

  /**
   * Gives a copy of the selected tab's model its own tab and selects that new tab. num is reset so
   * the name search starts at plain Untitled and takes the first name no tab uses; with tabs
   * Untitled and Untitled1 open, the new tab becomes Untitled2.
   */
  private void duplicateTab() {
    AxxTableTabPage tab = (AxxTableTabPage)scrollBar.getSelectedTab();
    AxxTableModel tabModel = (AxxTableModel)tab.getUserData();

    AxxTableModel model = (AxxTableModel)tabModel.clone();
    String name = null;
    num = -1;
    do {
      name = getNewFilename();
    } while(scrollBar.isTabExisting(name));
    AxxTableTabPage newTab = new AxxTableTabPage(null, name, COLUMNS, model);
    tabs.put(newTab, name);
    scrollBar.addPage(newTab);
    scrollBar.setSelectedIndex(scrollBar.getPageCount() - 1);
  }

  private String getNewFilename() {
    // num is pre-incremented, so from -1 the names run "Untitled", "Untitled1", "Untitled2", and
    // so on.
    return "Untitled" + (++num>0?Integer.toString(num):"");
  }

  /**
   * Records the new file for the current tab; the live tab keeps its fixed title.
   */
  private void updateTabName(String file) {
    tabs.put(currentTab, file);
    if(!currentTab.getName().equals(CURRENT)) {
      currentTab.setName(getShortFileName(file));
      scrollBar.recalculateTabs();
    }
  }

  public void contextChanged(ContextChangeEvent e) {
    // Only "filename" events of type 1 with a non-null value rename the current tab and become the
    // window's file name.
    if(e.getId().equals("filename") && e.getType() == 1) {
      Object o = e.getObject();
      if(o != null) {
        String newFileName = e.getObject().toString();
        updateTabName(newFileName);
        setFileName(newFileName);
      }
    }
  }

  /**
   * File operations on the "log" model, where each opened file gets a tab of its own.
   */
  private class LogFileOperations extends XMLTableFileOperations {
    public LogFileOperations(ApplicationContext appContext) {
      super(appContext, "log");
    }

    /**
     * Tabs are matched by short name, so /a/x.xml and /b/x.xml conflict. If they match, the user
     * is asked: yes closes the old tab and reopens the file, no cancels the open.
     */
    public void open(String location) throws IOException {
      // Don't open the same file twice
      boolean refresh = false;
      boolean open = true;
      String shortName = getShortFileName(location);
      if(scrollBar.isTabExisting(shortName)) {
        refresh = showBooleanWarningDialog("$LogViewer.ERROR_FILE_OPEN");
        open = refresh;
        if(refresh) {
          setSelectedPage(shortName);
          closeTab();
        }
      }

      if(open) {
        // Create a new Table model
        AxxTableModel model = new AxxTableModel();

        // The new tab, the table model and the context's "log" entry are all switched to the fresh
        // model before super.open runs last with the "log" key.
        AxxTableTabPage tab = new AxxTableTabPage(null, shortName, COLUMNS, model);
        tabs.put(tab, location);
        scrollBar.addPage(tab);
        scrollBar.setSelectedIndex(scrollBar.getPageCount() - 1);
        LogViewer.this.table.setModel(model);

        // Column settings are read under the file's short name.
        TableManager.getInstance().readTableSettings(shortName, null, LogViewer.this.table, true);
        tab.updateTable(LogViewer.this.getTable());
        LogViewer.this.appContext.add("log", LogViewer.this.getModel());
        super.open(location);
      }
    }
  }

  private String getShortFileName(String fileName) {
    // Keeps only the last path element; for example, "/logs/a.xml" gives "a.xml".
    return new File(fileName).getName();
  }

  public void setSelectedPage(String tab) {
    scrollBar.setSelectedName(tab);
  }
}
