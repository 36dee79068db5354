/*
 * Builds a notification window that shows alarms and events from the management server in one
 * shared table, switching its content between pages for current alarms, an event trace, an alarm
 * trace and, when enabled, a protection switch trace. setConfig reads the feature flags and then
 * calls init, which creates one TableTab per page, each with its own NotificationContainer;
 * pageSelected saves the state of the page being left and loads the chosen page into the same
 * table. Scope changes from the NE combo or from callers go through setNeScope, which unregisters
 * the containers from the notification handler, clears the current alarms, registers the
 * containers again with new filters and queues a GetCurrentListOperation on the window's
 * AppThread. Property changes from the containers drive tab blinking, status bar counts and the
 * blinking max-reached warnings, while the neScopeComboSelect flag stops scope changes from
 * re-entering through the combo's own listener.
 */
package no.dravivio.client.appl.nl;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import no.dravivio.bs.BSLookup;
import no.dravivio.client.appl.nl.cmd.AckAction;
import no.dravivio.client.appl.nl.cmd.ClearAction;
import no.dravivio.client.appl.nl.cmd.CommentAction;
import no.dravivio.client.appl.nl.cmd.GoToSourceAction;
import no.dravivio.client.appl.nl.cmd.RemoveAction;
import no.dravivio.client.appl.nl.op.GetCurrentListOperation;
import no.dravivio.client.gui.AppOperation;
import no.dravivio.client.gui.AppThread;
import no.dravivio.client.gui.AxxCheckBoxMenuItem;
import no.dravivio.client.gui.AxxMenu;
import no.dravivio.client.gui.AxxMenuBar;
import no.dravivio.client.gui.AxxScrollPane;
import no.dravivio.client.gui.AxxSpace;
import no.dravivio.client.gui.AxxTabScrollBar;
import no.dravivio.client.gui.ClientUtil;
import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.ResizeArea;
import no.dravivio.client.gui.StatusLabel;
import no.dravivio.client.gui.Statusbar;
import no.dravivio.client.gui.ThinBevelBorder;
import no.dravivio.client.gui.Toolbar;
import no.dravivio.client.gui.ToolbarConstraints;
import no.dravivio.client.gui.ToolbarContainer;
import no.dravivio.client.gui.VisibilityButtonModel;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.table.AxxMessageCell;
import no.dravivio.client.gui.table.AxxTable;
import no.dravivio.client.gui.table.AxxTableModel;
import no.dravivio.client.gui.table.TableManager;
import no.dravivio.client.gui.template.IRefreshOperations;
import no.dravivio.client.gui.template.TableWindow;
import no.dravivio.client.gui.template.cmd.RefreshAction;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.Env;
import no.dravivio.common.GUIUtil;
import no.dravivio.common.ICallback;
import no.dravivio.common.IContextProvider;
import no.dravivio.common.lang.TranslationManager;
import no.dravivio.common.resource.ResourceService;
import no.dravivio.im.common.Domain;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.funcfac.FunctionException;
import no.dravivio.mgt.funcfac.FunctionFactoryMBean;
import no.dravivio.mgt.notification.AlarmNotification;
import no.dravivio.mgt.notification.EventNotification;
import no.dravivio.mgt.notification.NotificationHandler;
import no.dravivio.mgt.notification.ProtectionSwitchNotification;
import no.dravivio.mgt.notification.Severity;
import no.dravivio.mgt.notification.filter.NotExprFilter;
import no.dravivio.mgt.notification.filter.ScopeFilter;
import no.dravivio.mgt.notification.filter.TypeFilter;

import org.apache.commons.collections.CollectionUtils;

/**
 * getContext serves IContextProvider and refresh serves IRefreshOperations; every page is
 * identified by its translated name, which is both the key in tabs and the page name on the tab
 * scroll bar.
 */
