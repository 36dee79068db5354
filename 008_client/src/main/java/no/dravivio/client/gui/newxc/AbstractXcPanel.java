package no.dravivio.client.gui.newxc;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import no.dravivio.bs.util.BSUtil;
import no.dravivio.client.appl.xc.XcClientConstants;
import no.dravivio.client.gui.AxxScrollPane;
import no.dravivio.client.gui.AxxTabScrollBar;
import no.dravivio.client.gui.AxxViewport;
import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.newxc.cmd.SNCPAction;
import no.dravivio.client.gui.newxc.cmd.SetBAction;
import no.dravivio.client.gui.newxc.cmd.SetPAction;
import no.dravivio.client.gui.newxc.cmd.SwapAction;
import no.dravivio.client.gui.newxc.cmd.UnprotectAction;
import no.dravivio.client.gui.newxc.preview.AbstractPreviewModel;
import no.dravivio.client.gui.newxc.preview.PointToPointModel;
import no.dravivio.client.gui.table.AxxTable;
import no.dravivio.client.gui.table.AxxTableColumnModel;
import no.dravivio.client.gui.table.AxxTableModel;
import no.dravivio.client.gui.table.PropertyConstraint;
import no.dravivio.client.gui.table.TableManager;
import no.dravivio.client.gui.table.model.AxxMultiPersistenceTableModel;
import no.dravivio.client.gui.template.ContentTable;
import no.dravivio.client.gui.template.cmd.AddAction;
import no.dravivio.client.gui.treetable.TreeTableModelAdapter;
import no.dravivio.client.util.ConvUtil;
import no.dravivio.client.util.Filter;
import no.dravivio.client.util.GUIMOID;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.Env;
import no.dravivio.common.Logger;
import no.dravivio.common.OpThread;
import no.dravivio.common.Operation;
import no.dravivio.common.OrderedMap;
import no.dravivio.common.lang.TranslationManager;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxEnumConstraint;
import no.dravivio.im.IMLookup;
import no.dravivio.im.common.SPCBKLM;
import no.dravivio.im.common.SPContainerId;
import no.dravivio.im.common.StructureContextedTp;
import no.dravivio.im.common.fabric.IEntityDomainManager;
import no.dravivio.im.common.xc.PortInfo;
import no.dravivio.im.common.xc.TpWhere;
import no.dravivio.im.common.xc.XCFabricMBean;
import no.dravivio.im.common.xc.XcWhere;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanAttributeInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.MoAttributeList;

/**
 * A ContentPlugin which handles a group of cross connects. Such tabbed contentpanels should extend this
 * class. A tabbed contentpanel is for instance XcPPPanel
 */

public abstract class AbstractXcPanel extends ContentTable implements IXcPanel, XcClientConstants {
	private static final long serialVersionUID = -1309964728063514465L;

	/**
	 * Protection column name
	 */
	private static final String PROTECTION = "Protection";

	/**
	 * Must equal the tableId of the panel class it names, because handleSelection compares the two
	 * strings.
	 */
	private static final String XC_PP_PANEL = "no-dravivio-client-appl-xc-XcPPPanel";

	private static final String XC_ETHERNET_OVER_SDH = "no-dravivio-client-appl-xc-WANPanel";

	/**
	 * Error message
	 */
	private static final String ERROR_MESSAGE = "$XcClient.LOAD_XR_FAILED";

	/**
	 * Batch size
	 */
	private static final int BATCH_FETCH = 10;

	/**
	 * Config key
	 */
	private static final String DIVIDER = "Divider";

	/**
	 * Config key
	 */
	private static final String PDIVIDER = "Preview.Divider";

	/**
	 * Feature name
	 */
	private static final String XC_TP_FILTER = "xc_tp_filter";


	/**
	 * Scroll bar
	 */
	protected AxxTabScrollBar scrollBar;

	/**
	 * Cross connect groups
	 */
	protected Attribute groups;

	/**
	 * Models
	 */
	protected HashMap tableModels;

	/**
	 * Models
	 */
	protected HashMap freeModels;

	/**
	 * The free list
	 */
	protected XcFreeList freeList;

    /**
     * PortInfo of the root combo entries, keyed by their GUIMOID. It is rebuilt on every combo
     * query.
     */
    private Map<MOID, PortInfo> freeListPorts = new HashMap<MOID, PortInfo>();

	/*
	 * The search panel
	 */
	private XcSearchPanel searchPanel;

	/**
	 * Id
	 */
	protected String tableId;

	/**
	 * Id
	 */
	protected String freeTableId;

	/**
	 * Selected ne
	 */
	private MOID ne;

	/**
	 * Xc
	 */
	private IEntityDomainManager fabric;

	/**
	 * Port info
	 */
	private PortInfo portInfo;

	/**
	 * Table filter
	 */
	protected Filter filter;

	/**
	 * free list filter
	 */
	protected Filter freeFilter;

	/**
	 * Set while a background load runs. open() refuses to start while it is set, and
	 * processIterator stops fetching batches as soon as stop() clears it.
	 */
	private volatile boolean queryInProgress;

	protected AbstractPreviewModel previewModel = new PointToPointModel();

	private int previewPos;

	/**
	 * Free-list filter expression per tab name.
	 */
	private HashMap filters = new HashMap();

