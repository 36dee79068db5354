/*
 * Shows a notification history window with one built-in tab for each notification kind: alarms,
 * events and, when enabled, protection switches. It also holds extra snapshot tabs, made by
 * duplicating a table or by opening a saved file. All tabs share one table. pageSelected first
 * stores the column setup and filter data of the page being left, then loads the chosen page into
 * the table and enables or disables the file and refresh actions to suit. refresh cancels any
 * running query and queues a QueryOperation built either from a per-NE resource filter or from the
 * filter given to setFilter. The inner file-operations class reads a file's data type before
 * loading it into a new tab, and saves only built-in tabs.
 */
package no.dravivio.client.appl.nh;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import no.dravivio.client.appl.nl.FilterToolbar;
import no.dravivio.client.appl.nl.IFilterOperations;
import no.dravivio.client.appl.nl.IPageSelection;
import no.dravivio.client.appl.nl.NotificationContainer;
import no.dravivio.client.appl.nl.NotificationList;
import no.dravivio.client.appl.nl.TableTab;
import no.dravivio.client.gui.AppThread;
import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.client.gui.AxxPopupMenu;
import no.dravivio.client.gui.AxxSimpleTabPage;
import no.dravivio.client.gui.AxxTabScrollBar;
import no.dravivio.client.gui.AxxTableTabPage;
import no.dravivio.client.gui.action.ContextChangeEvent;
import no.dravivio.client.gui.action.IContextChangeListener;
import no.dravivio.client.gui.table.AxxTableModel;
import no.dravivio.client.gui.table.CustomRenderer;
import no.dravivio.client.gui.table.GUIMOIDRenderer;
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
import no.dravivio.client.gui.template.cmd.StopAction;
import no.dravivio.client.util.GUIMOID;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.Env;
import no.dravivio.common.ICallback;
import no.dravivio.common.IEnvParam;
import no.dravivio.common.Logger;
import no.dravivio.common.lang.TranslationManager;
import no.dravivio.common.resource.ResourceService;
import no.dravivio.common.xml.AxxSimpleXmlParser;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.notification.AlarmNotification;
import no.dravivio.mgt.notification.EventNotification;
import no.dravivio.mgt.notification.NotificationFilter;
import no.dravivio.mgt.notification.ProtectionSwitchNotification;
import no.dravivio.mgt.notification.filter.AlarmRIDFilter;
import no.dravivio.mgt.notification.filter.EventRIDFilter;
import no.dravivio.mgt.notification.filter.NotExprFilter;
import no.dravivio.mgt.notification.filter.ProtectionRIDFilter;

