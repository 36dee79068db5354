/*
 * Shows broadcast cross-connections as a split view: the inherited main table on one side and, on
 * the other, a leg table showing the legs of the selected main row. initPlugin builds both tables,
 * their ClosePane wrappers and the SplitPane, so it must run before setApplicationContext,
 * getComponent or any selection handling. A shared focus listener records the last focused table
 * in activeTable, and delete, copy, paste and the free-list double-click act on the main table or
 * the leg table according to that field. handleSelection swaps the leg model, stores and rereads
 * leg column settings under LEGCONFIG, and refreshes the BroadcastModel preview.
 */
package no.dravivio.client.appl.xc;

import java.awt.Component;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableModel;

import no.dravivio.client.appl.xc.bc.LegTableModel;
import no.dravivio.client.appl.xc.bc.XcBroadcastTableModel;
import no.dravivio.client.appl.xc.cmd.FreeListDoubleClickedAction;
import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.client.gui.AxxPopupMenu;
import no.dravivio.client.gui.AxxScrollPane;
import no.dravivio.client.gui.ClosePane;
import no.dravivio.client.gui.SplitPane;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.newxc.AbstractXcPanel;
import no.dravivio.client.gui.newxc.XcSearchPanel;
import no.dravivio.client.gui.newxc.cmd.AddLegAction;
import no.dravivio.client.gui.newxc.cmd.SetAAction;
import no.dravivio.client.gui.newxc.cmd.SetBAction;
import no.dravivio.client.gui.newxc.cmd.UnprotectAction;
import no.dravivio.client.gui.newxc.preview.AbstractPreviewModel;
import no.dravivio.client.gui.newxc.preview.BroadcastModel;
import no.dravivio.client.gui.table.AxxTable;
import no.dravivio.client.gui.table.AxxTableColumnModel;
import no.dravivio.client.gui.table.AxxTableModel;
import no.dravivio.client.gui.table.TableManager;
import no.dravivio.client.gui.template.cmd.AddAction;
import no.dravivio.client.util.ConvUtil;
import no.dravivio.client.util.Filter;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.Env;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.fabric.IEntityDomainManager;
import no.dravivio.mgt.MBeanAttributeInfo;

/**
 * The component for reading, editing and preview cross-connections of
 * type broadcast.
 */
public class XcBroadcastPanel extends AbstractXcPanel {

	/**
	 * Column id that setColumn treats as a request to add leg rows rather than to set a column
	 * value.
	 */
	public static final String LEG = "Leg";

	private static final long serialVersionUID = -8245340976925578349L;

	/**
	 * Default panel id, passed to super by the no-argument constructor and also used as the name
	 * of the main ClosePane.
	 */
	private static final String ID = "Broadcast";

	/**
	 * Key under which getConfig saves the split divider location and setConfig reads it back, with
	 * 300 as the default.
	 */
	private static final String DIVIDER = "LegDivider";

	/**
	 * Key for the leg table's stored column settings; it is built from the runtime class name, so
	 * XcBroadcastProtectedPanel keeps its leg settings apart from this class.
	 */
	private final String LEGCONFIG = this.getClass().getName()+".Legs";

	private SplitPane splitPane;

	private AxxTable legTable;

	/**
	 * Leg column filter built in query from the port constraints; it stays null until query has
	 * run.
	 */
	private Filter legFilter;

	// cached reference to either 'table' or 'legTable'
	private AxxTable activeTable;

	/**
	 * Pane whose focus flag is on while the main table is active; its close button is hidden in
	 * initPlugin.
	 */
	private ClosePane mainPanel;

	/**
	 * Pane around the leg table, with focus flag on while the leg table is active.
	 */
	private ClosePane legPanel;

	/**
	 * Shared by both tables: the table gaining focus becomes activeTable, both panes' highlights
	 * are set to match, and the preview is redrawn from the main table's selected row, or cleared
	 * when none is selected, even when the leg table took focus.
	 */
	private FocusListener focusListener = new FocusAdapter() {
		public void focusGained(FocusEvent e) {
			activeTable = (AxxTable)e.getComponent();
			int index = table.getSelectedRow();
			mainPanel.setFocus(activeTable == table);
			legPanel.setFocus(activeTable == legTable);
			showPreview(index != -1
					? ((AxxTableModel)table.getModel()).getRow(index) : null);
		}
	};