	private GroupPrettifier groupMapper = new GroupPrettifier();

	/**
	 * When true, the combo filter is used even without the xc_tp_filter feature.
	 */
	private boolean requireFilterCombo = false;

	private String prevTab;

	private String previousPrevTab;

	/**
	 * Constructor
	 *
	 * @param name tab name
	 * @param description tab description
	 */
	public AbstractXcPanel(String name, String description) {
		this(name, description, new AxxTable());
	}


	/**
	 * Constructor
	 *
	 * @param name tab name
	 * @param description tab description
	 * @param table the table
	 */
	public AbstractXcPanel(String name, String description, AxxTable table) {
		super(name, description, table);

		// The tab's id is the class name with dots replaced by dashes, e.g.
		// "no.dravivio.client.appl.xc.XcPPPanel" becomes "no-dravivio-client-appl-xc-XcPPPanel".
		// It keys the stored table settings and is compared against XC_PP_PANEL and
		// XC_ETHERNET_OVER_SDH when enabling swap.
		this.tableId = getClass().getName().replace('.', '-');
		this.freeTableId = XcFreeList.class.getName();

		table.setModel(new AxxTableModel());
	}

	/**
	 * Sets up the tab scroll bar, editors and renderers
	 */
	public void initPlugin() {
		super.initPlugin();
		table.installDefaultCells();

		scrollBar = new AxxTabScrollBar();

		AxxScrollPane scrollPane = (AxxScrollPane) table.getParent().getParent();
		scrollPane.setHorizontalScrollBar(scrollBar);

		scrollBar.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				query();
			}

		});

		table.addEditor("Description", new DescriptionEditor());
		table.addRenderer("SncpStatus", new SNCPStatusRenderer());
	}

	/**
	 * return class type object used for query of combobox filters
     * @return the type to query by
	 */
	protected int getComboType() {
		// Object type used for the combo-filter query; subclasses may override this default.
		return 30000;
	}

	/**
	 * Query for combo filters
	 */
	private void queryComboFilters() {
		appContext.getDesktopWindow().setStatusText("$XcClient.LOAD_FILTER", 1);
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				freeList.setFilterMode("combobox");
			}

		});

		DefaultComboBoxModel cmodel = new DefaultComboBoxModel();

		this.freeListPorts.clear();

		queryInProgress = true;

		freeList.setFilterComboboxModel(cmodel);

		Object selectedPort = null;
		cmodel.addElement("$XcClient.PREVIEW_FILTER_TXT");

		final TpWhere where = new TpWhere(portInfo.getLayer());
		where.add("Type", new Integer(getType()));

		try {
			// The column model and the search panel are read on the event thread, because this
			// method runs on the OpThread. If that read fails, the where-clause is sent without
			// InternalTp and Port.
			SwingUtilities.invokeAndWait(new Runnable() {
				@Override
				public void run() {
			        final boolean internalTpVisible = ((AxxTableColumnModel)table.getColumnModel()).isVisible("InternalTp");

			        where.add("InternalTp", new Boolean(internalTpVisible));
			        where.add("Port", getSearchPanel().getPort().getPortId());
				}
			});
		} catch (Exception e) {
		}

		AxxIterator iter = ((XCFabricMBean) fabric).query(getComboType(), null, where);

		while (iter.hasNext()) {
			Object[] data = iter.next_n(iter.getPreferredBatchSize());

			for (int i = 0; i < data.length; i++) {
				MoAttributeList obj = (MoAttributeList) data[i];
				// Each root is followed directly by its children in the combo, and the user data
				// "root" or "child" tells them apart. Only roots with a PortInfo are recorded in
				// freeListPorts.
				Object childs = obj.getAttributeList().getAttribute("childs").getValue();


                final PortInfo portInfo = (PortInfo) obj.getAttributeList().getValue("PortInfo");
                MOIDList children = (MOIDList) childs;

                final int numChildren = children.size();

				GUIMOID moid = GUIMOID.getInstance(obj.getMOID());
				moid.setUserData("root");
				cmodel.addElement(moid);

                if (portInfo != null) {
                    this.freeListPorts.put(moid, portInfo);
                }

				// If several roots are flagged as selected, the last one wins. If none is flagged,
				// the search panel's port is used.
				if (Boolean.TRUE.equals(obj.getAttributeList().getValue("selected")))
					selectedPort = moid;

	    		for (int j = 0; j < numChildren; j++) {
					moid = GUIMOID.getInstance(children.getMOID(j));
					moid.setUserData("child");
					cmodel.addElement(moid);
				}

			}
		}

		iter.close();

		queryInProgress = false;

		String[] tabs = scrollBar.getPageNames();
		XcSearchPanel searchPanel = (XcSearchPanel) appContext.get(XcSearchPanel.class);

		if (selectedPort == null)
			selectedPort = GUIMOID.getInstance(searchPanel.getPort().getPortId());

		freeList.setFilterExpression(selectedPort);

		// Every tab starts with the same selected port as its free-list filter.
		filters.clear();
		for (int i = 0; i < tabs.length; i++) {
			filters.put(tabs[i], selectedPort);
		}
	}

	/**
	 * Opens the panel for the given search panel
	 *
	 * @param object the search panel
	 * @param buffered unused
	 */
	public void open(Object object, boolean buffered) {
		if (queryInProgress)
			return;

		setSearchPanel((XcSearchPanel) object);
		getSearchPanel().setEnabled(false);
		prevTab = null;

		ne = getSearchPanel().getNe();
		fabric = getSearchPanel().getFabric();
		portInfo = getSearchPanel().getPort();

		filters.clear();
		freeList.setFilterExpression(null);

		try {
			groups = portInfo.getGroups();
            String[] names = ((AxxEnumConstraint) ((AxxEnum) groups.getValue()).getConstraint()).getLabels();

			String tab = scrollBar.getSelectedName();
			int reselectTab = -1;
            // Tab names are the prettified group labels. The previously selected tab is matched
            // against these, and query() maps them back through groupMapper.
            names = groupMapper.setGroups(names);
			for (int i = 0; i < names.length; i++) {
				if (names[i].equals(tab)) {
					reselectTab = i;
					break;
				}
			}

			// Models are created per tab name before any page is set or selected, because query()
			// looks them up by the selected page name.
			tableModels = new HashMap();
			freeModels = new HashMap();
			createModels(fabric, names);
			scrollBar.setPages(names);

            // The text filter is used unless the NE has the xc_tp_filter feature or the subclass
            // requires the combo. Combo entries are loaded on the OpThread.
            if (!MgtUtil.getInstance().isFeatureEnabled(ne, XC_TP_FILTER) && !isRequireFilterCombo()) {
				freeList.setFilterMode("textfield");
			} else {
	            // Query filters in background
	            OpThread opThread = (OpThread) appContext.get(OpThread.class);
	            opThread.addOp(new Operation() {
	                @Override
	                public Object execute() {
	                    queryComboFilters();
	                    return null;
	                }
	            });
			}

			if (reselectTab != -1) {
				scrollBar.setSelectedName(tab);
			} else {
				scrollBar.setSelectedIndex(0);
			}
		} catch (Throwable t) {
			showError(ERROR_MESSAGE, t);
		}
	}

	/**
	 * Query free list and xcs
	 */
	protected void query() {
		table.setViewText(AxxViewport.WAITTEXT);

		final String tab = scrollBar.getSelectedName();
		TableModel m = (TableModel) tableModels.get(tab);
		final AxxTableModel freeModel = (AxxTableModel) freeModels.get(tab);

		TableManager.getInstance().storeTableSettings(tableId, table, true);

		if (freeList != null)
			TableManager.getInstance().storeTableSettings(freeTableId, freeList.getTable(), true);

		// The filter expression of the tab being left is saved before prevTab moves on. open()
		// clears prevTab so that a new search panel's filters are not overwritten with the old
		// tab's value.
		if (prevTab != null) {
			filters.put(prevTab, freeList.getFilterExpression());
		}

		previousPrevTab = prevTab;
		prevTab = tab;

		// Restores the filter of the new tab and maps the prettified tab name back to its group
		// value. Everything after this line reads the select info and where-clauses of that group.
		freeList.setFilterExpression(filters.get(tab));
		((AxxEnum)groups.getValue()).setValue(groupMapper.get(tab));

		table.setModel(m);

		MBeanAttributeInfo[] ainfo = portInfo.getSelectInfo(((AxxEnum) groups.getValue()).value());
		Map constraints = MgtUtil.getInstance().getConstraints(ne.getResourceId(), ainfo);

		final Filter selectFilter = new Filter(0, constraints);

		filter = getTableFilter();

		// A clone is used so that Id and Layer are hidden only as columns. The table constraints
		// still receive the full filter.
		Filter f = (Filter) filter.clone();
		f.remove("Id");
		f.remove("Layer");
		((AxxTableColumnModel) table.getColumnModel()).setFilter(f);

		// Tree-table tabs wrap the real model, so the adapter is unwrapped to reach the
		// AxxTableModel that is loaded.
		if (m instanceof TreeTableModelAdapter)
			m = (TableModel) ((TreeTableModelAdapter) m).getTreeTableModel();

		final AxxTableModel model = (AxxTableModel) m;

		table.setConstraints(filter);

		ArrayList list = ConvUtil.toArrayList(filter);
		TableManager.getInstance().readTableSettings(tableId, list, table, true);

		if (freeList != null) {
			freeModel.removeAll();
			freeList.setModel(freeModel);

			MBeanAttributeInfo[] ainfo1 = fabric.getSelectInfo(10000);

			String[] select = new String[ainfo1.length];
			for (int i = 0; i < select.length; i++) {
				select[i] = ainfo1[i].getName();
			}

			freeFilter = new Filter(0, select);
			freeFilter.remove("Layer");
			freeFilter.remove("MappingMode");

			((AxxTableColumnModel) freeList.getTable().getColumnModel()).setFilter(freeFilter);

			TableManager.getInstance().readTableSettings(freeTableId, ConvUtil.toArrayList(freeFilter),
					freeList.getTable(), true);
		}

		OpThread opThread = (OpThread) appContext.get(OpThread.class);
		opThread.addOp(new Operation() {
			@Override
			public Object execute() {
				queryInProgress = true;

				try {
					appContext.getDesktopWindow().setCursor(Cursor.WAIT_CURSOR);
					// The main list is reloaded only when it is empty or the newly selected tab
					// differs from the one before it. Reselecting the same tab keeps the cached
					// rows, while the free list below is always reloaded.
					if (model.getRowCount() == 0 || tabSwitchOccurred()) {

						XcWhere where = new XcWhere(portInfo);

						appContext.setStatusText("$XcClient.LOAD_XR", 1);
						where.add(groups.getName(), groups.getValue());
						table.setModel(model);
						// Add monitoring is switched off for the bulk load and back on afterwards.
						model.setMonitorAdd(false);
						String[] select = ConvUtil.toStringArray(selectFilter);

                        int type = getType();
                        AxxIterator iter = ((XCFabricMBean) fabric).query(type, select, where);
						processIterator(iter, model, true);
						model.setMonitorAdd(true);
					}

					appContext.setStatusText("$XcClient.LOAD_FREE_TPS", 1);
					updateFreeList(freeModel);
				} catch (Throwable t) {
					showError(ERROR_MESSAGE, t);
				}

				// The wait text, cursor and search panel are reset whether or not the load failed.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						table.setViewText(null);
						appContext.setStatusText("$READY", 2);
						appContext.setStatusProgress(100);
						getSearchPanel().setEnabled(true);
						appContext.getDesktopWindow().setCursor(null);
					}

				});

				queryInProgress = false;

				return null;
			}

			// True only when both of the last two selections are known and differ. On the first
			// query previousPrevTab is null, so the empty-model test is what triggers the load.
			private boolean tabSwitchOccurred() {
				return prevTab != null && previousPrevTab != null && !prevTab.equals(previousPrevTab);
			}

		});
	}

	/**
	 * Update the free list
	 *
	 * @param freeModel
	 */
	private void updateFreeList(AxxTableModel freeModel) {
		queryInProgress = true;

		// MappingMode is added to the filter only while the select list is built. It is fetched
		// for free TPs but is never a visible column of the free list.
		freeFilter.put("MappingMode", null);
		String[] select = ConvUtil.toStringArray(freeFilter);
		freeFilter.remove("MappingMode");

		TpWhere where = new TpWhere(portInfo.getLayer());
		where.add(groups.getName(), groups.getValue());
		where.add("Type", new Integer(getType()));

        Object value = this.freeList.getFilterExpression();
		// In combo mode the free TPs are queried only when a MOID is selected. The placeholder
		// text or an empty selection returns without a query, which leaves the free model as it
		// was.
		if (MgtUtil.getInstance().isFeatureEnabled(ne, XC_TP_FILTER) || isRequireFilterCombo()) {
			if (!(value instanceof MOID)) {
				queryInProgress = false;
				return;
			}

			where.add("TpContext", value);

            // Only root entries of the combo have a PortInfo. For a child entry the query is
            // narrowed by TpContext alone.
            final PortInfo filterPort = this.freeListPorts.get((MOID)value);
            if (filterPort != null) {
                where.add("PortInfo", filterPort);
                MOID portId = (MOID)filterPort.getValue("Id");
                if (portId != null) {
                    where.add("Id", portId);
                }
            }
        }

		freeList.getTable().setViewText(AxxViewport.WAITTEXT);
		AxxIterator iter = ((XCFabricMBean) fabric).query(XCFabricMBean.TYPE_TP, select, where);
		processIterator(iter, freeModel, false);
		freeModel.filterRows();
		freeList.getTable().setViewText(null);

		queryInProgress = false;
	}

	/**
	 * Process data from an 'XrIterator'
	 *
     * @param iter the iterator of data
     * @param model the model to insert the data into
     * @param mainList whether it is the main list or not
	 */
	private void processIterator(final AxxIterator iter, AxxTableModel model, boolean mainList) {
		int size = iter.size();
		int soFar = 0;

		// A size of -1 means the total is unknown. Progress is then set to -2 once, and the
		// per-batch percentages are skipped.
		if (size == -1) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					appContext.setStatusProgress(-2);
				}

			});
		}

		model.removeAll();

		// Clearing queryInProgress through stop() ends the fetch after the current batch. The rows
		// already added stay in the model.
		while (iter.hasNext() && queryInProgress) {
			Object[] rows = iter.next_n(BATCH_FETCH);

			for (int i = 0; i < rows.length; i++) {
				AttributeList row = (AttributeList) rows[i];
				int num = row.size();

				OrderedMap map = new OrderedMap();
				MOID moid = null;
				for (int j = 0; j < num; j++) {
					Attribute attr = row.get(j);
					final String key = attr.getName();
					Object value = attr.getValue();

					// The "Id" attribute becomes the row key for main-list rows. Other MOID values
					// are wrapped as GUIMOID too, and all remaining values are copied unchanged.
					if (key.equals("Id")) {
						map.put(key, (moid = GUIMOID.getInstance((MOID) value)));
					} else if (value instanceof MOID) {
						map.put(key, GUIMOID.getInstance((MOID) value));
					} else {
						map.put(key, value);
					}
				}

				// Main-list rows that have an Id are added by key, so the model must be an
				// AxxMultiPersistenceTableModel. Free-list rows and rows without an Id are added
				// plainly.
				if (moid != null && mainList)
					((AxxMultiPersistenceTableModel) model).add(map, moid);
				else
					model.add(map);
			}

            // For example, with size 35 the first batch of 10 gives 10 / 35 * 100 = 28. After all
            // 35 rows it gives 100. When size is -1 the value is computed but never posted.
            final int progress = (int) ((double) (soFar += rows.length) / (double) size * 100);

            if (size != -1) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						appContext.setStatusProgress(progress);
					}

				});
			}
		}

		iter.close();

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                appContext.setStatusProgress(100);
            }

        });
	}

	/**
	 * Factory method for table models
	 *
	 * @param fabric reference to the fabric interface
	 * @param names the names to work with
	 */
	protected void createModels(IEntityDomainManager fabric, String[] names) {
		for (int i = 0; i < names.length; i++) {
			freeModels.put(names[i], new AxxTableModel());
		}

		for (int i = 0; i < names.length; i++) {
			tableModels.put(names[i], new XcTableModel(this, getType(), fabric));
		}
	}

	/**
	 * Removes all rows from the free and table models
	 */
	public void clear() {
		if (freeModels != null) {
			Iterator iter = freeModels.values().iterator();
			while (iter.hasNext()) {
				((AxxTableModel) iter.next()).removeAll();
			}
		}

		if (tableModels != null) {
			Iterator iter = tableModels.values().iterator();
			while (iter.hasNext()) {
				((AxxTableModel) iter.next()).removeAll();
			}
		}
	}

	/**
	 * Adds new rows, filled from the selected free list rows if any
	 */
	public void add() {
		Object[] freeRows = freeList.getSelectedRows();
		XcTableModel model = (XcTableModel) table.getModel();

		// Editing is stopped first so that a pending cell edit is not lost when rows are added.
		table.editingStopped(null);
		if (freeRows.length > 0) {
			int pos = -1;
			for (int i = 0; i < freeRows.length; i++) {
				// One temporary row is added per selected free row, tagged with the current group
				// and filled into column A. The rows are selected from the first new index onward,
				// e.g. three rows starting at index 7 select 7 to 9.
				Map row = model.addTemporaryRow();
				row.put(groups.getName(), ((AxxEnum)groups.getValue()).getValue());

				setColumn(model, "A", row, (Map) freeRows[i]);

				if (pos == -1)
					pos = model.indexOf(row);
			}

			int last = pos + freeRows.length - 1;
			table.setRowSelectionInterval(pos, last);
			table.setVisibleRow(last);
		} else {
			Map row = model.addTemporaryRow();
			int pos = model.indexOf(row);
			row.put(groups.getName(), ((AxxEnum)groups.getValue()).getValue());
			table.setRowSelectionInterval(pos, pos);
			table.setVisibleRow(pos);
		}

		showInfo();
	}

	/**
	 * Saves all table models and reloads the free list
	 */
	public void commit() {
		table.editingStopped(null);
		if (tableModels == null)
			return;

		final DesktopWindow app = appContext.getDesktopWindow();

		// The A value of the selected row is remembered, because saving can change row positions.
		// After the reload the row with the same A is reselected.
		int row = table.getSelectedRow();
		Object selectedA = null;

		if (row != -1) {
			Map r = ((XcTableModel) table.getModel()).getRow(row);
			selectedA = r.get("A");
		}

		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				app.setStatusProgress(-2);
			}

		});
		app.setStatusText("$SAVE_MSG");

		// All tabs are saved, not just the visible one.
		Iterator iter = tableModels.values().iterator();
		while (iter.hasNext()) {
			XcTableModel model = (XcTableModel) iter.next();
			model.save(app);
		}

		// Every tab's free list is emptied because saving changes which TPs are free. Only the
		// visible one is reloaded here, and the others reload on their next query.
		iter = freeModels.values().iterator();

		while (iter.hasNext()) {
			AxxTableModel model = (AxxTableModel) iter.next();
			model.removeAll();
		}

		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				app.setStatusProgress(100);
			}

		});

		updateFreeList((AxxTableModel) freeList.getTable().getModel());

		if (selectedA != null) {
			int num = table.getModel().getRowCount();
			XcTableModel model = (XcTableModel) table.getModel();
			for (int i = 0; i < num; i++) {

				Map r = model.getRow(i);

				Object rowA = r.get("A");

				if (selectedA.equals(rowA)) {
					row = i;
					break;
				}
			}
		}

		// If the row is -1 or out of range after the save, the exception is ignored and the
		// selection is left as is.
		try {
			table.setRowSelectionInterval(row, row);
		} catch (Throwable t) {
			;
		}

	}

	/**
	 * @return no features
	 */
	public String[] getFeatures() {
		return null;
	}

	/**
	 * Stores divider positions and table settings
	 *
	 * @return the configuration
	 */
	public Env getConfig() {
		Env env = super.getConfig();
		env.set(DIVIDER, new Integer(scrollBar.getDividerLocation()));
		TableManager.getInstance().storeTableSettings(tableId, table, true);

		if (freeList != null) {
			previewPos = freeList.getDividerLocation();
			TableManager.getInstance().storeTableSettings(freeTableId, freeList.getTable(), true);
		}

		env.set(PDIVIDER, new Integer(previewPos));
		return env;
	}

	/**
	 * Restores divider positions and table settings
	 *
	 * @param env the configuration
	 */
	public void setConfig(Env env) {
		TableManager.getInstance().readTableSettings(tableId, null, table, true);

		if (freeList != null)
			TableManager.getInstance().readTableSettings(freeTableId, null, freeList.getTable(), true);

		// The defaults 544 and 260 are used when the configuration has no stored divider.
		scrollBar.setDividerLocation(env.getInt(DIVIDER, 544));
		previewPos = env.getInt(PDIVIDER, 260);
	}

	/**
	 * Returns the type of object that is being queried by this panel
	 * @return the type to query by
	 */
	public int getType() {
        // Default
        return 0;
	}

	/**
	 * Returns the names used as sncp in getSetColumnValues
	 * Returning null means no protection
	 *
	 * @return the names of the sncp columns
	 */
	public String[] getSNCPNames() {
	    return new String[] {"Sncp"};
	}

	/**
	 * Returns the freelist multitable
	 *
	 * @return the free list
	 */
	public Component getFreeComponent() {
		if (freeList == null) {

			freeList = new XcFreeList(appContext, this);
			freeList.setModel((AbstractPreviewModel) null);
			// previewPos is applied only when the free list is first created. A later setConfig
			// does not move an existing free list's divider.
			freeList.setDividerLocation(previewPos);
			freeList.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Choosing a combo entry reloads the free list of the tab selected at that
					// moment, on the OpThread. Non-MOID items such as the placeholder text are
					// ignored.
					if (MgtUtil.getInstance().isFeatureEnabled(ne, XC_TP_FILTER) || isRequireFilterCombo()) {
						final Object value = ((JComboBox) e.getSource()).getSelectedItem();
						if (value instanceof MOID) {
                            final String tab = scrollBar.getSelectedName();

                            OpThread opThread = (OpThread) appContext.get(OpThread.class);
                            opThread.addOp(new Operation() {
                                @Override
                                public Object execute() {
                                    AxxTableModel m = (AxxTableModel) freeModels.get(tab);
                                    m.removeAll();
                                    updateFreeList(m);
                                    return null;
                                }
                            });
						}
					}
				}
			});
		}

		return this.freeList;
	}

	/**
	 * Show an error
	 *
	 * @param msg the error message
	 * @param t the exception
	 */
	private void showError(String msg, Throwable t) {
		DesktopWindow app = DesktopWindow.getDesktopWindow(this);
		app.showExceptionDialog(TranslationManager.getInstance().getString(msg), t);
		Logger.getLogger().error(msg, t);
	}

	/**
	 * Stops a running query
	 */
	public void stop() {
		queryInProgress = false;
	}

	/**
	 * @return the actions supported by this panel
	 */
	public AxxAction[] getActions() {
		return new AxxAction[] {
			appContext.getAction(SetBAction.class),
			appContext.getAction(SetPAction.class),
			appContext.getAction(UnprotectAction.class) };
	}


	/**
	 * @see no.dravivio.client.gui.template.ContentTable#getDefaultAction()
	 */
	public AxxAction getDefaultAction() {
		return appContext.getAction(AddAction.class);
	}

	/**
	 * Called whenever a row has been selected
	 */
	protected void handleSelection() {
		final int index = table.getSelectedRow();
		final boolean enabled = index != -1;

		final AxxTableModel model = (AxxTableModel) table.getModel();

		final Map row = enabled ? model.getRow(index) : null;

		showPreview(row);

		appContext.setActionEnabled(new String[] { "Copy", "Paste", "Delete", "InvertSelection", "ClearSelection", "Unprotect" }, enabled);

		boolean writeAccess = MgtUtil.getInstance().getMgtService().getFeature(ne, "write_access").isEnabled();

		if (writeAccess) {

			if (freeList != null) {
				boolean freeSel = freeList.getTable().getSelectedRow() != -1;
                boolean tableSel = table.getSelectedRow() != -1;

				appContext.setActionEnabled(new String[] { "Add" }, freeSel);
				// SetA, SetB, SetProtection and SetInternalTP need a selection in both the free
				// list and the table.
				appContext.setActionEnabled(new String[] { "SetA", "SetB", "SetProtection", "SetInternalTP" }, freeSel && tableSel);
			}
		} else {
			appContext.setActionEnabled(new String[] { "Paste", "Add", "Delete", "Unprotect" }, false);
		}

		// SNCP and swap mapping
		final SNCPAction sncpAction = (SNCPAction) appContext.getAction(SNCPAction.class);

		final SwapAction swapAction = (SwapAction) appContext.getAction(SwapAction.class);

		final OpThread opThread = (OpThread) appContext.get(OpThread.class);

		// Swap needs a non-empty protection and the protswap feature. It is enabled on the
		// point-to-point panel, or on the Ethernet-over-SDH panel when eos_protswap is also
		// enabled. The feature lookups run on the OpThread.
		if (index > -1 && swapAction != null && writeAccess) {
			opThread.addOp(new Operation() {
				@Override
				public Object execute() {
					SPCBKLM protection = (SPCBKLM) row.get(PROTECTION);
					boolean enableSwap = protection != null && !protection.isEmpty();
					if (enableSwap) {
						enableSwap &= BSUtil.getInstance().isFeatureEnabled(getSearchPanel().getNe(), "protswap");
					}
					boolean enableSwapOnEOS = false;
					if (enableSwap) {
						enableSwapOnEOS = BSUtil.getInstance().isFeatureEnabled(getSearchPanel().getNe(), "eos_protswap");
					}
					swapAction.setEnabled(enableSwap && ((tableId.equals(XC_ETHERNET_OVER_SDH) && enableSwapOnEOS) || tableId.equals(XC_PP_PANEL)));
					return SUCCESS;
				}
			});
		} else if (swapAction != null)
			swapAction.setEnabled(false);

		if (index > -1 && sncpAction != null) {
			opThread.addOp(new Operation() {
				@Override
				public Object execute() {
					sncpAction.setEnabled(sncpAction.hasSNCP());
					return SUCCESS;
				}
			});
		} else if (sncpAction != null)
			sncpAction.setEnabled(false);

	}

	/**
	 * Set the values from the free list to this table's selected rows
	 *
	 * @param column the column to set
	 * @param data the data to set
	 */
	public void setColumn(String column, Object[] data) {
		setColumn(table, column, data);
	}

    /**
     * Set the values from the given table to this table's selected rows
     *
     *
     * @param table
     * @param column the column to set
     * @param data the data to set
     */
    public void setColumn(AxxTable table, String column, Object[] data) {
        table.editingStopped(null);

		int index = table.getSelectedRow();
		int[] rows = table.getSelectedRows();

		// Selected rows and data items are paired by position, and surplus items on either side
		// are ignored. For example, three selected rows and two items set only the first two rows.
		int len = Math.min(rows.length, data.length);

		AxxTableModel model = (AxxTableModel) table.getModel();

		boolean setProt = column.equals(PROTECTION);

		for (int i = 0; i < len; i++) {
			if (model.isCellEditable(rows[i], model.getColumnIndex(column))) {
				Map row = model.getRow(rows[i]);
				setColumn(model, column, row, rows[i], (Map) data[i]);

				// Setting protection lets the subclass update the columns that depend on it.
				if (setProt)
					setProtectionAffectedColumns(rows[i], row, model);

			}
		}

		// Must do this since we have changed the model.
		if (index != -1) {
			table.clearSelection();

			for (int i = 0; i < rows.length; ++i) {
				table.getSelectionModel().addSelectionInterval(rows[i], rows[i]);
			}
		}
	}
	/**
	 * @param rowIndex
	 * @param row
	 * @param model
	 */
	protected abstract void setProtectionAffectedColumns(int rowIndex, Map row, AxxTableModel model);

	/**
	 * Is any changes done
	 *
	 * @return true if changes have been made, false otherwise
	 */
	public boolean isEdited() {
		if (tableModels != null) {
			Iterator iter = tableModels.values().iterator();
			while (iter.hasNext()) {
				TableModel model = (TableModel) iter.next();
				if (model instanceof TreeTableModelAdapter)
					model = (TableModel) ((TreeTableModelAdapter) model).getTreeTableModel();

				if (((AxxTableModel) model).hasChanges())
					return true;
			}
		}

		return false;
	}

	/**
	 * Shows the preview of the given row, or clears it if the row is null
	 *
	 * @param row
	 */
	protected void showPreview(Map row) {
		PointToPointModel model = (PointToPointModel) previewModel;

		if (row != null) {
            Object aValue = null;
            Object bValue = null;

            model.setA((aValue = row.get("A")) != null ? aValue.toString() : null);
			model.setB((bValue = row.get("B")) != null ? bValue.toString() : null);

			Object value;
			model.setP((value = row.get(PROTECTION)) != null ? value.toString() : null);
			// ProtectedTp 2 maps to 2, 3 maps to 4, and anything else to 0. A value that is not an
			// AxxEnum leaves the preview's protected state unchanged.
			if ((value = row.get("ProtectedTp")) instanceof AxxEnum) {
				final int tpState = ((AxxEnum) value).value();
				if (tpState == 2) {
					model.setProtected(2);
				} else if (tpState == 3) {
					model.setProtected(4);
				} else {
					model.setProtected(0);
				}
			}

			model.setLayerRate(scrollBar.getSelectedName());
			value = row.get("Direction");

			// Direction value 1 gives directional 0. Any other value, including a missing one,
			// gives 1.
			if (value != null && ((AxxEnum) value).value() == 1)
				model.setDirectional(0);
			else
				model.setDirectional(1);

			freeList.setModel(model);
		} else
			freeList.setModel((AbstractPreviewModel) null);
	}

	/**
	 * Called when the free list has been double clicked
	 */
	public void freeListDoubleClicked() {

		XcTableModel model = (XcTableModel) table.getModel();

		int[] rows = table.getSelectedRows();

		Map free = freeList.getSelectedRow();

		boolean set = false;

		// Only the first selected row whose A, or failing that B, is editable and still empty
		// receives the free TP. If no such row exists, new rows are added instead.
		for (int i = 0; i < rows.length && !set; i++) {
			Map row = model.getRow(rows[i]);

			if (isColumnEditable(rows[i], "A", true))
				set = setColumn("A", row, free);
			else if (isColumnEditable(rows[i], "B", true))
				set = setColumn("B", row, free);
		}

		if (set) {
			table.repaint();
		} else {
			add();
		}

		if (rows.length > 0)
			showPreview(model.getRow(rows[0]));
	}

	/**
	 * Set column value
	 *
	 * @param model
	 * @param col
	 * @param row
	 * @param free
	 * @return if the column could be set of not
	 */
	protected boolean setColumn(AxxTableModel model, String col, Map row, Map free) {
		return setColumn(model, col, row, model.indexOf(row), free);

	}

	/**
	 * Set column value
	 *
	 * @param model
	 * @param col
	 * @param row
	 * @param rowIndex
	 * @param free
	 * @return if the column could be set of not
	 */
	protected boolean setColumn(AxxTableModel model, String col, Map row, int rowIndex, Map free) {
		table.editingStopped(null);
		if (isColumnEditable(model, rowIndex, col, false)) {

            // The value is always the free row's "A", whatever column is targeted. InternalTp
            // takes only its structure context, so that value must be a StructureContextedTp.
            Object value = free.get("A");
			if (col.equals("InternalTp"))
                value = ((StructureContextedTp) value).getStructureContext();

			model.setValueAt(value, col, rowIndex);

			// The NE goes to BNE for B, to PNE for protection, and to ANE for every other column,
			// including InternalTp.
			if (row.containsKey("ANE")) { // Holder for NE's
				String neCol = "ANE";

				if(col.equals("B")) {
					neCol = "BNE";
				} else if (col.equals(PROTECTION)) {
					neCol = "PNE";
				}
				model.setValueAt(free.get("ANE"), neCol, rowIndex);
			}

			return true;
		}

		return false;
	}

	/**
	 * Set column value
	 *
	 * @param col
	 * @param row
	 * @param free
	 * @return if the column could be set of not
	 */
	protected boolean setColumn(String col, Map row, Map free) {
		return setColumn((AxxTableModel) table.getModel(), col, row, free);
	}

	/**
	 * Returns true if given row can be edited
	 *
	 * @param model
	 * @param row
	 * @param col
	 * @param empty
	 * @return if a column in a row is editable
	 */
	protected boolean isColumnEditable(AxxTableModel model, int row, String col, boolean empty) {
		try {
			PropertyConstraint pc = (PropertyConstraint) model.getConstraints().get(col);

			Map map = model.getRow(row);
			boolean editable = pc.isEditable();

			// A column that is creatable but not editable is editable only on rows added since the
			// last load.
			if (!editable && pc.isCreatable()) {
				if (model.getAddedRows().containsKey(map)) {
					editable = true;
				}
			}

			if (!empty) {
				return editable;
			}

			// With empty set, the current value must be a non-null, empty SPContainerId. Any
			// exception, such as a missing constraint or another value type, counts as not
			// editable.
			Object value;
			if (editable
					&& (value = map.get(col)) != null
					&& ((SPContainerId) value).isEmpty()) {
				return true;
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Returns true if given row can be edited
	 *
	 * @param row
	 * @param col
	 * @param empty
	 * @return if a column in a row is editable
	 */
	protected boolean isColumnEditable(int row, String col, boolean empty) {
		return isColumnEditable((AxxTableModel) table.getModel(), row, col, empty);
	}

	/**
	 * Returns the filter to use depending on the currently selected group
	 *
	 * @return the table filter to use
	 */
	protected Filter getTableFilter() {
		MBeanAttributeInfo[] ainfo = portInfo.getSelectInfo(((AxxEnum) groups.getValue()).value());

		// In LCT mode, attribute access is reconciled with the NE's write access before the
		// constraints are built.
		if (MgtUtil.isLCT()) {
			reconcileAttributeAccess(ainfo);
		}

		Map constraints = MgtUtil.getInstance().getConstraints(ne.getResourceId(), ainfo);

		return new Filter(0, constraints);
	}

	/**
	 * Makes all attributes read only when the NE has no write access
	 *
	 * @param ainfo the attributes to adjust
	 */
	protected void reconcileAttributeAccess(MBeanAttributeInfo[] ainfo) {
		boolean write = true;

		MOID writeAccessPoller = IMLookup.queryOne(new MOID("no.dravivio.im.AXXEDGE.device.WriteAccessPoller", null, ne.getResourceId()));
		try {
			// If the write access cannot be read, the attributes are left unchanged. Access 1 is
			// applied to all of them only when the poller reports false.
			write = (Boolean)IMLookup.getMS().getAttribute(writeAccessPoller, "CurrentWriteAccess");
		} catch (Exception e) {
			return;
		}

		if (!write) {
			for (MBeanAttributeInfo mai : ainfo) {
				mai.setAccess(1);
			}
		}
	}

    /**
     * Set should combo box filter be required or not
     * @param requireFilterCombo required or not
     */
    protected void setRequireFilterCombo(boolean requireFilterCombo) {
        this.requireFilterCombo = requireFilterCombo;
    }

    /**
     * Returns if combo box filter required or not
     * @return required or not
     */
	public boolean isRequireFilterCombo() {
		return requireFilterCombo;
	}

	/**
     * Sets the search panel
     *
     * @param searchPanel the search panel
     */
    public void setSearchPanel(XcSearchPanel searchPanel) {
        this.searchPanel = searchPanel;
    }

    /**
     * Returns the search panel
     *
     * @return the search panel
     */
    public XcSearchPanel getSearchPanel() {
        return searchPanel;
    }

}