public class NotificationHistory extends TableWindow
    implements   IRefreshOperations, IDocumentOperations,
                 IContextChangeListener, IEnvParam, IFilterOperations,
                 IPageSelection, NotificationHistoryConstants {

    /**
     * These untranslated names serve as application-context keys for the tab models and as the
     * data types open accepts; the visible tab names come from the translation manager instead.
     */
    public static final String ALARMS="Alarms";
    public static final String EVENTS="Events";
    public static final String PROTECTION="Protection Switches";
    public static final String HISTORY="History";

    private static final String TITLE="Notification History";

    /**
     * Config key for the scroll bar divider location; setConfig falls back to 162 when it is
     * absent.
     */
    public static final String SPLIT="split";
    public static final String ALARM_NR="Alarm_duplicate_nr";
    public static final String EVENT_NR="Event_duplicate_nr";

    private MOID ne;
    private AxxTabScrollBar scrollBar;

    /**
     * Maps a page name to a TableTab for built-in pages or to an AxxTableTabPage for duplicated
     * pages; tabs loaded from a file are only added to the scroll bar, which is why lookups fall
     * back to scrollBar.getTab.
     */
    public HashMap<String, Object> tabs=new HashMap<String, Object>();
    /**
     * Name of the page shown before the current one; while null, pageSelected has no earlier page
     * whose state it must store.
     */
    private String lastPage=null;

    /**
     * Stays false until the end of initUI, so scroll bar events fired while the pages are being
     * built do not call pageSelected too early.
     */
    private boolean guiInited=false;
    /**
     * Batch size passed to each QueryOperation; setConfig replaces it with "iteratorsize" when
     * that key is present.
     */
    private int batchCount=10;
    private FilterToolbar filterToolbar;
    /**
     * Picks the query kind in refresh: true builds a resource-id filter for one NE, false uses
     * currentFilter. The NE callback and a blocked NE selection set it to true, setFilter sets it
     * to false.
     */
    private boolean neQuery=false;
    private NotificationFilter currentFilter;
    private Env config;
    /**
     * Applied to every tab container in setConfig, but only while useBuffer is true.
     */
    private boolean useBuffer=true;
    private int bufferDelay=1000;
    /**
     * Starts at -1 so getNewFilename yields "Untitled" first, then "Untitled1", "Untitled2" and so
     * on.
     */
    private int tab_nr=-1;
    /**
     * False when the environment sets "clients.preventNESelection"; in that case no filter toolbar
     * is created.
     */
    private boolean showFilter=true;

    private AxxPopupMenu popup=new AxxPopupMenu();
    private boolean showProtection=false;
    private TranslationManager trsmgr=TranslationManager.getInstance();

    /**
     * Handed to the toolbar's NE list, so choosing an NE switches to NE query mode and queries
     * again at once.
     */
    private ICallback neFilterSelection=new ICallback() {
        public void call(Object arg) {
            neQuery=true;
            refresh();
        }
    };


    @Override
    public void initUI() {
        initUI(NotificationHistoryApplicationContext.ACTIONS);	// sets up the table etc.
        getViewMenu(viewMenu);	// dynamically generate the View menu content

        // On craft clients the protection tab depends on the "protswitchevents" feature; on other
        // clients it is always shown.
        if (MgtUtil.isCraft()) {
            showProtection=MgtUtil.getInstance().isFeatureEnabled("protswitchevents");
        }
        else showProtection=true;

        showFilter=!Env.getInstance().getBoolean("clients.preventNESelection");
        // With NE selection blocked, every query is bound to the equipment MOID stored in the
        // environment.
        if (!showFilter) {
            neQuery=true;
            ne=(MOID) Env.getInstance().getObject("EQUIPMENT.MOID");
        }

        // Registers the file operations and seeds "filename" before adding the listener, so
        // contextChanged can keep the window's file name in step.
        appContext.setActive(IFileOperations.class, new NotificationHistoryFileOperations(appContext));
        appContext.add("filename", "Untitled.xml");	// prime it
        appContext.addContextChangeListener(this, new Object[] {"filename"});

        setTitle(TITLE);
        setCaptionIcon(ResourceService.getInstance().getImage("History.gif"));
        setSize(800, 300);
        scrollBar=new AxxTabScrollBar();

        // The default renderer must be a CustomRenderer for this cast to work; GUIMOID cells are
        // then drawn with their base icon.
        NotificationList.initRenderers(table);
        CustomRenderer r=(CustomRenderer)table.getDefaultRenderer(Object.class);
        GUIMOIDRenderer gr=(GUIMOIDRenderer) r.getRenderer(GUIMOID.class);
        gr.setUseBaseIcon(true);

        // Each built-in tab refreshes the selection info through updateListener when its container
        // fires a property change, and is registered for clean-up.
        TableTab tt= addTab(trsmgr.getString("$NotificationHistory.ALARMS"), "Current", AlarmNotification.TYPE_ID);
        tt.getContainer().addPropertyChangeListener(updateListener);
        addCleanUp(tt);

        tt=addTab(trsmgr.getString("$NotificationHistory.EVENTS"), "Event Trace", EventNotification.TYPE_ID);
        tt.getContainer().addPropertyChangeListener(updateListener);
        addCleanUp(tt);

        if (showProtection) {
            tt= addTab(trsmgr.getString("$NotificationHistory.PROTECTION_SWITCHES"), "Protection Switch Trace", ProtectionSwitchNotification.TYPE_ID);
            tt.getContainer().addPropertyChangeListener(updateListener);
            addCleanUp(tt);
        }

        // The toolbar exists only when showFilter is true, so later code checks filterToolbar or
        // showFilter before it uses the toolbar.
        if (showFilter) {
            filterToolbar=new FilterToolbar(HISTORY, trsmgr.getString("$NotificationHistory.HISTORY"), false, false);
            filterToolbar.setApplicationContext(appContext);
            filterToolbar.enableNEList(neFilterSelection);
            appContext.add("filterToolbar", filterToolbar);
            addToolbar(filterToolbar);
        }

        // The default filter is a NotExprFilter over null; if it cannot be built, the failure is
        // only logged and currentFilter stays null.
        try {
            currentFilter=new NotExprFilter(null);
        } 
        catch (Throwable t) {
            Logger.getLogger().error(trsmgr.getString("$NotificationHistory.EMPTY_DEFAULT_FILTER"), t);
        }

        // Publishes the models under the untranslated keys, but looks them up by translated name,
        // because tabs is keyed by the translated names.
        appContext.add(ALARMS, getContainer(trsmgr.getString("$NotificationHistory.ALARMS")).getModel());
        appContext.add(EVENTS, getContainer(trsmgr.getString("$NotificationHistory.EVENTS")).getModel());
        if (showProtection) appContext.add(PROTECTION, getContainer(trsmgr.getString("$NotificationHistory.PROTECTION_SWITCHES")).getModel());

        setMainFocus(table);
		// Page switches from the scroll bar are ignored until guiInited is set at the end of this
		// method.
		scrollBar.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (guiInited) {
					pageSelected(scrollBar.getSelectedName());
				}
			}
		});
		// Tab popup menu: Duplicate copies the current table into a new tab, Close removes a
		// snapshot tab.
		JMenuItem item=new JMenuItem(trsmgr.getString("$NotificationHistory.DUPLICATE"));
		popup.add(item);
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				duplicateTab();
			}
		});
		popup.addSeparator();
		item=new JMenuItem(trsmgr.getString("$CLOSE"));
		popup.add(item);
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				closeTab();
			}
		});
		scrollBar.setPopupMenu(popup);

        addAppFocus(getUI(), true);
        appContext.setActionEnabled(OpenAction.class, true);

        // Craft clients are asked to press refresh before any history is shown.
        if(MgtUtil.isCraft()) 
            table.setViewText(trsmgr.getString("$NotificationHistory.PRESS_REFRESH_TO_GET_HISTORY"));
        else table.setViewText(trsmgr.getString("$NotificationHistory.ALARMS"));

        // Selecting index 0 here does not switch pages, since guiInited is still false. The
        // deferred pageSelected then loads the first tab into the table on the event thread after
        // initUI has returned.
        scrollBar.setSelectedIndex(0);
        getScrollPane().setHorizontalScrollBar(scrollBar);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                pageSelected(scrollBar.getSelectedName());
            }
        });
        guiInited=true;
    }

    /**
     * Shared by all built-in tab containers; any property change refreshes the list selection
     * info.
     */
    private PropertyChangeListener updateListener=new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            showListSelectionInfo();
        }
    };

    /**
     * Clones the model shown in the table into a new AxxTableTabPage under the first free
     * "Untitled" name. It copies the current column layout and selects the new page, which is the
     * last one.
     */
    private void duplicateTab() {
        AxxTableModel tabModel=(AxxTableModel)table.getModel();
        AxxTableModel model= (AxxTableModel) tabModel.clone();
        AxxTableTabPage newTab;

        String name=null;
        // Advances tab_nr until the name is unused; for example, if "Untitled" is already a tab,
        // the next try is "Untitled1".
        do {
            name=getNewFilename();
        } while(scrollBar.isTabExisting(name));

        String configName="NotificationHistory."+name;
        newTab=new AxxTableTabPage(null, name, configName, model);
        newTab.storeColumns(table);
        tabs.put(name, newTab);
        scrollBar.addPage(newTab);
        scrollBar.setSelectedIndex(scrollBar.getPageCount()-1);
    }

    private String getNewFilename() {
        // Pre-increments the counter: from -1 it becomes 0 and gives "Untitled", then 1 gives
        // "Untitled1".
        return "Untitled"+((++tab_nr)>0 ?Integer.toString(tab_nr):"");
    }

    /**
     * Only AxxTableTabPage tabs whose names differ from the three type constants are removed, from
     * both the scroll bar and the map; TableTab pages are never removed here.
     */
    public void closeTab() {
        AxxTableTabPage tab=null;
        if (scrollBar.getSelectedTab() instanceof AxxTableTabPage) {
            tab=(AxxTableTabPage)scrollBar.getSelectedTab();
            if (tab.getName().equals(ALARMS)|| tab.getName().equals(EVENTS) || tab.getName().equals(PROTECTION)) {
                //cant remove these ones
            }
            else {
                scrollBar.remove(tab);
                tabs.remove(tab.getName());
            }
        }

    }



    public void setSelectedPage(String tab) {
        scrollBar.setSelectedName(tab);
    }


    /**
     * Works in two halves: store the state of the page being left, then load the selected page
     * into the shared table.
     */
    public void pageSelected(String page) {

        if (lastPage!=null) {
            // File-loaded tabs are missing from the map, so the lookup falls back to the scroll
            // bar.
            Object last=tabs.get(lastPage);
            if (last==null)
                last=scrollBar.getTab(lastPage);
            if (last instanceof AxxTableTabPage)
                ((AxxTableTabPage)last).storeColumns(table);
            else if (last instanceof TableTab) {
                ((TableTab) last).update(table);
                // Each built-in tab keeps its own filter setup and last selected filter, so
                // switching pages does not lose them.
                if (showFilter) {
                    Env filterConfig=filterToolbar.getConfig();
                    ((TableTab) last).setFilterData(filterConfig);
                    ((TableTab) last).setLastSelectedFilter(filterToolbar.getSelected());
                }
            }
        }

        // Updated before the new page loads, so the next call stores this page's state.
        lastPage=page;
        Object selTab=scrollBar.getSelectedTab();

        // Snapshot pages cannot be saved, created or refreshed, and the handler and selected tab
        // context entries are cleared.
        if (selTab instanceof AxxTableTabPage) {
            appContext.setActionEnabled(SaveAction.class, false);
            appContext.setActionEnabled(NewAction.class, false);
            appContext.setActionEnabled(RefreshAction.class, false);
            appContext.setActionEnabled(SaveAsAction.class, false);
            AxxTableTabPage tt=(AxxTableTabPage)selTab;
            tt.updateTable(table);
            appContext.add("handler", null);
            appContext.add("selectedtab", null);
        }
        else {
            appContext.setActionEnabled(SaveAction.class, true);
            appContext.setActionEnabled(NewAction.class, true);
            appContext.setActionEnabled(RefreshAction.class, true);
            appContext.setActionEnabled(SaveAsAction.class, true);
            // Looked up by the page argument, which must be the name of a built-in tab for the
            // cast and the set call to succeed.
            TableTab selectedTab=(TableTab)tabs.get(page);
            selectedTab.set(table);
            // The row limit follows the tab being shown.
            setMaxRows(selectedTab.getMaxRows());

            if (filterToolbar!=null) {
                Env filterConfig=selectedTab.getFilterData();
                String lastSelected=selectedTab.getLastSelectedFilter();
                filterToolbar.setConfig(filterConfig, lastSelected, true);
                filterToolbar.setLabel(TableTab.getNotificationTypeLabel(selectedTab.getNotificationType())+" History");
            }
            table.repaint();
            showListSelectionInfo();
            // Other actions reach the live container and tab through these context entries.
            appContext.add("handler", selectedTab.getContainer());
            appContext.add("selectedtab", selectedTab);
        }
    }


    /**
     * Creates a built-in tab in history mode and configures it with the current config, which is
     * null until setConfig runs. The page is added to the scroll bar by name only.
     */
    private TableTab addTab(String name, String configName, int notificationType) {
		TableTab tab=new TableTab(name, configName, notificationType);
        tab.initConfig(config);
		tab.getContainer().setMode(NotificationContainer.MODE_HISTORY);
        tabs.put(name, tab);
        scrollBar.addPage(name);
        return tab;
    }


    /**
     * Returns null when no tab of that name exists.
     */
    public NotificationContainer getContainer(String name) {
        TableTab tab=(TableTab)tabs.get(name);
        if (tab!=null)
            return tab.getContainer();
        else return null;
    }

    /**
     * Cancels any running operation first, so a new query never overlaps the old one.
     */
    public void refresh() {
        QueryOperation queryOp=null;

        stop();

        if (neQuery) {
            // The toolbar's selected NE overrides an NE set earlier by setParams or read from the
            // environment.
            if (filterToolbar!=null)
                ne=filterToolbar.getSelectedNE();
            if (ne!=null) {
                Object o= null;
                String page=scrollBar.getSelectedName();
                Object selectedTab=tabs.get(page);
                // The filter kind follows the selected page; for example, on the translated events
                // page it is an EventRIDFilter for the NE's resource id.
                if (page.equals(trsmgr.getString("$NotificationHistory.ALARMS")))
                    o=new AlarmRIDFilter(ne.getResourceId());
                else if (page.equals(trsmgr.getString("$NotificationHistory.EVENTS")))
                    o=new EventRIDFilter(ne.getResourceId());
                else if (page.equals(trsmgr.getString("$NotificationHistory.PROTECTION_SWITCHES")))
                    o=new ProtectionRIDFilter(ne.getResourceId());
                // No query is queued when no NE is known or the selected page is not a built-in
                // tab.
                if (o!=null) {
                    queryOp=new QueryOperation((NotificationFilter) o, batchCount, ((TableTab)selectedTab).getNotificationType());
                }
            }
        }
        else {
            String page=scrollBar.getSelectedName();
            TableTab selectedTab=(TableTab)tabs.get(page);
            // Filter mode queries the selected tab's notification type with the filter from
            // setFilter or the default one.
            queryOp=new QueryOperation(currentFilter, batchCount, selectedTab.getNotificationType());
        }

        // Stop stays enabled from queuing until the operation calls back; both changes run on the
        // event thread.
        if (queryOp!=null) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    appContext.setActionEnabled(StopAction.class, true);
                }
            });
            queryOp.addCallback(new ICallback() {
                public void call(Object data) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            appContext.setActionEnabled(StopAction.class, false);
                        }
                    });
                }
            });
            appContext.addOp(queryOp);
            table.setViewText(null);
        }
    }

    /**
     * Running queries are cancelled before the window's own clean-up.
     */
    @Override
    public void cleanUp() {
        stop();
        super.cleanUp();
    }

    /** Returns an Env containing the configuration for this object, including the
     * split position and the filter data of each tab.
     * @return Env */
    @Override
    public Env getConfig() {
        // Calling pageSelected on the current page flushes its columns and filter data into its
        // tab before they are read. As a side effect it reloads the table and resets the action
        // states.
        Env cfg=super.getConfig();
        String page=scrollBar.getSelectedName();
        pageSelected(page);
        cfg.set(NotificationHistory.SPLIT, new Integer(scrollBar.getDividerLocation()));
        // lastPage now equals the current page, so this stores the columns of the page being
        // shown.
        saveCurrentColumnSetup();
        if (showFilter) {
            Iterator<String> i=tabs.keySet().iterator();
            while (i.hasNext()) {
                String tabName=i.next();
                // Duplicated pages are AxxTableTabPage entries and have no filter data to save.
                TableTab tab=tabs.get(tabName) instanceof TableTab ? (TableTab)tabs.get(tabName) : null;
                if (tab!=null) {
                    Env filterData=tab.getFilterData();
                    // Stored under the tab name plus "-filters", for example the translated alarms
                    // name followed by "-filters".
                    cfg.set(tabName+"-filters", filterData);
                }
            }
        }
        return cfg;
    }

    /** Sets the Env containing the configuration for this object and passes it
     * on to all tabs. */
    @Override
    public void setConfig(Env env) {
        // Kept in config so that each tab's initConfig below uses the same environment.
        super.setConfig(env);
        config=env;
        // Missing keys keep the current values, except the divider, which defaults to 162.
        scrollBar.setDividerLocation(env.getInt(NotificationHistory.SPLIT, 162));
		batchCount=env.getInt("iteratorsize", batchCount);
		useBuffer=env.getBoolean("buffer.use", useBuffer);
		bufferDelay=env.getInt("buffer.delay", bufferDelay);
        String page=scrollBar.getSelectedName();
        // Assumes a built-in tab is selected; a snapshot page would fail this cast.
        TableTab selectedTab=(TableTab)tabs.get(page);
        selectedTab.set(table);

        Iterator<String> i=tabs.keySet().iterator();
        while (i.hasNext()) {
            String tabName=i.next();
            TableTab tab=(TableTab)tabs.get(tabName);
            if (showFilter) {
                // Filter data is restored before initConfig runs for each tab.
                Env filterData=env.getEnv(tabName+"-filters");
                tab.setFilterData(filterData);
            }
            tab.initConfig(config);
        }

        if (showFilter) {
            filterToolbar.setConfig(selectedTab.getFilterData(), null, false);
            filterToolbar.setLabel(TableTab.getNotificationTypeLabel(selectedTab.getNotificationType())+" History");
        }
        // The buffer settings are pushed to the containers only when enabled; a disabled buffer
        // leaves the containers as they are.
        if (useBuffer) {
        	i=tabs.keySet().iterator();
        	while(i.hasNext()) {
        		TableTab tab=(TableTab)tabs.get(i.next());
        		tab.getContainer().setUseBuffer(useBuffer, bufferDelay);
        	}
        }
    }

  	/**
  	 * Empties the models of the built-in tabs only; duplicated and loaded tabs keep their rows.
  	 */
  	public void newaction() {
		((AxxTableModel)getContainer(trsmgr.getString("$NotificationHistory.ALARMS")).getModel()).removeAll();
		((AxxTableModel)getContainer(trsmgr.getString("$NotificationHistory.EVENTS")).getModel()).removeAll();
		if (showProtection)
            ((AxxTableModel)getContainer(trsmgr.getString("$NotificationHistory.PROTECTION_SWITCHES")).getModel()).removeAll();
        showListSelectionInfo();
    }

    @Override
    public void stop() {
        // Cancels the operation on the application thread, if there is one; the status text is set
        // either way.
        AppThread t=(AppThread)appContext.get(AppThread.class);
        if (t!=null)
            t.cancelCurrent(false);
        setStatusText(trsmgr.getString("$NotificationHistory.OPERATION_CANCELLED"));
    }

    /**
     * save changes to model to config
     */
    private void saveCurrentColumnSetup() {
        // Same storing step as the first half of pageSelected, but without the filter data.
        if (lastPage!=null) {
            Object last=tabs.get(lastPage);
            if (last==null)
                last=scrollBar.getTab(lastPage);
            if (last instanceof AxxTableTabPage)
                ((AxxTableTabPage)last).storeColumns(table);
            else if (last instanceof TableTab) {
                ((TableTab) last).update(table);
            }
        }
    }


    public void contextChanged(ContextChangeEvent e) {
        // Only events of type 1 for the "filename" key rename the window.
        if (e.getId().equals("filename") && e.getType()==1)
            setFileName(e.getObject().toString());
    }

    public void setParams(Env env) {
        // A missing "ne" entry leaves the NE unchanged; the query mode is not changed here.
        String neStr=env.getString("ne");
        if (neStr!=null) {
            ne=MOID.createMOID(neStr);
        }
    }

    public Env getParams(Env env) {
        return null;	// nothing to add
    }

    /**
     * Switches to filter mode and queries again with the new filter.
     */
    public void setFilter(NotificationFilter filter) {
        neQuery=false;
        currentFilter=filter;
        refresh();
    }

    /**
     * removes the path from a file/foldername, leaving the short name
     */
    private String getShortFileName(String fileName) {
        // For example, "/tmp/a/hist.xml" becomes "hist.xml".
        return new File(fileName).getName();
    }

    /**
     * Outer field filled by open's parse callback; only the first value is kept, with underscores
     * turned into spaces, so "Protection_Switches" becomes "Protection Switches" and matches
     * PROTECTION.
     */
    String dataType=null;
    private class NotificationHistoryFileOperations extends XMLTableFileOperations {

        /**
         * Reused both to detect the data type and to load the file.
         */
        AxxSimpleXmlParser simpleXmlParser=new AxxSimpleXmlParser();


        /** Creates a new instance of NotificationHistoryFileOperations */
        public NotificationHistoryFileOperations(ApplicationContext appContext) {
            super(appContext, HISTORY);
        }


        /**
         * Reads the file twice: first with DataTypeHandler only to learn its data type, then, if
         * the type is known, fully into a new tab.
         */
        @Override
        public void open(String location) {
            try {
                ICallback callback=new ICallback() {
                    public void call(Object data) {
                        if (dataType==null) dataType=((String)data).replace('_', ' ');
                    }
                };
                // The reader is closed in finally even when parsing fails; a read failure is
                // logged and leaves dataType null, which counts as unrecognized.
                FileReader fr=new FileReader(location);
                try {
				simpleXmlParser.parse(new DataTypeHandler(callback), fr);
                }
                finally {
                    fr.close();
                }
            }
            catch (Throwable t) {
                Logger.getLogger().error(trsmgr.getString("$NotificationHistory.CAN_NOT_READ_DATATYPE"), t);
            }

            String shortName=getShortFileName(location);

            // Unknown or missing data types produce a warning and an error dialog, and dataType is
            // reset for the next open.
            if (dataType==null || !(dataType.equals(ALARMS) ||
                    dataType.equals(EVENTS) ||
                    dataType.equals(PROTECTION))) {
                String msg=trsmgr.getString("$NotificationHistory.UNABLE_TO_LOAD_FILE");
                appContext.warn(msg+location);
                appContext.getDesktopWindow().showErrorDialog(
                        trsmgr.getString("$NotificationHistory.MAIN_XML_NOT_RECOGNIZED1")+dataType+
                        trsmgr.getString("$NotificationHistory.MAIN_XML_NOT_RECOGNIZED2")+" "+location);
                dataType=null;
            }
            else {
                boolean refresh=false;
                boolean open=true;

                // A tab with the same short name already exists: if the user agrees, the old tab
                // is closed and the file is loaded again; otherwise nothing is loaded.
                if (scrollBar.isTabExisting(shortName)) {
                    refresh=showBooleanWarningDialog(trsmgr.getString("$NotificationHistory.A_FILE_WITH_THE_NAME_IS_OPEN")); 
                    open=refresh;		// check if user want to refresh existing
                    // if so, close existing tab
                    if (refresh) {
                        setSelectedPage(shortName);
                        closeTab();
                    }
                }

                if (open) {
                    // Shows the matching built-in page first, so the column setup stored into the
                    // new tab suits that data type.
                    setSelectedPage(dataType.equals(ALARMS) ? trsmgr.getString("$NotificationHistory.ALARMS")
                            : dataType.equals(EVENTS) ? trsmgr.getString("$NotificationHistory.EVENTS")
                            : trsmgr.getString("$NotificationHistory.PROTECTION_SWITCHES"));
                    // The new empty model is published under HISTORY and tagged with the
                    // underscore form of the type before super.open fills it from the file.
                    AxxTableModel model= new AxxTableModel();

                    AxxTableTabPage tab=new AxxTableTabPage(null, shortName, shortName+dataType, model);
                    tab.storeColumns(table);			// holds the column setup for the tab
                    scrollBar.addPage(tab);
                    setSelectedPage(shortName);
                    appContext.add(HISTORY, model);
                    super.setModelId(new String[] {dataType.replace(' ', '_')});
                    try {
                        super.open(location, simpleXmlParser);
                    }
                    catch (Throwable t) {
                        String msg=trsmgr.getString("$NotificationHistory.UNABLE_TO_LOAD_FILE");
                        appContext.error(msg+location, t);
                        appContext.getDesktopWindow().showErrorDialog(msg+"\n"+location);
                    }
                }
                dataType=null;			// reset so the next file's data type is read
            }
        }

        @Override
        public void save(String file) {
            AxxSimpleTabPage selectedTab=scrollBar.getSelectedTab();
            String name=selectedTab.getName();
            String configName=null;
            if (name.equals(trsmgr.getString("$NotificationHistory.ALARMS")))
                configName=ALARMS;
            else if (name.equals(trsmgr.getString("$NotificationHistory.EVENTS")))
                configName=EVENTS;
            else if (name.equals(trsmgr.getString("$NotificationHistory.PROTECTION_SWITCHES")))
                configName=PROTECTION;
            if (configName==null); // skip saving this
            else {
                setModelId(new String[] { configName });
                super.save(file, new String[] { configName.replace(' ', '_')});
            }
        }


    }
}
