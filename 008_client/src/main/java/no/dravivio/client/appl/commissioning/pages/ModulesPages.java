/*
 * Builds a wizard page with one tab per slot id from the "SLOTS" value, filling each tab's form
 * only when the tab is first selected. pageWillBecomeVisible creates the Tab panels, registers
 * them in panels and queues TabRunnable to add them to the tabbed pane on the event thread. The
 * pane's change listener sets the shared context field to the selected tab's id and then builds
 * that tab, or restores its table settings if it was built before. Form widgets bind to workflow
 * keys through mgr, scoped by context. The expected-module box runs on the page's OpThread, which
 * cleanUp ends, and setCached(false) drops all tabs so that they are rebuilt on the next showing.
 */
package no.dravivio.client.appl.commissioning.pages;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.FocusManager;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import no.dravivio.bs.BSLookup;
import no.dravivio.client.gui.AxxEnumComboBoxModel;
import no.dravivio.client.gui.AxxGroupLabel;
import no.dravivio.client.gui.AxxMultilineLabel2;
import no.dravivio.client.gui.AxxScrollPane;
import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.border.AxxFormBorder;
import no.dravivio.client.gui.forms.TabbedPaneUI;
import no.dravivio.client.gui.table.AxxTable;
import no.dravivio.client.gui.table.TableManager;
import no.dravivio.client.gui.wfwizard.ActivityPage;
import no.dravivio.client.gui.wfwizard.WorkflowPage;
import no.dravivio.client.gui.wfwizard.WorkflowTableModel;
import no.dravivio.client.gui.wfwizard.comps.WorkflowCheckBox;
import no.dravivio.client.gui.wfwizard.comps.WorkflowComboBox;
import no.dravivio.client.gui.wfwizard.comps.WorkflowTextfield;
import no.dravivio.client.util.ConvUtil;
import no.dravivio.client.util.Filter;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.ICleanUp;
import no.dravivio.common.Logger;
import no.dravivio.common.OpThread;
import no.dravivio.common.resource.ResourceService;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.MOID;

/**
 * Represents the modules page of the Commissioning Wizard.
 */
public class ModulesPages extends WorkflowPage implements ICleanUp
{
	private static final Border BORDER = new EmptyBorder(10, 10, 10, 10);
	/**
	 * Column names the software table may show; readTableSettings keeps only those server-side
	 * constraints that also appear here.
	 */
	private static final Filter COLUMNS = new Filter(0, new String[] {
		"Id", "Name", "SwType",
		"Adminbank", "OperBank", "SwVersion",
		"Bank1productNumber", "Bank1ics",
		"Bank2productNumber", "Bank2ics"
	});
	/**
	 * One key for the column settings of every tab, so layout changes made in one slot's table
	 * carry over to the next one selected.
	 */
	private static final String TABLE_ID = "AV-SlotSoftware";

	private JTabbedPane pane;
	/**
	 * Maps each Tab to null until its content is built, then to the Tab itself; a non-null value
	 * marks a built tab.
	 */
	private HashMap panels = new HashMap();
	private OpThread opThread;
	/**
	 * Id of the most recently selected tab, written by the change listener and read by
	 * Tab.getTabType, so a tab's type check follows the selection, not the tab it runs in.
	 */
	private String context = null;

	public String getId()
	{
		return "MODULE_SETUP";
	}

	public javax.swing.Icon getIcon()
	{
		return ResourceService.getInstance().getImage("64x64/EDGE.gif");
	}

	public javax.swing.Icon getSmallIcon()
	{
		return ResourceService.getInstance().getImage("16x16/EDGE.gif");
	}

	public java.lang.String getName()
	{
		return "Expected Service Modules";
	}

	public java.lang.String getDescription()
	{
		return "This step allows you to set up the slots of the selected " +
			"network element to accept their designated plug-in modules. " +
			"Setting up expected modules is a pre-requisite for selecting " +
			"synchronization sources.";
	}

