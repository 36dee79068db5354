/*
 * Builds a wizard page with editable native-name, location and owner fields and two read-only
 * tables of users and notification subscribers, all bound to workflow data through mgr.
 * getComponent builds the panel once and registers a listener that refetches the user table on
 * user notifications. pageWillBecomeVisible restores column settings and queues one background
 * load on a single OpThread, pageWillBecomeInvisible stores the settings, and cleanUp ends the
 * thread and removes the listener. A shared mouse listener tracks the last pressed table so the
 * popup Copy action acts on it. getComponent must run before the other lifecycle methods, which
 * use the fields it creates.
 */
package no.dravivio.client.appl.commissioning.pages;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import no.dravivio.client.gui.AxxGroupLabel;
import no.dravivio.client.gui.AxxPopupMenu;
import no.dravivio.client.gui.AxxViewport;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.action.CommandManager;
import no.dravivio.client.gui.forms.AxxFormTable;
import no.dravivio.client.gui.table.AxxTable;
import no.dravivio.client.gui.table.TableManager;
import no.dravivio.client.gui.text.MaskCharDocument;
import no.dravivio.client.gui.wfwizard.WorkflowPage;
import no.dravivio.client.gui.wfwizard.WorkflowTableModel;
import no.dravivio.client.gui.wfwizard.comps.WorkflowTextfield;
import no.dravivio.client.util.ConvUtil;
import no.dravivio.client.util.Filter;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.ICleanUp;
import no.dravivio.common.OpThread;
import no.dravivio.common.Operation;
import no.dravivio.common.resource.ResourceService;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationFilter;
import no.dravivio.mgt.notification.NotificationHandler;
import no.dravivio.mgt.notification.NotificationListener;
import no.dravivio.mgt.notification.filter.ListFilter;
import no.dravivio.mgt.notification.filter.OCFilter;
import no.dravivio.mgt.notification.filter.ODFilter;

public class MetroBasicSetupPage extends WorkflowPage implements ICleanUp
{
	/**
	 * Column names shown by the user table; the same filter is converted to a list for
	 * TableManager.readTableSettings.
	 */
	private static final Filter USER_COLUMNS = new Filter(0, new String[]
	{
		"Id", "UserName", "Role", "PasswordExpiryDate", "Created"
	});
	private static final Filter NOTIF_COLUMNS = new Filter(0, new String[]
	{
		"Id", "IpAddress", "NotificationReporting", "PortDestination"
	});

	/**
	 * Keys under which TableManager reads and stores each table's column settings.
	 */
	private static final String TABLE_ID = "AV-User";
	private static final String TABLE2_ID = "AV-Notification";
	/**
	 * LEN is the width argument for the three text fields, MAX_ROWS the row argument for both
	 * AxxFormTable instances.
	 */
	private static final int LEN = 25;
	private static final int MAX_ROWS = 16;
	/**
	 * Character set given to each MaskCharDocument with its mask inverted; only native name and
	 * location get such a document, owner does not.
	 */
	private static final String MASK = ":/&'?,%\"=#";

	private WorkflowTextfield nativeName;
	private WorkflowTextfield location;
	private WorkflowTextfield owner;
	private WorkflowTableModel model;
	private WorkflowTableModel model2;
	private AxxTable table;
	private AxxTable table2;
	/**
	 * Last AxxTable pressed, used by the copy action; stays null until a table has been pressed.
	 */
	private AxxTable selectedTable;
	/**
	 * Created on the first visible call and ended in cleanUp, so it is null if the page was never
	 * shown.
	 */
	private OpThread opThread;
	private NotificationListener nl;

	/**
	 * Attached to all three text fields and both tables; on press it clears the selection of every
	 * table except the one pressed, so only that table keeps a selection for Copy.
	 */
	private MouseListener listener = new MouseListener()
	{
		@Override
		public void mouseClicked(MouseEvent e)
		{
		}

		@Override
		public void mouseEntered(MouseEvent e)
		{
		}

		@Override
		public void mouseExited(MouseEvent e)
		{
		}

		@Override
		public void mousePressed(MouseEvent e)
		{
			Object o = e.getSource();
			if(table.equals(o))
			{
				table2.clearSelection();
			}
			else if(table2.equals(o))
			{
				table.clearSelection();
			}
			else
			{
				table.clearSelection();
				table2.clearSelection();
			}
			// Presses on text fields clear both selections but leave selectedTable pointing at the
			// last table.
			if(o instanceof AxxTable)
			{
				selectedTable = (AxxTable) o;
			}
		}

		@Override
		public void mouseReleased(MouseEvent e)
		{
		}
	};