	/**
	 * Title key here is the same string as XcClientConstants.STR_BROADCAST_XR_DESCR.
	 */
	public XcBroadcastPanel() {
		this(ID, "$XcClient.BROADCAST_XR_DESCR");
	}

	/**
	 * showPreview casts previewModel to BroadcastModel, so it has to stay of that type.
	 */
	public XcBroadcastPanel(final String id, final String title) {
		super(id, title);
		previewModel = new BroadcastModel();
	}

	public void initPlugin() {
		super.initPlugin();
		legTable = new AxxTable();
		legTable.installDefaultCells();
		legTable.setAlternateForeground(true);
		mainPanel = new ClosePane(ID, this);
		mainPanel.setFocusableComponent(table);
		legPanel = new ClosePane("Legs", new AxxScrollPane(legTable));
		legPanel.setFocusableComponent(legTable);
		mainPanel.getCloseButton().setVisible(false);
		legPanel.getCloseButton().setVisible(false);
		splitPane = new SplitPane(SplitPane.HORIZONTAL_SPLIT, mainPanel, legPanel);
		splitPane.setAttachOpposite(true);
		// Gives the leg table a model before any main row is selected; handleSelection replaces it
		// later.
		legTable.setModel(XcBroadcastTableModel.NO_LEGS);
		TableManager.getInstance().readTableSettings(LEGCONFIG, null, legTable, true);
		// install focus listener
		table.installDefaultFocusListener();
		table.addFocusListener(focusListener);
		legTable.installDefaultFocusListener();
		legTable.addFocusListener(focusListener);
		// Main table counts as active until a focus event says otherwise.
		activeTable = table;
		mainPanel.setFocus(true);

		// update the actions when the leg selection changes
		legTable.getSelectionModel().addListSelectionListener(new ListSelectionListener () {
			public void valueChanged(ListSelectionEvent e) {
				// Deferred with invokeLater so handleSelection runs after this listener returns;
				// handleSelection then reads the main table's selection, not the leg selection.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						handleSelection();
					}
				});
			}});
	}

    /**
     * Builds the leg table's popup from the main table's popup, item by item: each AddAction item
     * becomes AddLegAction, other menu items keep their action, separators are kept, and any other
     * component is dropped. It uses appContext and legTable, so it follows the super call and
     * needs initPlugin to have run.
     */
    public void setApplicationContext(final ApplicationContext context) {
    	super.setApplicationContext(context);
    	JPopupMenu popup = table.getPopupMenu();
    	AxxPopupMenu copy = new AxxPopupMenu(true);
    	int num = popup.getComponentCount();
    	for (int i = 0; i < num; i++) {
    		Component item = popup.getComponent(i);
    		if (item instanceof JMenuItem) {
    			Action action = ((JMenuItem)item).getAction();
    			if (action instanceof AddAction) {
    				copy.add(appContext.getAction(AddLegAction.class));
    			} else {
    				copy.add(action);
    			}
    		} else if (item instanceof JSeparator) {
    			copy.addSeparator();
    		}
    	}
    	legTable.setPopupMenu(copy);
    }

	/**
	 * Returns the split pane so callers place both tables, not just the main one.
	 */
	public Component getComponent() {
		return splitPane;
	}

    /**
     * Protected subclass returns its own list, adding SetP and Unprotect.
     */
    public AxxAction[] getActions() {
		return new AxxAction[]{
				appContext.getAction(SetAAction.class),
				appContext.getAction(SetBAction.class),
				appContext.getAction(AddLegAction.class),
			};
    }

	/**
	 * Type code passed to every XcBroadcastTableModel in createModels; XcBroadcastProtectedPanel
	 * returns 12.
	 */
	public int getType() {
		return 2;
	}

	/**
	 * Returns the action that should be executed when double-clicking on the
	 * free list.
	 *
	 * @return a {@link no.dravivio.client.appl.xc.cmd.FreeListDoubleClickedAction}
	 */
	public AxxAction getDefaultAction() {
		return appContext.getAction(FreeListDoubleClickedAction.class);
	}

	/**
	 * For each id registers an empty AxxTableModel as free-list model and an XcBroadcastTableModel
	 * as table model; calling getType() here lets a subclass's type code reach its models.
	 */
	protected void createModels(final IEntityDomainManager fabric, final String[] ids) {
		// create free-list models
		for (int i = 0; i < ids.length; i++) {
			freeModels.put(ids[i], new AxxTableModel());
		}
		// create normal table models
		for (int i = 0; i < ids.length; i++) {
			tableModels.put(ids[i],new XcBroadcastTableModel(this, getType(), fabric));
		}
	}

	/**
	 * Saves the current leg column settings first, since the leg model may be swapped below. With
	 * a row selected, Unprotect is enabled only when the row has a Protection value, the leg model
	 * is replaced and settings reread with legFilter, and the preview is drawn. With no row, the
	 * leg table gets getLegs(null). AddLeg is enabled only when a row is selected.
	 */
	protected void handleSelection() {

    	super.handleSelection();

    	appContext.getAction(AddAction.class).setEnabled(true);
    	int index = table.getSelectedRow();
    	XcBroadcastTableModel model = (XcBroadcastTableModel)table.getModel();
    	// store settings for previous leg model
    	TableManager.getInstance().storeTableSettings(LEGCONFIG, legTable, true);
   		if (index != -1) {
   			Map row = model.getRow(index);
   			Object protection = row.get("Protection");
   			if (protection == null) {
   				appContext.getAction(UnprotectAction.class).setEnabled(false);
   			} else {
   				appContext.getAction(UnprotectAction.class).setEnabled(true);
   			}
   			// set leg table model of the selected row
			LegTableModel legs = (LegTableModel)model.getLegs(row);
			TableModel current = legTable.getModel();
   			// Identity check keeps the model and column layout when the same row's legs are
   			// already shown, as after a leg selection event.
   			if (legs != current) {
	   			legTable.setModel(legs);
	   			// New leg model takes the constraints that query set on the leg table.
	   			legs.setConstraints(legTable.getConstraints());
	   			TableManager.getInstance().
	   				readTableSettings(LEGCONFIG, ConvUtil.toArrayList(legFilter), legTable, true);
   			}
   			showPreview(row);
   		} else {
   			legTable.setModel(model.getLegs(null));
   		}
   		appContext.setActionEnabled(
   				new String[]{"AddLeg"},
   				index != -1);
   		showInfo();
   	}

	/**
	 * Drops the Legs column from the main table's filter, because legs appear in their own table.
	 */
	protected Filter getTableFilter() {
    	Filter filter = super.getTableFilter();
    	filter.remove("Legs");
    	return filter;
    }

	/**
	 * Beyond inherited settings, saves the divider location in env and the leg column settings
	 * through TableManager under LEGCONFIG.
	 */
	public Env getConfig() {
		final Env env = super.getConfig();
		env.set(DIVIDER, new Integer(splitPane.getDividerLocation()));
		TableManager.getInstance().storeTableSettings(LEGCONFIG, legTable, true);
		return env;
	}

	public void setConfig(final Env config) {
		super.setConfig(config);
		splitPane.setDividerLocation(config.getInt(DIVIDER, 300));
	}

	/**
	 * Before the inherited query, rebuilds the leg table's constraints and filter: stores current
	 * leg settings, gets attribute info for the search panel's port, reconciles access when
	 * MgtUtil.isLCT() is true, and asks MgtUtil for constraints on the selected NE. legFilter is
	 * made from them without Id and Operation, then settings are reread with it and it is set on
	 * the leg column model.
	 */
	protected void query() {
		TableManager.getInstance().storeTableSettings(LEGCONFIG, legTable, true);
		// retrieve mo-strings and constraints
		XcSearchPanel panel = (XcSearchPanel)appContext.get(XcSearchPanel.class);
		MBeanAttributeInfo[] ainfo = panel.getPort().getSelectInfo(-777);
		if (MgtUtil.isLCT()) {
			reconcileAttributeAccess(ainfo);
		}
		Map constraints =
			MgtUtil.getInstance().getConstraints(panel.getNe().getResourceId(),
					ainfo);
		legTable.setConstraints(constraints);
		legFilter = new Filter(0, constraints);
		legFilter.remove("Id");
		legFilter.remove("Operation");
		TableManager.getInstance().
			readTableSettings(LEGCONFIG, ConvUtil.toArrayList(legFilter), legTable, true);
		((AxxTableColumnModel)legTable.getColumnModel()).setFilter(legFilter);
		super.query();
	}

	/**
	 * Moves focus to the leg table after the inherited add; focusListener makes it activeTable
	 * once focus arrives.
	 */
	public void add() {
		super.add();
		legTable.requestFocus();
	}

	/**
	 * Routes by last focused table: super deletes main rows, otherwise selected legs are only
	 * marked deleted.
	 */
	public void delete() {
		if (activeTable == table) {
			super.delete();	// delete row
		} else {
			legTable.markSelectedRowsAsDeleted();	// delete leg
		}
	}

	/**
	 * Applies the toggle to both tables regardless of focus.
	 */
	public void toggleCellSelection() {
		super.toggleCellSelection();
		legTable.toggleCellSelection();
	}

	/**
	 * Copy and paste below both act on the last focused table.
	 */
	public void copy() {
		if (activeTable == table) {
			super.copy();
		} else {
			legTable.copy();
		}
	}

	public void paste() {
		if (activeTable == table) {
			super.paste();
		} else {
			legTable.paste();
		}
	}

	/**
	 * If the leg table is active but already holds getMaxLegs() rows, focus falls back to the main
	 * table and super handles the click; with max 4 and 4 legs, that happens. Otherwise, with the
	 * leg table active and a main row selected, the free entry goes into column B of the first
	 * selected leg where B is editable and setColumn succeeds; if none takes it, a temporary leg
	 * is appended, given B and made the only selection.
	 */
	public void freeListDoubleClicked() {
		if (activeTable == legTable &&
			((LegTableModel)legTable.getModel()).getRowCount() ==
			((LegTableModel)legTable.getModel()).getMaxLegs()) {
			table.requestFocus();
			activeTable = table;
		}
		if (activeTable != table && table.getSelectedRow() != -1) {
			legTable.requestFocus();
			LegTableModel model =
				(LegTableModel)legTable.getModel();
			int[] rows = legTable.getSelectedRows();
			Map free = freeList.getSelectedRow();
			boolean set = false;
			for (int i = 0; i < rows.length && !set; i++) {
				Map row = model.getRow(rows[i]);
				if (isColumnEditable(model, rows[i], "B", true)) {
					set = setColumn(model, "B", row, free);
				}
			}
			if (set) {
				legTable.repaint();
			} else {
				model.addTemporaryRow();
				Map r = model.getRow(model.getRowCount() - 1);
				setColumn(model, "B", r, free);
				legTable.clearSelection();
				legTable.setSelectedRows(new int[]{model.indexOf(r)});
			}
		} else {
			super.freeListDoubleClicked();
			legTable.requestFocus();
		}
	}

    /**
     * Fills the BroadcastModel from a main-table row and sets it on freeList, or clears freeList
     * when row is null. getB1BnC is read by index: 0 is B1, 1 is Bn, 2 is C, 3 is PC. Protection
     * is 2 when index 3 is set, else 1 when BcType's value is 1, else 0. BN is set only when
     * legs[1] is a different object from legs[0], and the type is 1 when C exists.
     */
    protected void showPreview(final Map row) {
    	BroadcastModel model = (BroadcastModel)previewModel;
    	// Feature flag is pushed to the model even when row is null.
    	boolean multi = MgtUtil.getInstance().isFeatureEnabled("bc_xc_multi");
    	model.setMultiContProtLegs(multi);
    	if (row != null) {
	    	Object a = null;
	    	AxxEnum bctype = (AxxEnum)row.get("BcType");
	    	Object protection = row.get("Protection");
	    	XcBroadcastTableModel tblModel = (XcBroadcastTableModel)table.getModel();
	    	String[] legs = tblModel.getB1BnC(row);
	    	model.setLayerRate(scrollBar.getSelectedName());
	    	model.setA((a = row.get("A")) != null ? a.toString() : null);
	    	model.setP(protection != null ? protection.toString() : null);
	    	if (legs[3] != null) {
	    		model.setProtection(2);
	    	} else if (bctype.value() == 1) {
	    		model.setProtection(1);
	    	} else {
	    		model.setProtection(0);
	    	}
	    	model.setB1(legs[0]);
	    	model.setBN(legs[0] != legs[1] ? legs[1] : null);
	    	model.setType(legs[2] != null ? 1 : 0);
	    	model.setC(legs[2]);
	    	model.setPC(legs[3]);
	    	freeList.setModel(model);
	    } else {
	    	freeList.setModel((AbstractPreviewModel)null);
	    }
    }

	/**
	 * For LEG, makes the leg table active and adds one temporary leg per selected free entry,
	 * setting B from it; null rows from addTemporaryRow are skipped. Selection starts at the first
	 * added row: pos 2, three entries, max 4 gives last = min(5, 4) - 1 = 3, so rows 2 to 3. With
	 * no free entries one leg is added with its group column taken from groups. B goes to the leg
	 * table, other ids to super.
	 */
	public void setColumn(final String columnId, final Object[] data) {
		if (columnId.equals(LEG)) {
			// add legs to table
			activeTable = legTable;
			mainPanel.setFocus(activeTable == table);
			legPanel.setFocus(activeTable == legTable);
			Object[] free = freeList.getSelectedRows();
			LegTableModel model =
				(LegTableModel)legTable.getModel();
			// Ends any cell edit in progress before rows are added.
			legTable.editingStopped(null);
			if (free.length > 0) {
				int pos = -1;
				for (int i = 0; i < free.length; i++) {
					Map row = model.addTemporaryRow();
					if (row != null) {	// row might be null
						setColumn(model, "B", row, (Map)free[i]);
						if (pos == -1) {
							pos = model.indexOf(row);
						}
					}
				}
				if (pos != -1) {
					int last = Math.min(pos + free.length, model.getMaxLegs()) - 1;
					legTable.setRowSelectionInterval(pos, last);
					legTable.setVisibleRow(last);
				}
			} else {
				Map row = model.addTemporaryRow();
				if (row != null) {	// row might be null
					int pos = model.indexOf(row);
					row.put(groups.getName(), ((AxxEnum)groups.getValue()).getValue());
					legTable.setRowSelectionInterval(pos, pos);
					legTable.setVisibleRow(pos);
				}
			}
			showInfo();
		} else if (columnId.equals("B")) {
			super.setColumn(legTable, columnId, data);
		} else {
			super.setColumn(columnId, data);
		}
	}

	/**
	 * Ends any leg cell edit on the event thread and waits, so the edited value is in the model
	 * before super.commit; exceptions from invokeAndWait are swallowed and commit goes on.
	 * invokeAndWait cannot be called from the event dispatch thread itself.
	 */
	public void commit() {
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					legTable.editingStopped(null);
				}});
		} catch (Exception e) {
			// ignore!
		}
		super.commit();
	}

	/**
	 * When the row's BcType value is 2, writes a clone with value 1 back to BcType; a null BcType
	 * or any other value leaves the row unchanged.
	 */
	protected void setProtectionAffectedColumns(final int rowIndex, final Map row, final AxxTableModel model) {
		AxxEnum bc = (AxxEnum)row.get("BcType");
		if (bc != null && bc.value() == 2) {
			AxxEnum dynamic = (AxxEnum)bc.clone();
			dynamic.setValue(1);
			model.setValueAt(dynamic, "BcType", rowIndex);
		}
	}
}