	/**
	 * Creates the page component holding one tab per slot.
	 *
	 * @return	the page component
	 */
	public Component getComponent()
	{
		// Builds the layout only while panel is still null; later calls return the same panel.
		if (panel == null)
		{
			super.getComponent();

			JPanel center = new JPanel(new GridBagLayout());

			center.setOpaque(false);

			AxxMultilineLabel2 info = new AxxMultilineLabel2(ResourceService.
				getInstance().getImage("32x32/Information.gif"), "Setting the " +
				"expected module is only allowed when the following criteria " +
				"are fulfilled: the slot is unstructured, no DCCs are in use, " +
				"all synchronization sources are deleted and no MSP or cross " +
				"connects exist for the slot.");

			pane = new JTabbedPane();

			pane.setBackground(ActivityPage.BACKGROUND);
			pane.setUI(new TabbedPaneUI(AxxFormBorder.BORDER_COLOR, ActivityPage.BACKGROUND));

			center.add(info, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
			center.add(pane, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
				new Insets(25, 0, 0, 0), 0, 0));

			addCenter(center);

			// The thread is started before any tab exists, and ExpectedModuleComboBox instances
			// (created only when a tab is first selected) receive it in their constructor.
			opThread = new OpThread(getClass().getName(), 4);

			opThread.start();

			pane.addChangeListener(new ChangeListener()
			{
				// Previously selected tab, kept so its column settings can be saved before the new
				// tab reads them.
				private Tab lastTab = null;

				public void stateChanged(ChangeEvent e)
				{
					Tab tab = (Tab) pane.getSelectedComponent();

					// Storing before reading is what moves column changes from the old tab to the
					// new one under the shared TABLE_ID.
					if (lastTab != null)
					{
						lastTab.storeTableSettings();
					}

					if (tab != null)
					{
						Object panel = panels.get(tab);

						// Must be set before getComponent, because getTabType reads this field
						// rather than the method's parameter.
						context = tab.getId();

						if (lastTab != null)
						{
							// Moves keyboard focus out of the old tab's table so it is not left in
							// a hidden component.
							FocusManager.getCurrentKeyboardFocusManager().upFocusCycle(lastTab.table);
						}

						// No entry yet means the tab's form was never built; the tab itself is
						// stored as the marker.
						if (panel == null)
						{
							Component comp = tab.getComponent(context);

							panels.put(tab, tab);

							tab.add(comp, BorderLayout.CENTER);
							tab.revalidate();
						}
						else
						{
							// A built tab reapplies the shared settings, which another tab may
							// have stored since; a new tab reads them inside getComponent instead.
							tab.readTableSettings();
						}
					}

					lastTab = tab;
				}
			});
		}

		return panel;
	}

	//
	// ActivityPage methods
	//

	public void pageWillBecomeVisible()
	{
		// False on the first showing and after setCached(false); otherwise the existing tabs are
		// kept.
		if (!isCached())
		{
			// Expects a String array; a null value throws at ids.length, and an empty array yields
			// no tabs.
			String[] ids = (String[])get("SLOTS");
			Tab[] tabs = new Tab[ids.length];

			for (int i = 0; i < tabs.length; i++)
			{
				tabs[i] = new Tab(ids[i]);

				panels.put(tabs[i], null);
			}

			// Adding the first tab to an empty JTabbedPane selects it and fires the change
			// listener, which builds that first tab's content.
			SwingUtilities.invokeLater(new TabRunnable(ids, tabs));

			setCached(true);
		}
	}

	/**
	 * Clearing both the pane and the map lets the next pageWillBecomeVisible build fresh tabs for
	 * a possibly different slot list.
	 */
	public void setCached(boolean cached)
	{
		super.setCached(cached);

		if (!cached && pane != null)
		{
			pane.removeAll();
			panels.clear();
		}
	}

	//
	// ICleanUp methods
	//

	public void cleanUp()
	{
		// Null when getComponent was never called, since the thread is only created there.
		if (opThread != null)
		{
			opThread.endThread();
		}
	}

	//
	// Private classes
	//

	private class TabRunnable implements Runnable
	{
		/**
		 * Parallel arrays in the same order: tab i is titled ids[i].
		 */
		String[] ids;
		Tab[] tabs;

		public TabRunnable(String[] ids, Tab[] tabs)
		{
			this.ids = ids;
			this.tabs = tabs;
		}

		public void run()
		{
			for (int i = 0; i < tabs.length; i++)
			{
				pane.addTab(ids[i], tabs[i]);
			}
		}
	}