public class NotificationList extends TableWindow implements IContextProvider, IRefreshOperations, IPageSelection,
		NotificationListConstants
{
	private static final String DIVIDERPOS = "dividerpos";
	private static final String TITLE = "$NotificationList.NOTIFICATION_LIST";
	/**
	 * Filled by addTab and read by getContainer, pageSelected, getConfig and setConfig; holds one
	 * TableTab per created page.
	 */
	public HashMap tabs = new HashMap();
	/**
	 * These translated labels, not the *_CONFIGNAME values, are the keys of tabs and the names
	 * compared with scrollBar.getSelectedName().
	 */
	public static final String CURRENT = TranslationManager.getInstance().getString("$NotificationList.CURRENT");
	public static final String EVENTS = TranslationManager.getInstance().getString("$NotificationList.EVENT_TRACE");
	public static final String TRACE = TranslationManager.getInstance().getString("$NotificationList.ALARM_TRACE");
	public static final String PROTECTION = TranslationManager.getInstance().getString("$NotificationList.PROTECTION_SWITCH_TRACE");
	/**
	 * Untranslated names handed to each TableTab; the "Current" value also selects the alarm
	 * branch in clearWarning and startMaxReachedWarning, because the Current container's listener
	 * passes that literal.
	 */
	public static final String CURRENT_CONFIGNAME = "Current";
	public static final String EVENTS_CONFIGNAME = "Event Trace";
	public static final String TRACE_CONFIGNAME = "Alarm Trace";
	public static final String PROTECTION_CONFIGNAME = "Protection Switch Trace";

	/**
	 * Container of the page most recently loaded by pageSelected.
	 */
	NotificationContainer currentContainer = null;
	/**
	 * Page whose table and filter state pageSelected writes back into its TableTab before loading
	 * another page; null until the first selection.
	 */
	String lastPage;
	/**
	 * The one table shared by all pages: pageSelected passes it to the shown page's TableTab.set
	 * and to the left page's TableTab.update.
	 */
	AxxTable alarmTable = getTable();
	AxxScrollPane scrollPane = (AxxScrollPane) getScrollPane();
	/**
	 * Tab strip installed as the scroll pane's horizontal scroll bar in init; most handlers take
	 * the current page from its selected name.
	 */
	AxxTabScrollBar scrollBar = new AxxTabScrollBar();
	AlarmGenerator generator;
	SingleAlarmPanel singleAlarmPanel = new SingleAlarmPanel();
	JCheckBoxMenuItem lastAlarmCheck;
	private AxxMenu alarmMenu = new AxxMenu("Alarm");
	private boolean resyncRefresh = false;
	private boolean showOps = false;
	private boolean showScope = false;
	private boolean showFilter = false;
	private boolean showRemove = false;
	/**
	 * Latches that make a MAX property start a blink only once until clearWarning resets them.
	 */
	private boolean maxAlarmsWarning = false;
	private boolean maxEventsWarning = false;
	/**
	 * Passed with useBuffer to the Current container on every scope change; setConfig can override
	 * both from buffer.delay and buffer.use.
	 */
	private int bufferDelay = 3000;
	private boolean useBuffer = true;
	/**
	 * Queue for the current-list fetches; initUI publishes it in appContext as "Thread" and starts
	 * it.
	 */
	private AppThread thread = new AppThread("NotificationList", 1);
	private Env config;
	private Map severityColors;
	/**
	 * The blink timers stop once blinkCount exceeds this: after 8 ticks of 500 ms, about 4
	 * seconds, and the eighth tick leaves the label in the critical color, since toggleBlink is
	 * true on even ticks.
	 */
	private int blinkMax = 7;
	/**
	 * Shared by both blink timers and reset by every startMaxReachedWarning call.
	 */
	private int blinkCount = 0;
	private boolean toggleBlink = false;
	private IAlarmOperations alarmOperations = new AlarmOperations(this);
	private DomainNeComboBox neScopeCombo;
	private FilterToolbar filterToolbar;
	/**
	 * Sentinel first entry of the scope combo for all NEs; it is compared by identity both with
	 * the combo's selected item and with the list returned by getSelectedNEList.
	 */
	private Domain allScope = new Domain("All");
	/**
	 * Passed to each GetCurrentListOperation; setConfig can override it from iteratorsize.
	 */
	private int iteratorCount = 5;
	/**
	 * True while a scope change comes from the combo itself or from refresh; setNeScope then
	 * leaves the combo untouched and scopeSelectionListener ignores events.
	 */
	private boolean neScopeComboSelect = false;
	/**
	 * The expression filter item last added to the combo; it is removed before a new one is added.
	 */
	private NotExprFilter currentScopeFilter;
	/**
	 * The "Multiple" domain item last added to the combo; setNeScope removes it once a newer one
	 * is selected.
	 */
	private Domain currentMultipleScope;
	/**
	 * init, setNeScope and cleanUp all branch on this flag, so it has to keep its value once the
	 * tabs exist.
	 */
	private boolean showProtection = false;

	/**
	 * Attached by addTab to every page's container; any property change, whatever its name, makes
	 * that page blink on the scroll bar.
	 */
	private class ModelListener implements PropertyChangeListener
	{
		private String name;

		public ModelListener(String name)
		{
			this.name = name;
		}

		public void propertyChange(PropertyChangeEvent evt)
		{
			scrollBar.blinkPage(name);
		}
	}

	/**
	 * Publishes the alarm operations, thread, table and the window itself in appContext, builds
	 * the view menu and layout, and loads the severity colors; if the color lookup fails an empty
	 * map is used and the blink timers find no critical color in it.
	 */
	@Override
	public void initUI()
	{

		appContext.add("alarmops", alarmOperations);
		setTitle(TITLE);

		thread.setApplicationContext(appContext);
		appContext.add("Thread", thread);

		// In craft mode the protection page depends on the protswitchevents feature; in other
		// modes it is always shown.
		if (MgtUtil.isCraft())
			showProtection = MgtUtil.getInstance().isFeatureEnabled("protswitchevents");
		else
			showProtection = true;

		viewMenu = getViewMenu();
		lastAlarmCheck = new AxxCheckBoxMenuItem("$NotificationList.LAST_ALARM", true);
		// The check box's model follows the panel's visibility, so ticking it shows or hides the
		// last-alarm panel directly.
		lastAlarmCheck.setModel(new VisibilityButtonModel(singleAlarmPanel));
		viewMenu.add(lastAlarmCheck);

		Env e = Env.getInstance();
		e.set(getId() + ".NAME", TITLE);
		e.set(getId() + ".VERSION", "1.0");
		thread.start();

		singleAlarmPanel.setTableConfigMirror(alarmTable, scrollBar);
		setCaptionIcon(ResourceService.getInstance().getImage("hw/Alarm.gif"));

		appContext.add("table", getTable());
		// Ack and Comment start disabled; selectionListener enables them only while rows are
		// selected on the Current page.
		appContext.setActionEnabled(AckAction.class, false);
		appContext.setActionEnabled(CommentAction.class, false);

		initUI(NotificationListApplicationContext.ACTIONS);

		getViewMenu(viewMenu);

		add(scrollPane, "Center");
		add(singleAlarmPanel, "South");

		try
		{
			// The function map is keyed by severity and read by both blink timers for the critical
			// color.
			FunctionFactoryMBean ffm = (FunctionFactoryMBean) BSLookup.getFunctionFactoryMBean();
			severityColors = ffm.getFunctionMap("Standard Alarm Coloring");
		}
		catch (FunctionException e1)
		{
			log.error("Unable to get severity colors!", e1);
			severityColors = new HashMap();
		}
		appContext.add(NotificationList.class.toString(), this);
	}

	/**
	 * Calls pageSelected on the page already selected so that page's table and filter state are
	 * saved into its TableTab before every tab's filter data is read. The sentinel scope is stored
	 * as "ALL", any other selection as the item itself; setConfig treats the value as an NE only
	 * when its string starts with "MOID[".
	 */
	public Env getConfig()
	{
		log.debug("getConfig");
		Env config = new Env();
		String page = scrollBar.getSelectedName();
		pageSelected(page);
		Iterator i = tabs.keySet().iterator();
		while (i.hasNext())
		{
			String tabName = (String) i.next();
			TableTab tab = (TableTab) tabs.get(tabName);
			Env filterData = tab.getFilterData();
			config.set(tabName + "-filters", filterData);
		}
		if (showScope)
		{
			Object sel = neScopeCombo.getSelectedItem();
			if (sel == allScope)
			{
				config.set("selectedScope", "ALL");
			}
			else
			{
				config.set("selectedScope", sel);
			}
		}
		if (showFilter)
		{
			config.set("selectedFilter", filterToolbar.getSelected());
		}
		config.set("lastAlarm", new Boolean(lastAlarmCheck.isSelected()));
		config.set(DIVIDERPOS, new Integer(scrollBar.getDividerLocation()));
		return config;
	}

	/**
	 * Reads the feature flags before calling init, because init builds tabs, menus, toolbars and
	 * the status bar from them. It then restores the per-tab filters, scope, selected filter,
	 * last-alarm visibility and divider position; when no scope was saved, setNeScopeToAll still
	 * registers the containers for all NEs.
	 */
	public void setConfig(Env env)
	{
		this.config = env;
		resyncRefresh = env.getBoolean("functions.resyncRefresh", false);
		showOps = env.getBoolean("functions.operations", true);
		showScope = env.getBoolean("functions.scope", true);
		showFilter = env.getBoolean("functions.filter", true);
		showRemove = env.getBoolean("functions.remove", false);
		// Missing keys keep the field values, 3000 for the delay and 5 for the iterator size.
		useBuffer = env.getBoolean("buffer.use", useBuffer);
		bufferDelay = env.getInt("buffer.delay", bufferDelay);
		iteratorCount = env.getInt("iteratorsize", iteratorCount);

		Env lastAlarmParams = env.getEnv("lastalarm");
		singleAlarmPanel.setParams(lastAlarmParams);

		init();
		if (env != null)
		{
			// The last-alarm panel takes its column configuration from the "Alarms-Current" table
			// config.
			Env curConfig = TableManager.getInstance().getConfig("Alarms-Current");
			singleAlarmPanel.setConfig(curConfig);

			String page = scrollBar.getSelectedName();
			TableTab selectedTab = (TableTab) tabs.get(page);
			selectedTab.set(alarmTable);

			String selectedScope = null;
			if (showFilter)
			{
				// Each tab gets its saved filters under "<page name>-filters" and then its config
				// again; the filter toolbar shows the selected tab's filters.
				Iterator i = tabs.keySet().iterator();
				while (i.hasNext())
				{
					String tabName = (String) i.next();
					Env filterData = env.getEnv(tabName + "-filters");
					TableTab tab = (TableTab) tabs.get(tabName);
					tab.setFilterData(filterData);
					tab.initConfig(config);
				}
				filterToolbar.setConfig(selectedTab.getFilterData(), null, false);
			}

			if (showScope)
			{
				selectedScope = env.getString("selectedScope", null);
				if (selectedScope != null)
				{
					// A saved NE scope is rebuilt from its MOID string form; any other value, such
					// as "ALL", selects the sentinel entry.
					if (selectedScope.startsWith("MOID["))
						neScopeCombo.setSelectedNe(MOID.createMOID(selectedScope));
					else
						neScopeCombo.setSelectedItem(allScope);
				}
			}

			// The saved filter name is restored only when both the filter and scope toolbars are
			// enabled.
			if (showFilter && showScope)
			{
				String selectedFilter = env.getString("selectedFilter", null);
				if (selectedFilter != null)
					filterToolbar.setFilter(selectedFilter);
			}

			boolean showLastAlarm = env.getBoolean("lastAlarm", true);
			singleAlarmPanel.setVisible(showLastAlarm);

			scrollBar.setDividerLocation(env.getInt(DIVIDERPOS, 200));

			if (selectedScope == null)
				setNeScopeToAll();
		}

		// Remove availability is tracked only in craft or LCT clients with the remove function
		// enabled.
		if (showRemove && (MgtUtil.isCraft() || MgtUtil.isLCT()))
		{
			table.getSelectionModel().addListSelectionListener(removeUpdateListener);
		}

	}

	/**
	 * Enables RemoveAction when at least one selected row on the Current page has a false
	 * Clearable value; other pages, a missing Clearable column or only clearable rows leave it
	 * disabled. Example: selected rows with Clearable true and false enable it, rows with true and
	 * true do not.
	 */
	ListSelectionListener removeUpdateListener = new ListSelectionListener()
	{
		public void valueChanged(ListSelectionEvent e)
		{
			boolean enable = false;

			String page = scrollBar.getSelectedName();
			if (page.equals(CURRENT))
			{
				int[] rows = table.getSelectedRows();
				if (rows != null)
				{
					AxxTableModel model = (AxxTableModel) table.getModel();
					int col = model.getColumnIndex("Clearable");
					if (col > -1)
					{
						for (int r = 0; r < rows.length; r++)
						{
							Boolean b = (Boolean) model.getValueAt(rows[r], col);
							if (!b.booleanValue())
							{
								enable = true;
								break;
							}
						}
					}
				}
			}

			appContext.setActionEnabled(RemoveAction.class, enable);
		}
	};

	/**
	 * Acts only on the Current page, matching pageSelected enabling RefreshAction only there: it
	 * either asks the server for a soft alarm resync of the equipment NE, or re-applies the
	 * combo's current scope, which reloads the current alarm list.
	 */
	public void refresh()
	{
		String page = scrollBar.getSelectedName();
		if (page.equals(CURRENT))
		{
			if (resyncRefresh)
			{
				// Without an equipment MOID in the global Env the resync branch does nothing.
				MOID ne = (MOID) Env.getInstance().getObject("EQUIPMENT.MOID");
				if (ne != null)
				{
					try
					{
						doSoftAlarmSynch(ne.getResourceId());
					}
					catch (OperationException e)
					{
						log.error("Unable to trigger alarm resynch!", e);
					}
					catch (MBeanException e)
					{
						log.error("Unable to trigger alarm resynch!", e);
					}
				}
			}
			else
			{
				// Set so setNeScope registers the containers again without rewriting the combo,
				// which would re-enter scopeSelectionListener.
				neScopeComboSelect = true;
				if (neScopeCombo != null)
				{
					MOIDList list = neScopeCombo.getSelectedNEList();
					if (list == allScope)
						setNeScopeToAll();
					else
						setNeScope(list);
				}
				else
					setNeScopeToAll();
				neScopeComboSelect = false;
			}
		}
	}

	/**
	 * Invokes softResync with no parameters on the alarms MBean of the given resource; failures
	 * from the server reach the caller.
	 */
	public static void doSoftAlarmSynch(RID rid) throws OperationException, MBeanException
	{
		ManagementServer server = MgtUtil.getInstance().getMgtService();
		MOID alarmMoid = new MOID("no.dravivio.im.Alarms", "alarms", rid);
		server.invoke(alarmMoid, "softResync", null, null);
	}

	/**
	 * A null list means all NEs: the combo shows the sentinel and the ScopeFilters get a null NE
	 * list.
	 */
	public void setNeScopeToAll()
	{
		setNeScope((MOIDList) null);
	}

	/**
	 * Called from outside the combo, it first makes the combo show the new scope; for one NE or
	 * several it returns right after that and does no registration itself. The null list, an empty
	 * list, and every call made with neScopeComboSelect set or without a combo go on to register
	 * the containers here.
	 */
	public void setNeScope(MOIDList neList)
	{

		NotificationListApplicationContext.showWarning(appContext, false);

		if (!neScopeComboSelect && neScopeCombo != null)
		{

			if (neList == null)
			{
				neScopeCombo.setSelectedItem(allScope);
				neScopeCombo.repaint();
			}
			else if (neList.size() == 1)
			{
				MOID moid = neList.getMOID(0);
				neScopeCombo.setSelectedNe(moid);
				neScopeCombo.repaint();
				return;
			}
			else if (neList.size() > 1)
			{

				// Several NEs become a new "Multiple" domain entry; the previous one is removed
				// only after the new one is selected, so one such entry at most stays in the
				// combo.
				Domain domain = new Domain("Multiple", neList.toMOIDArray());

				neScopeCombo.addItem(domain);
				neScopeCombo.setSelectedItem(domain);
				if (currentMultipleScope != null)
					neScopeCombo.removeItem(currentMultipleScope);
				currentMultipleScope = domain;
				neScopeCombo.repaint();

				return;
			}

		}

		// Order of the switch: unregister all containers, clear the last-alarm panel and current
		// alarms, put Current into MODE_GETTING_ACTIVE, register with scope filters per
		// notification type, then queue a fetch of the active list.
		NotificationContainer current = getContainer(CURRENT);
		NotificationContainer events = getContainer(EVENTS);
		NotificationContainer trace = getContainer(TRACE);
		NotificationContainer prot = null;
		if (showProtection)
			prot = getContainer(PROTECTION);

		NotificationHandler handler = MgtUtil.getInstance().getNotificationHandler();
		if (handler != null)
		{
			handler.removeNotificationListener(current);
			handler.removeNotificationListener(events);
			handler.removeNotificationListener(trace);

			if (showProtection)
				handler.removeNotificationListener(prot);
		}

		singleAlarmPanel.clearCurrent();
		current.removeAllAlarms();
		current.setMode(NotificationContainer.MODE_GETTING_ACTIVE);
		if (useBuffer)
			current.setUseBuffer(useBuffer, bufferDelay);
		// The same alarm ScopeFilter feeds Current, the alarm trace and the list fetch; events and
		// protection switches get filters of their own type with the same NE list.
		ScopeFilter scope = new ScopeFilter(AlarmNotification.TYPE_ID, neList);
		if (handler != null)
		{
			handler.addNotificationListener(current, scope, null);
			ScopeFilter eventScope = new ScopeFilter(EventNotification.TYPE_ID, neList);
			handler.addNotificationListener(events, eventScope, null);
			handler.addNotificationListener(trace, scope, null);

			if (showProtection)
			{
				ScopeFilter protScope = new ScopeFilter(ProtectionSwitchNotification.TYPE_ID, neList);
				handler.addNotificationListener(prot, protScope, null);
			}
		}

		thread.addOp(new GetCurrentListOperation(scope, iteratorCount));
		addCleanUp(thread);
	}

	/**
	 * Variant for an expression filter: unless the change came from the combo, the filter itself
	 * replaces the previous filter item in the combo. Current and the alarm trace are filtered by
	 * it, while events and protection switches are registered by type only, with no NE scope.
	 */
	public void setNeScope(NotExprFilter scope)
	{

		if (!neScopeComboSelect)
		{
			if (currentScopeFilter != null)
				neScopeCombo.removeItem(currentScopeFilter);

			neScopeCombo.addItem(scope);
			neScopeCombo.setSelectedItem(scope);
			currentScopeFilter = scope;
		}

		NotificationContainer current = getContainer(CURRENT);
		NotificationContainer events = getContainer(EVENTS);
		NotificationContainer trace = getContainer(TRACE);
		NotificationContainer prot = null;
		if (showProtection)
			prot = getContainer(PROTECTION);

		NotificationHandler handler = MgtUtil.getInstance().getNotificationHandler();
		if (handler != null)
		{
			handler.removeNotificationListener(current);
			handler.removeNotificationListener(events);
			handler.removeNotificationListener(trace);

			if (showProtection)
				handler.removeNotificationListener(prot);
		}

		singleAlarmPanel.clearCurrent();
		current.removeAllAlarms();
		current.setMode(NotificationContainer.MODE_GETTING_ACTIVE);
		if (useBuffer)
			current.setUseBuffer(useBuffer, bufferDelay);
		if (handler != null)
		{
			handler.addNotificationListener(current, scope, null);
			handler.addNotificationListener(events, new TypeFilter(EventNotification.TYPE_ID), null);
			handler.addNotificationListener(trace, scope, null);
			if (showProtection)
				handler.addNotificationListener(prot, new TypeFilter(ProtectionSwitchNotification.TYPE_ID), null);
		}

		thread.addOp(new GetCurrentListOperation(scope, iteratorCount));
	}

	/**
	 * Returns null for a name without a tab, for example PROTECTION when showProtection is false.
	 */
	public NotificationContainer getContainer(String name)
	{
		TableTab tt = (TableTab) tabs.get(name);
		if (tt != null)
			return tt.getContainer();
		return null;
	}

	/**
	 * Creates the page, applies the stored config, sets its container's mode, registers it under
	 * the translated name in tabs and on the scroll bar, and adds the blink listener.
	 */
	private TableTab addTab(String name, String configName, int notificationType, int mode)
	{
		TableTab tt = new TableTab(name, configName, notificationType);
		tt.initConfig(config);
		tt.getContainer().setMode(mode);
		tabs.put(name, tt);
		scrollBar.addPage(name);
		tt.getContainer().addPropertyChangeListener(new ModelListener(name));
		return tt;
	}

	/**
	 * Builds the pages, with Current in MODE_NORMAL and the traces in MODE_TRACE, connects the
	 * last-alarm panel to the Current container, then sets up the table, the page switch listener,
	 * menus, toolbars and status bar from the flags setConfig has just read.
	 */
	public void init()
	{
		setTitle(TITLE);
		setSize(800, 300);

		TableTab tt = addTab(CURRENT, CURRENT_CONFIGNAME, AlarmNotification.TYPE_ID, NotificationContainer.MODE_NORMAL);
		NotificationContainer alarmContainer = tt.getContainer();
		// The panel reads from the Current container and is also its echo listener.
		singleAlarmPanel.setNotificationContainer(alarmContainer);
		alarmContainer.setEchoListener(singleAlarmPanel);

		addTab(EVENTS, EVENTS_CONFIGNAME, EventNotification.TYPE_ID, NotificationContainer.MODE_TRACE);
		addTab(TRACE, TRACE_CONFIGNAME, AlarmNotification.TYPE_ID, NotificationContainer.MODE_TRACE);
		if (showProtection)
			addTab(PROTECTION, PROTECTION_CONFIGNAME, ProtectionSwitchNotification.TYPE_ID,
					NotificationContainer.MODE_TRACE);

		// MAX and NORMAL from the Current container start or clear the blinking Total warning; any
		// other property only refreshes the status counts.
		alarmContainer.addPropertyChangeListener(new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent evt)
			{
				String type = "Current";
				if ("MAX".equals(evt.getPropertyName()))
				{
					startMaxReachedWarning(type);
				}
				else if ("NORMAL".equals(evt.getPropertyName()))
				{
					clearWarning(type);
				}
				else
				{
					updateStatus();
				}
			}
		});
		// Same handling for the Events container with the TotalEvents label; the alarm and
		// protection traces have only the blink listener from addTab.
		NotificationContainer eventsContainer = getContainer(EVENTS);
		eventsContainer.addPropertyChangeListener(new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent evt)
			{
				String type = "Events";
				if ("MAX".equals(evt.getPropertyName()))
				{
					startMaxReachedWarning(type);
				}
				else if ("NORMAL".equals(evt.getPropertyName()))
				{
					clearWarning(type);
				}
				else
				{
					updateStatus();
				}
			}
		});

		initAlarmTable();
		setMainFocus(alarmTable);
		scrollBar.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				String page = scrollBar.getSelectedName();
				pageSelected(page);
			}
		});

		scrollPane.setHorizontalScrollBar(scrollBar);
		// Index 0 is the first page added by init, Current.
		scrollBar.setSelectedIndex(0);

		initMenu();
		initOperationsToolbar();
		initStatusbar();
		addAppFocus(getUI(), true);
		alarmTable.installDefaultFocusListener();
	}

	/**
	 * Puts the All sentinel at the top of the combo and starts watching the NE tree for changes.
	 */
	private void updateScopeCombo()
	{
		neScopeCombo.insertItemAt(allScope, 0);
		initAllScopeListeners();
	}

	/**
	 * Stores the tree's complete list as the baseline for checkAllTimer, makes the timer fire once
	 * per start and hides the refresh warning.
	 */
	private void initAllScopeListeners()
	{
		DomainNeComboBoxModel model = (DomainNeComboBoxModel) neScopeCombo.getModel();
		DomainNeTreeModel tm = model.getTreeModel();
		tm.addListener(domainNeListener);
		checkAllTimer.setRepeats(false);
		lastCompleteList = tm.getCompleteList(true);
		model.setReselectListener(reselectCallback);
		NotificationListApplicationContext.showWarning(appContext, false);
	}

	/**
	 * Shows the refresh warning when the combo model reports a reselection.
	 */
	ICallback reselectCallback = new ICallback()
	{
		public void call(Object data)
		{
			NotificationListApplicationContext.showWarning(appContext, true);
		}
	};

	/**
	 * While All is selected, every add or remove in the NE tree restarts the one-shot timer, so a
	 * burst of changes leads to a single comparison 5 seconds after the last one.
	 */
	DomainNeModelListener domainNeListener = new DomainNeModelListener()
	{
		public void modelAdd(int pos, Object object)
		{
			if (neScopeCombo.getSelectedItem() == allScope)
			{
				checkAllTimer.stop();
				checkAllTimer.start();
			}
		}

		public void modelRemove(int pos, Object object, Object prevParent)
		{
			if (neScopeCombo.getSelectedItem() == allScope)
			{
				checkAllTimer.stop();
				checkAllTimer.start();
			}
		}

	};

	MOIDList lastCompleteList;

	/**
	 * Compares the tree's complete list with the stored one regardless of order but with element
	 * counts; when they differ it stores the new list and shows the refresh warning instead of
	 * changing the scope.
	 */
	Timer checkAllTimer = new Timer(5000, new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			DomainNeComboBoxModel model = (DomainNeComboBoxModel) neScopeCombo.getModel();
			DomainNeTreeModel tm = model.getTreeModel();
			MOIDList list = tm.getCompleteList(true);
			if (!CollectionUtils.isEqualCollection(list, lastCompleteList))
			{
				lastCompleteList = list;
				NotificationListApplicationContext.showWarning(appContext, true);
			}
		}
	});

	/**
	 * Sends a NotExprFilter item to the filter variant, the All sentinel to setNeScopeToAll and
	 * any other item to setNeScope with its NE list. The flag stays set for the whole call, so
	 * setNeScope leaves the combo alone and events fired meanwhile are ignored.
	 */
	private ActionListener scopeSelectionListener = new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			if (!neScopeComboSelect)
			{
				neScopeComboSelect = true;
				Object sel = neScopeCombo.getSelectedItem();
				if (sel instanceof NotExprFilter)
				{
					setNeScope((NotExprFilter) sel);
				}
				else
				{
					MOIDList list = neScopeCombo.getSelectedNEList();
					if (list == allScope)
					{
						setNeScopeToAll();
					}
					else
					{
						setNeScope(list);
					}
				}
				neScopeComboSelect = false;
			}
		}
	}; 

	/**
	 * Builds the ack/comment and scope toolbar when either is enabled, then the filter toolbar,
	 * and finally locks the toolbar container and turns off its popup menu; parent is set to null
	 * while the toolbars are added and restored afterwards.
	 */
	private void initOperationsToolbar()
	{

		DesktopWindow oldParent = parent;
		parent = null;

		Toolbar opToolbar = null;
		if (showOps || showScope)
		{
			opToolbar = new Toolbar("NotificationList", "NotificationList");

			if (showOps)
			{
				opToolbar.add(appContext.getAction(AckAction.class));
				opToolbar.add(appContext.getAction(CommentAction.class));
				opToolbar.addSeparator();
			}
			if (showScope)
			{
				neScopeCombo = new DomainNeComboBox();
				opToolbar.add(neScopeCombo);
				appContext.add("necombo", neScopeCombo);
				neScopeCombo.setPreferredSize(new Dimension(250, 20));
				neScopeCombo.addActionListener(scopeSelectionListener);
				updateScopeCombo();
				opToolbar.add(new JLabel(" Scope "));
				opToolbar.add(neScopeCombo);

				opToolbar.add(appContext.getAction("RefreshWarning"));

				opToolbar.add(new AxxSpace(2, 0));
			}
			addToolbar(opToolbar);
			opToolbar.setShowLabels(false);
		}
		if (showFilter)
		{
			filterToolbar = new FilterToolbar("Filter", "Filter", true, false);

			filterToolbar.setApplicationContext(appContext);

			appContext.add("filterComboPanel", filterToolbar);

			// The filter toolbar's second constraint value is the operations toolbar's preferred
			// width plus 30: a width of 400 gives 430, and without that toolbar it is 0.
			int xpos = 0;

			if (opToolbar != null)
			{
				Dimension size = opToolbar.getPreferredSize();
				xpos = size.width + 30;
			}
			addToolbar(filterToolbar, new ToolbarConstraints(0, xpos));
			filterToolbar.setShowLabels(false);
		}
		ToolbarContainer tc = getToolbarContainer();
		if (tc != null)
		{
			if (GUIUtil.IS_XP)
				tc.setBorder(new ThinBevelBorder(1));
			tc.setEnablePopupMenu(false);
			tc.setLocked(true);
		}
		parent = oldParent;
	}

	/**
	 * Stops the matching blink timer, resets its latch, restores the label's background and
	 * tooltip and replaces the status text with the translated count info; "Current" selects the
	 * alarm label, "Events" the event label.
	 */
	private void clearWarning(String label)
	{
		Timer t = null;
		String item = null;
		String toolTipText = null;
		String type = null;
		String extra = null;

		if (label.equals(CURRENT_CONFIGNAME))
		{
			t = maxReachedTimer;
			item = "Total";
			toolTipText = "$NotificationList.TOTAL_ALARMS";
			type = "alarm";
			extra = "";
			maxAlarmsWarning = false;
		}
		else if (label.equals("Events"))
		{
			t = maxReachedEventsTimer;
			item = "TotalEvents";
			toolTipText = "$NotificationList.TOTAL_EVENTS";
			type = "event";
			extra = "Refresh list to see older items that were removed.";
			maxEventsWarning = false;
		}
		t.stop();

		StatusLabel l;
		l = (StatusLabel) getStatusbar().getItem(item);
		l.setBackground(SystemColor.control);
		l.setToolTipText(toolTipText);
		String text = TranslationManager.getInstance().getFormattedString("$NotificationList.COUNT_INFO", new Object[] { type, extra });
		setStatusText(text);

	}

	/**
	 * Resets the shared blink counters on every call, so a repeated MAX during a blink prolongs
	 * it, but starts a timer only when that warning is not already active.
	 */
	private void startMaxReachedWarning(String label)
	{
		this.blinkCount = 0;
		this.toggleBlink = false;

		Timer t = null;
		if (label.equals(CURRENT_CONFIGNAME) && !maxAlarmsWarning)
		{
			t = maxReachedTimer;
			maxAlarmsWarning = true;
		}
		else if (label.equals("Events") && !maxEventsWarning)
		{
			t = maxReachedEventsTimer;
			maxEventsWarning = true;
		}

		if (t != null)
		{
			t.stop();
			t.setRepeats(true);
			t.start();
		}
	}

	/**
	 * Every 500 ms alternates the Total label between the critical severity color and the control
	 * color and shows the warning text, stopping after blinkMax plus one ticks; the warning
	 * tooltip stays until clearWarning.
	 */
	private Timer maxReachedTimer = new Timer(500, new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			StatusLabel l;
			l = (StatusLabel) getStatusbar().getItem("Total");
			l.setOpaque(true);
			if (toggleBlink)
				l.setBackground((Color) severityColors.get(Severity.SEVERITY_CRITICAL));
			else
				l.setBackground(SystemColor.control);
			l.repaint();
			l.setToolTipText("Total alarms (Maximum exceeded)");
			setStatusText("Warning: The maximum number of Current alarms has been exceeded, the oldest items (by id) are removed.");
			toggleBlink = !toggleBlink;
			blinkCount++;
			if (blinkCount > blinkMax)
				maxReachedTimer.stop();
		}
	});

	/**
	 * Same blinking for TotalEvents; a tick without a status bar does nothing and is not counted.
	 */
	private Timer maxReachedEventsTimer = new Timer(500, new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			Statusbar sb = getStatusbar();
			if (sb != null)
			{
				StatusLabel l;
				l = (StatusLabel) sb.getItem("TotalEvents");
				l.setOpaque(true);
				if (toggleBlink)
					l.setBackground((Color) severityColors.get(Severity.SEVERITY_CRITICAL));
				else
					l.setBackground(SystemColor.control);
				l.repaint();
				l.setToolTipText("Total events (Maximum exceeded)");
				setStatusText("Warning: The maximum number of events has been exceeded, the oldest items (by id) are removed.");
				toggleBlink = !toggleBlink;
				blinkCount++;
				if (blinkCount > blinkMax)
					maxReachedEventsTimer.stop();
			}
		}
	});

	public void setSelectedPage(String tab)
	{
		scrollBar.setSelectedName(tab);
	}

	/**
	 * Saves the left page's table and filter state into its TableTab, loads the chosen page into
	 * the shared table, applies its max rows and filters, and publishes its container, the "Id"
	 * index column and the tab in appContext. Refresh is enabled only on Current and Clear only
	 * elsewhere, and Ack and Comment are forced off outside Current. Any exception is logged and
	 * not passed on.
	 */
	public void pageSelected(final String page)
	{
		try
		{
			// The last-alarm panel stops following model changes while another page's model is in
			// the table and follows again once Current is shown.
			if (!page.equals(CURRENT))
				singleAlarmPanel.setAcceptModelChanges(false);

			AxxAction refreshAction = appContext.getAction(RefreshAction.class);
			refreshAction.setEnabled(page.equals(CURRENT));

			if (lastPage != null)
			{
				TableTab tt = (TableTab) tabs.get(lastPage);
				tt.update(alarmTable);
				if (filterToolbar != null)
				{
					Env filterConfig = filterToolbar.getConfig();
					tt.setFilterData(filterConfig);
					tt.setLastSelectedFilter(filterToolbar.getSelected());
				}
			}

			TableTab selectedTab = (TableTab) tabs.get(page);
			currentContainer = selectedTab.getContainer();
			lastPage = page;
			selectedTab.set(alarmTable);
			setMaxRows(selectedTab.getMaxRows());

			if (filterToolbar != null)
			{
				Env filterConfig = selectedTab.getFilterData();
				String lastSelected = selectedTab.getLastSelectedFilter();
				filterToolbar.setConfig(filterConfig, lastSelected, true);
			}
			alarmTable.repaint();

			if (page.equals(CURRENT))
			{
				singleAlarmPanel.setAcceptModelChanges(true);
			}
			else
			{
				appContext.setActionEnabled(AckAction.class, false);
				appContext.setActionEnabled(CommentAction.class, false);
			}
			appContext.setActionEnabled(ClearAction.class, !page.equals(CURRENT));

			super.showListSelectionInfo();
			appContext.add("handler", selectedTab.getContainer());
			appContext.add("index", "Id");
			appContext.add("selectedtab", selectedTab);
		}
		catch (Throwable t)
		{
			log.error("Page selection failed!", t);
		}
	}

	private void initAlarmTable()
	{
		initRenderers(alarmTable);
		singleAlarmPanel.initRenderers();
		alarmTable.setAllowMoveColumn(true);
		alarmTable.setAllowSorting(true);
		alarmTable.setAlternateBackground(true);
		alarmTable.addMouseListener(tableListener);
		alarmTable.getSelectionModel().addListSelectionListener(selectionListener);
	}

	/**
	 * Installs the default cells, then uses one AxxMessageCell as both renderer and editor for the
	 * NativeValues column.
	 */
	public static void initRenderers(AxxTable alarmTable)
	{
		alarmTable.installDefaultCells(false);
		AxxMessageCell editor = new AxxMessageCell(true);
		alarmTable.addRenderer("NativeValues", editor);
		alarmTable.addEditor("NativeValues", editor);
	}

	/**
	 * Unacked and Filtered labels exist only when scope, operations and filter are all enabled;
	 * Total and TotalEvents always exist, and the blink timers and clearWarning look them up by
	 * these keys.
	 */
	private void initStatusbar()
	{
		Statusbar statusbar = new Statusbar("Alarm display");
		if (showScope && showOps && showFilter)
		{
			StatusLabel unackCntLabel = new StatusLabel("0", ResourceService.getInstance().getImage("tiny/Unacked.gif"),
					2);
			unackCntLabel.setPreferredSize(new Dimension(60, 18));
			unackCntLabel.setVerticalTextPosition(SwingConstants.CENTER);
			unackCntLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
			unackCntLabel.setToolTipText("Unacked alarms");
			statusbar.add("Unacked", unackCntLabel);

			StatusLabel filteredLabel = new StatusLabel("0", ResourceService.getInstance().getImage("tiny/Filter.gif"),
					2);
			filteredLabel.setPreferredSize(new Dimension(60, 18));
			filteredLabel.setVerticalTextPosition(SwingConstants.CENTER);
			filteredLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
			filteredLabel.setToolTipText("Filtered alarms");
			statusbar.add("Filtered", filteredLabel);
		}

		StatusLabel totalLabel = new StatusLabel("0", ResourceService.getInstance().getImage("tiny/Total.gif"),
				2);
		totalLabel.setPreferredSize(new Dimension(60, 18));
		totalLabel.setVerticalTextPosition(SwingConstants.CENTER);
		totalLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
		totalLabel.setToolTipText("Total alarms");
		statusbar.add("Total", totalLabel);

		StatusLabel totalEventLabel = new StatusLabel("0", ResourceService.getInstance().getImage("tiny/TotalEvents.gif"),
				2);
		totalEventLabel.setPreferredSize(new Dimension(60, 18));
		totalEventLabel.setVerticalTextPosition(SwingConstants.CENTER);
		totalEventLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
		totalEventLabel.setToolTipText("Total events");
		statusbar.add("TotalEvents", totalEventLabel);

		statusbar.add("RESIZE", new ResizeArea(this), 100);
		addStatusbar(statusbar);
	}

	/**
	 * Clear is inserted at index 2 of the existing popup first, so the entries inserted afterwards
	 * at positions 0, 1, ... push it down; with ops and remove enabled the popup starts Ack,
	 * Comment, GoToSource, Remove, separator, and Clear ends up at index 7.
	 */
	private void initMenu()
	{
		JPopupMenu tablePopup = table.getPopupMenu();
		tablePopup.insert(appContext.getAction(ClearAction.class), 2);
		int pos = 0;
		if (showOps)
		{
			AxxMenuBar menuBar = getMenuBar();
			menuBar.add(alarmMenu, 2);
			alarmMenu.add(appContext.getAction(AckAction.class));
			alarmMenu.add(appContext.getAction(CommentAction.class));

			tablePopup.insert(appContext.getAction(AckAction.class), pos++);
			tablePopup.insert(appContext.getAction(CommentAction.class), pos++);
		}
		tablePopup.insert(appContext.getAction(GoToSourceAction.class), pos++);
		if (showRemove)
		{
			tablePopup.insert(appContext.getAction(RemoveAction.class), pos++);
		}
		if (showOps || showRemove)
		{
			tablePopup.insert(new JSeparator(), pos++);
		}
	}

	/**
	 * Ack and Comment need the Current page and at least one selected row.
	 */
	ListSelectionListener selectionListener = new ListSelectionListener()
	{
		public void valueChanged(ListSelectionEvent e)
		{
			String page = scrollBar.getSelectedName();
			boolean enabled = page.equals(CURRENT) && alarmTable.getSelectedRowCount() > 0;
			appContext.setActionEnabled(AckAction.class, enabled);
			appContext.setActionEnabled(CommentAction.class, enabled);
		}
	};

	MouseListener tableListener = new MouseAdapter()
	{
		public void mousePressed(MouseEvent e)
		{
			boolean enable = true;
			if (lastPage.equals(CURRENT))
			{
				int row = table.getSelectedRow();
				if (row > -1)
				{
					int colIndex = table.getColumnModel().getColumnIndex("Severity");
					if (table.getValueAt(row, colIndex).equals(Severity.SEVERITY_CLEARED))
					{
						enable = false;
					}
				}
			}
			else if (!lastPage.equals(EVENTS))
			{
				enable = false;
			}
		}
	};

	/**
	 * Stops the generator if there is one, removes every container from the notification handler
	 * before cleaning up each existing container, and then cleans up the last-alarm panel.
	 */
	public void cleanUp()
	{
		super.cleanUp();

		if (generator != null)
			generator.stopIt();

		NotificationContainer current = getContainer(CURRENT);
		NotificationContainer events = getContainer(EVENTS);
		NotificationContainer trace = getContainer(TRACE);
		NotificationContainer prot = null;
		if (showProtection)
			prot = getContainer(PROTECTION);

		NotificationHandler handler = MgtUtil.getInstance().getNotificationHandler();
		if (handler != null)
		{
			handler.removeNotificationListener(current);
			handler.removeNotificationListener(events);
			handler.removeNotificationListener(trace);

			if (showProtection)
				handler.removeNotificationListener(prot);
		}
		if (current != null)
			current.cleanUp();
		if (events != null)
			events.cleanUp();
		if (trace != null)
			trace.cleanUp();
		if (prot != null)
			prot.cleanUp();
		if (singleAlarmPanel != null)
			singleAlarmPanel.cleanUp();
	}

	void exitItem_actionPerformed()
	{
		dispose();
	}

	/**
	 * All alarm counts come from the Current container: Total shows the alarms passing the filter,
	 * Filtered the hidden ones and Unacked the total minus acked. Example: 50 alarms, 40 shown and
	 * 45 acked give Total 40, Filtered 10 and Unacked 5.
	 */
	public void updateStatus()
	{
		int showing;
		int total;
		int acked;

		NotificationContainer alarmContainer = getContainer(CURRENT);
		acked = alarmContainer.getAckedCount();
		total = alarmContainer.getTotalCount();
		showing = alarmContainer.getFilterCount();
		setStatus("Filtered", "" + (total - showing));
		setStatus("Unacked", "" + (total - acked));
		setStatus("Total", "" + showing);

		NotificationContainer eventsContainer = getContainer(EVENTS);
		int totalEvents = eventsContainer.getTotalCount();
		setStatus("TotalEvents", "" + totalEvents);

		showListSelectionInfo();
	}

	/**
	 * The table's context is used first; only a null result falls back to the window's context.
	 */
	public String getContext(String id)
	{
		String res = table.getContext(id);
		if (res == null)
			res = super.getContext(id);
		return res;
	}

	/**
	 * Empties the container of the selected page rather than EVENTS specifically, and always
	 * clears the event warning before refreshing the counts.
	 */
	public void clearEvents()
	{
		NotificationContainer container = getContainer(scrollBar.getSelectedName());
		container.removeAllAlarms();
		clearWarning("Events");
		updateStatus();
	}

	/**
	 * Starts the window on its own through ClientUtil.
	 */
	public static void main(String[] args)
	{
		ClientUtil.preInit();
		ClientUtil.runApplication(NotificationList.class, null);
	}

	public void stop()
	{

	}

	/**
	 * If the worker thread is busy, the selection is attached as a callback to its operation; the
	 * second check covers that operation ending between the two calls, and then the callback runs
	 * at once, as it also does when no operation is running.
	 */
	public void setSelectedAlarm(String id)
	{
		SelectAlarmCallback cb = new SelectAlarmCallback(id);
		AppOperation op = thread.getCurrentOperation();
		if (op != null)
		{
			op.addCallback(cb);
			op = thread.getCurrentOperation();
			if (op == null)
				cb.call(null);
		}
		else
		{
			cb.call(null);
		}
	}

	/**
	 * Switches to Current and looks for the row whose Id equals the given id, trying up to 5 times
	 * one second apart and giving up without notice; a row that is found is selected and scrolled
	 * into view.
	 */
	class SelectAlarmCallback implements ICallback
	{
		String id;

		public SelectAlarmCallback(String id)
		{
			this.id = id;
		}

		public void call(Object o)
		{
			int tries = 0;
			while (tries < 5)
			{
				setSelectedPage(CURRENT);
				AxxTableModel model = (AxxTableModel) table.getModel();
				int idx = model.getRowIndex("Id", id);
				if (idx <= -1)
				{
					tries++;
					try
					{
						Thread.sleep(1000);
					}
					catch (Exception ex)
					{
					}
				}
				else
				{
					table.setRowSelectionInterval(idx, idx);
					table.setVisibleRow(idx);
					break;
				}
			}
		}

	}
}