	@Override
	public String getId()
	{
		return "BASIC_SETUP_METRO";
	}

	@Override
	public Icon getIcon()
	{
		return ResourceService.getInstance().getImage("64x64/NeConfig.gif");
	}

	@Override
	public Icon getSmallIcon()
	{
		return ResourceService.getInstance().getImage("16x16/NeConfig.gif");
	}

	@Override
	public String getName()
	{
		return "Basic Setup";
	}

	@Override
	public String getDescription()
	{
		return "This allows you to set the basic information that will help operators " + 
			   "identify this network element. Note that location is the primary " + 
			   "identifier for the network element in the management system. The user " + 
			   "data listed on this page is read only due to the availability of a " + 
			   "designated user management application.";
	}

	@Override
	public Component getComponent()
	{
		// The UI is built only while panel is null, so later calls return the same panel without
		// adding duplicate listeners.
		if(panel == null)
		{
			super.getComponent();

			JPanel center = new JPanel(new GridBagLayout());
			center.setOpaque(false);

			AxxGroupLabel infoLabel = new AxxGroupLabel("Network Element Information");

			JLabel nameLabel = new JLabel("Native Name");
			JLabel locLabel = new JLabel("Location");
			JLabel ownerLabel = new JLabel("Owner");

			// Bound to the workflow key NATIVE_NAME through mgr.
			nativeName = new WorkflowTextfield(mgr, String.class, "NATIVE_NAME", LEN);
			MaskCharDocument doc = new MaskCharDocument(MASK);
			doc.setMaskInverted(true);
			nativeName.setDocument(doc);
			// Pinning minimum to preferred size keeps GridBagLayout from collapsing the field when
			// space is short.
			nativeName.setMinimumSize(nativeName.getPreferredSize());
			nativeName.addMouseListener(listener);

			location = new WorkflowTextfield(mgr, String.class, "LOCATION", LEN);
			doc = new MaskCharDocument(MASK);
			doc.setMaskInverted(true);
			location.setDocument(doc);
			location.setMinimumSize(location.getPreferredSize());
			location.addMouseListener(listener);

			owner = new WorkflowTextfield(mgr, String.class, "OWNER", LEN);
			owner.setMinimumSize(owner.getPreferredSize());
			owner.addMouseListener(listener);

			// One popup holding the copy action is shared by both tables; which table it copies
			// from is decided by selectedTable.
			JPopupMenu popupMenu = new AxxPopupMenu(true);
			popupMenu.add(copy);
			
			AxxGroupLabel userLabel = new AxxGroupLabel("User Management");
			AxxFormTable formTable = new AxxFormTable(MAX_ROWS);
			formTable.setPanelVisible(false);
			table = formTable.getTable();
			table.installDefaultCells();
			table.setAlternateForeground(true);
			table.setAlternateBackground(true);
			// Loads rows from workflow key USERS, limited to USER_COLUMNS.
			model = new WorkflowTableModel(mgr, "USERS", USER_COLUMNS);
			formTable.setModel(model);
			table.addMouseListener(listener);
			table.setPopupMenu(popupMenu);

			AxxGroupLabel notificationLabel = new AxxGroupLabel("Notification Subscribers");
			AxxFormTable formTable2 = new AxxFormTable(MAX_ROWS);
			formTable2.setPanelVisible(false);
			table2 = formTable2.getTable();
			table2.installDefaultCells();
			table2.setAlternateForeground(true);
			table2.setAlternateBackground(true);
			model2 = new WorkflowTableModel(mgr, "NOTIF_SUBSC", NOTIF_COLUMNS);
			formTable2.setModel(model2);
			table2.addMouseListener(listener);
			table2.setPopupMenu(popupMenu);
			
			// Both tables are read-only, matching the page description.
			table.setEditable(false);
			table2.setEditable(false);

			JButton btn = new JButton("User Management...");
			btn.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// The NE value from the workflow data is embedded via toString into the
					// command string run by CommandManager.
					MOID ne = (MOID) get("NE");
					CommandManager.getInstance().execute("EqUserMgt.Run(views:single,singleId:'%env.EQUIPMENT.MOID%',ne:'" + ne.toString()
														 + "',onClose:dispose)", null);
				}
			});

			// Notification handling
			NotificationHandler nh = MgtUtil.getInstance().getNotificationHandler();
			
			// Refresh the user table only for notifications carrying an NE sequence number
			nl = new NotificationListener()
			{
				@Override
				public void handleNotification(Notification notification, Object handback)
				{
					// Notifications with sequence number -1 are ignored; others refetch the user
					// rows and set the view text to null when empty and to an empty string
					// otherwise, as the initial load does.
					if(notification.getNeSequenceNumber() != -1)
					{
						model.fetch();
						table.setViewText(table.getRowCount() == 0 ? null : "");
					}
				}

				@Override
				public void handleNotifications(List notifications, Object handback)
				{
					// Each notification in a batch goes through handleNotification, so n
					// qualifying notifications cause n fetches.
					Iterator it = notifications.iterator();
					while(it.hasNext())
					{
						handleNotification((Notification) it.next(), handback);
					}
				}
			};
			
			// Combines an OCFilter and an ODFilter for the security User class so only those
			// notifications reach nl.
			ListFilter lf = new ListFilter(new NotificationFilter[]
			{
				new OCFilter("no.dravivio.im.tech.security.User", true), new ODFilter("no.dravivio.im.tech.security.User", true)
			});
			nh.addNotificationListener(nl, lf, "no.dravivio.im.tech.security.User");

			Insets insets = new Insets(5, 0, 0, 0);

			// Column 0 holds right-aligned labels and column 1 the fields; group labels and tables
			// span both columns, and the two tables share extra height equally through weighty 1.
			center.add(infoLabel, new GridBagConstraints(0, 0, 2, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			center.add(nameLabel, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 0, 0, 5), 0, 0));
			center.add(locLabel, new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 0, 0, 5), 0, 0));
			center.add(ownerLabel, new GridBagConstraints(0, 3, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 0, 0, 5), 0, 0));
			center.add(nativeName, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
			center.add(location, new GridBagConstraints(1, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
			center.add(owner, new GridBagConstraints(1, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
			center.add(userLabel, new GridBagConstraints(0, 4, 2, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(25, 0, 0, 0), 0, 0));
			center.add(formTable, new GridBagConstraints(0, 5, 2, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, insets, 0, 0));
			center.add(btn, new GridBagConstraints(1, 6, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
			center.add(notificationLabel, new GridBagConstraints(0, 7, 2, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
			center.add(formTable2, new GridBagConstraints(0, 8, 2, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, insets, 0, 0));

			addCenter(center);

			// Tab order runs through the three fields and then the two tables.
			setTabOrder(new JComponent[]
			{
				nativeName, location, owner, table, table2
			});
		}
		return panel;
	}

	@Override
	public void pageWillBecomeVisible()
	{
		// Loading happens only while the page is not cached; setCached(true) is set right after
		// queuing, not after the fetch finishes.
		if(!isCached())
		{
			// Column settings are restored before the wait text is shown and rows arrive.
			TableManager.getInstance().readTableSettings(TABLE_ID, ConvUtil.toArrayList(USER_COLUMNS), table, true);
			TableManager.getInstance().readTableSettings(TABLE2_ID, ConvUtil.toArrayList(NOTIF_COLUMNS), table2, true);
			table.setViewText(AxxViewport.WAITTEXT);
			table2.setViewText(AxxViewport.WAITTEXT);
			// One worker thread is kept for the page's life and reused on later loads.
			if(opThread == null)
			{
				opThread = new OpThread(getClass().getName(),1);
				opThread.start();
			}

			// Runs on opThread: fetches the three fields and both models, then replaces the wait
			// text.
			opThread.addOp(new Operation()
			{
				@Override
				public Object execute()
				{
					nativeName.fetch();
					location.fetch();
					owner.fetch();

					model.fetch();
					model2.fetch();
					
					// View text becomes null for an empty table and an empty string otherwise.
					table.setViewText(table.getRowCount() == 0 ? null : "");
					table2.setViewText(table2.getRowCount() == 0 ? null : "");

					return null;
				}
			});
			setCached(true);
		}
	}

	@Override
	public void pageWillBecomeInvisible()
	{
		// Ends any cell edit on the user table before its settings are stored.
		table.editingStopped(null);

		TableManager.getInstance().storeTableSettings(TABLE_ID, table, true);
		TableManager.getInstance().storeTableSettings(TABLE2_ID, table2, true);
	}

	@Override
	public void cleanUp()
	{
		// opThread is null if the page was never shown, hence the check.
		if(opThread != null)
		{
			opThread.endThread();
		}
		mgr = null;
		NotificationHandler nh = MgtUtil.getInstance().getNotificationHandler();
		nh.removeNotificationListener(nl);
	}

	/**
	 * Popup action that calls copy() on whichever table was pressed last; it returns no result.
	 */
	AxxAction copy = new AxxAction("Copy", "Copy", "Copy selected row")
	{
		@Override
		public AxxResult execute(AxxParam p)
		{
			selectedTable.copy();
			return null;
		}
	};
	
}