	/**
	 * Panel for one slot; its form is added by the page's change listener the first time the tab
	 * is selected.
	 */
	private class Tab extends JPanel
	{
		private JPanel center;
		private String id;
		private WorkflowTableModel model;
		private AxxTable table;
		private JLabel state;
		private JLabel svcState;

		private static final String NATIVEAGGREGATE = "AggregateInterfaces";
		private static final String E1MODULE = "pdh";

		public Tab(String id)
		{
			super(new BorderLayout());

			this.id = id;

			setOpaque(false);
			setBorder(BORDER);
		}

		public String getId()
		{
			return id;
		}

		/**
		 * Returns the page-wide context, not this tab's id; the two match only while this tab is
		 * the one being built.
		 */
		private String getTabType()
		{
			return context;
		}

		/**
		 * Builds the form once and returns the same panel afterwards. Widget bindings use the
		 * context parameter, while the type checks below use getTabType.
		 */
		public Component getComponent(String context)
		{
			if (center == null)
			{
				center = new JPanel(new GridBagLayout());

				center.setOpaque(false);

				String tabType = getTabType();

				//
				// Module State
				//

				AxxGroupLabel stateLabel = new AxxGroupLabel("Module State");
				JLabel instLabel = new JLabel("Installed Module");
				JLabel expLabel = new JLabel("Expected Module");
				JLabel inst2Label = new JLabel("Install State");
				JLabel svcLabel = new JLabel("Service State");
				JLabel descLabel = new JLabel("Description");
				JLabel configLabel = new JLabel("Config Mode");
				JLabel alarmLabel = new JLabel("Alarm Reporting");
				JLabel installed = new JLabel();

				state = new JLabel();
				svcState = new JLabel();

				// Each workflow widget is bound to a key through mgr; setContext below scopes all
				// of them to this slot.
				WorkflowComboBox configMode = new WorkflowComboBox(mgr,
					"SLOT_CONFIG_MODE");

				WorkflowComboBox expected = new ExpectedModuleComboBox();

				WorkflowCheckBox reporting = new WorkflowCheckBox(mgr,
					AxxEnum.class, "SLOT_ALARM_REPORTING");

				WorkflowTextfield description = new WorkflowTextfield(mgr,
					String.class, "SLOT_DESCRIPTION");

				expected.setMaximumRowCount(25);
				expected.setContext(context);
				reporting.setContext(context);
				description.setContext(context);
				configMode.setContext(context);

				//
				// Module Hardware
				//

				AxxGroupLabel hwLabel = new AxxGroupLabel("Module Hardware");
				JLabel typeLabel = new JLabel("Type");
				JLabel nameLabel = new JLabel("Name");
				JLabel prodLabel = new JLabel("Product Number");
				JLabel icsLabel = new JLabel("R-State");
				JLabel serialLabel = new JLabel("Serial Number");
				JLabel orderLabel = new JLabel("Vendor Order Number");
				JLabel type = new JLabel();
				JLabel name = new JLabel();
				JLabel prod = new JLabel();
				JLabel ics = new JLabel();
				JLabel serial = new JLabel();
				JLabel order = new JLabel();

				//
				// Module Software
				//

				AxxGroupLabel swLabel = new AxxGroupLabel("Module Software");

				// Rows come from "SLOTSW_TABLE", limited to the columns in COLUMNS.
				model = new WorkflowTableModel(mgr, "SLOTSW_TABLE", COLUMNS);
				model.setContext(context);
				table = new AxxTable(model);
				table.installDefaultCells();
				table.setAlternateBackground(true);
				table.setAlternateForeground(true);
				table.setEditable(false);

				AxxScrollPane scrollPane = new AxxScrollPane(table);

				// A small preferred size leaves the table's height to its weighty of 1.0 in the
				// layout rather than to its row count.
				scrollPane.setPreferredSize(new Dimension(50, 50));
				scrollPane.setBorder(new AxxFormBorder());

				// insets1 separates a label from its value; it is replaced below with a left gap
				// of 25 to space the hardware columns away from the state columns.
				Insets insets1 = new Insets(5, 0, 0, 5);
				Insets insets2 = new Insets(5, 0, 0, 0);

				//
				// Total layout
				//

				center.add(stateLabel, new GridBagConstraints(0, 0, 2, 1,
					1.0, 0.0, GridBagConstraints.NORTHWEST,
					GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 25), 0, 0));
				center.add(instLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
					GridBagConstraints.EAST, GridBagConstraints.NONE, insets1, 0, 0));
				center.add(expLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
					GridBagConstraints.EAST, GridBagConstraints.NONE, insets1, 0, 0));
				center.add(inst2Label, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
					GridBagConstraints.EAST, GridBagConstraints.NONE, insets1, 0, 0));
				center.add(svcLabel, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0,
					GridBagConstraints.EAST, GridBagConstraints.NONE, insets1, 0, 0));
				center.add(alarmLabel, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0,
					GridBagConstraints.EAST, GridBagConstraints.NONE, insets1, 0, 0));
				center.add(descLabel, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0,
					GridBagConstraints.EAST, GridBagConstraints.NONE, insets1, 0, 0));
				center.add(configLabel, new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0,
					GridBagConstraints.EAST, GridBagConstraints.NONE, insets1, 0, 0));
				center.add(installed, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets2, 0, 0));
				center.add(expected, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets2, 0, 0));
				center.add(state, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets2, 0, 0));
				center.add(svcState, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets2, 0, 0));
				center.add(reporting, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets2, 0, 0));
				center.add(description, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets2, 0, 0));
				center.add(configMode, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets2, 0, 0));

				insets1 = new Insets(5, 25, 0, 5);

				center.add(hwLabel, new GridBagConstraints(2, 0, 2, 1,
					1.0, 0.0, GridBagConstraints.NORTHWEST,
					GridBagConstraints.HORIZONTAL, new Insets(0, 25, 0, 0), 0, 0));
				center.add(typeLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
					GridBagConstraints.EAST, GridBagConstraints.NONE, insets1, 0, 0));
				center.add(nameLabel, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0,
					GridBagConstraints.EAST, GridBagConstraints.NONE, insets1, 0, 0));
				center.add(prodLabel, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0,
					GridBagConstraints.EAST, GridBagConstraints.NONE, insets1, 0, 0));
				center.add(icsLabel, new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0,
					GridBagConstraints.EAST, GridBagConstraints.NONE, insets1, 0, 0));
				center.add(serialLabel, new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0,
					GridBagConstraints.EAST, GridBagConstraints.NONE, insets1, 0, 0));
				center.add(orderLabel, new GridBagConstraints(2, 6, 1, 1, 0.0, 0.0,
					GridBagConstraints.EAST, GridBagConstraints.NONE, insets1, 0, 0));
				center.add(type, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets2, 0, 0));
				center.add(name, new GridBagConstraints(3, 2, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets2, 0, 0));
				center.add(prod, new GridBagConstraints(3, 3, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets2, 0, 0));
				center.add(ics, new GridBagConstraints(3, 4, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets2, 0, 0));
				center.add(serial, new GridBagConstraints(3, 5, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets2, 0, 0));
				center.add(order, new GridBagConstraints(3, 6, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets2, 0, 0));

				// Rows 8 and 9 stay empty and take no height, so the software group sits directly
				// under row 7.
				center.add(swLabel, new GridBagConstraints(0, 10, 4, 1,
					1.0, 0.0, GridBagConstraints.NORTHWEST,
					GridBagConstraints.HORIZONTAL, new Insets(25, 0, 0, 0), 0, 0));
				center.add(scrollPane, new GridBagConstraints(0, 11, 4, 1, 1.0, 1.0,
					GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
					new Insets(5, 0, 0, 0), 0, 0));

				//
				// Setting up fields
				//

				if (!tabType.equals(NATIVEAGGREGATE) && !tabType.equals(E1MODULE))
				{
					// Only for tabs whose id is neither "AggregateInterfaces" nor "pdh"; the value
					// must be a non-null AxxEnum.
					AxxEnum en = (AxxEnum) get(context, "INSTALLED_STATE");

					state.setText(en.getLabel());
				}
				else
				{
					// An aggregate tab reuses the expected row as "Aggregate Mode"; a pdh tab
					// hides that row. Both hide the install state and relabel the installed row.
					if (tabType.equals(NATIVEAGGREGATE))
					{
						expLabel.setText("Aggregate Mode");
					}
					else
					{
						expected.setVisible(false);
						expLabel.setVisible(false);
					}

					state.setVisible(false);
					inst2Label.setVisible(false);
					instLabel.setText("Native Module");
				}

				// The pdh tab's expected box is hidden, so its value is not fetched.
				if (!tabType.equals(E1MODULE))
				{
					expected.fetch();
				}

				// These values are used without null checks, and the SLOTHW strings go through
				// toString; only the order number below has a fallback text.
				AxxEnum en = (AxxEnum) get(context, "INSTALLED_MODULE");

				installed.setText(en.getLabel());

				en = (AxxEnum) get(context, "SERVICE_STATE");
				svcState.setText(en.getLabel());
				reporting.fetch();
				description.fetch();
				en = (AxxEnum) get(context, "SLOTHWMOD");
				type.setText(en.getLabel());
				name.setText(get(context, "SLOTHWNAME").toString());
				prod.setText(get(context, "SLOTHWPRODNUM").toString());
				ics.setText(get(context, "SLOTHWICS").toString());
				serial.setText(get(context, "SLOTHWSERIALNUM").toString());

				String ordernum = (String) get(context, "SLOTHWORDERNUM");

				if (ordernum == null)
				{
					ordernum = "no information";
				}

				order.setText(ordernum);
				// Settings are applied after the model is fetched, on this tab's first selection.
				model.fetch();
				readTableSettings();
				configMode.fetch();

				// The config-mode row appears only when the box holds entries after its fetch.
				boolean visible = !configMode.isEmpty();

				configMode.setVisible(visible);
				configLabel.setVisible(visible);

				//
				// Register listeners
				//

				expected.addActionListener(new ActionListener()
				{
					// Greys the alarm label when the chosen value is 1 or 999, and ticks reporting
					// for any index above 0. Example: choosing index 0 unticks it, then
					// handleAction sends the new state on.
					public void actionPerformed(ActionEvent e)
					{
						AxxEnum en = ((AxxEnumComboBoxModel)expected.getModel()).getEnum();
						int val = en.value();
						boolean enabled = val != 1 && val != 999;

						alarmLabel.setEnabled(enabled);
						reporting.setSelected(expected.getSelectedIndex() > 0);
						reporting.handleAction();
					}
				});

				//
				// Set tab order
				//

				setTabOrder(new JComponent[] {expected, reporting, description, table});
			}

			return center;
		}

		private void readTableSettings()
		{
			try
			{
				// Looks up the inventory MBean for the current resource, intersects its column
				// constraints with COLUMNS and applies the saved layout under TABLE_ID to those
				// columns. Any failure is logged, and the table keeps its current setup.
				MOID moid = (MOID)getApplicationContext().get(MOID.class);
				MOID m = BSLookup.getMBeanByAlias("SLOTSWINVENTORY",
					moid.getResourceId());
				Filter f = new Filter(0,
					MgtUtil.getInstance().getConstraints(m));

				f.retainAll(COLUMNS);
				TableManager.getInstance().readTableSettings(TABLE_ID,
					ConvUtil.toArrayList(f), table, true);
				table.setConstraints(f);
			}
			catch (Throwable t)
			{
				Logger.getLogger().error("Unable to get table constraints", t);
			}
		}

		/**
		 * Saves this table's layout under the shared TABLE_ID; the change listener calls it when
		 * this tab loses the selection.
		 */
		private void storeTableSettings()
		{
			TableManager.getInstance().storeTableSettings(TABLE_ID, table,
				true);
		}
	}

	private class ExpectedModuleComboBox extends WorkflowComboBox
	{
		public ExpectedModuleComboBox()
		{
			// Reads the page's opThread, so construction has to follow getComponent, which creates
			// and starts it.
			super(ModulesPages.this.mgr, "EXPECTED_MODULE", ModulesPages.this.opThread);
		}

		/**
		 * Shows a wait cursor while the action is handled.
		 */
		protected void handleAction()
		{
			// Sets a wait cursor on the enclosing desktop window during the action and resets it
			// afterwards; with no window it just runs the action.
			DesktopWindow app = DesktopWindow.getDesktopWindow(this);

			if (app != null)
			{
				app.setCursor(Cursor.WAIT_CURSOR);
			}

			super.handleAction();

			if (app != null)
			{
				app.setCursor(null);
			}
		}
	}
}
