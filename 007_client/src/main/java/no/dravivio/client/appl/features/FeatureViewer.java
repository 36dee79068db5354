/*
 * Shows the features of one network element in a sortable, filterable table. initUI builds the
 * window, reads the element from the global Env key "EQUIPMENT.MOID" and calls refresh. refresh
 * goes through updateModel, then getRawModel, then addFeatures and addFeature, which fetch the
 * feature list from the management service and build one row per feature. If a filter window
 * exists, its apply rebuilds the model and swaps in a filtered copy. Ctrl+Shift+E turns table
 * editing on and off, and the Enabled editor sends each edit straight to the management service
 * for the current ne.
 */
package no.dravivio.client.appl.features;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

import javax.swing.Icon;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import no.dravivio.bs.BSLookup;
import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.FilterIndicator;
import no.dravivio.client.gui.ToolbarConstraints;
import no.dravivio.client.gui.filter.FilterWindow;
import no.dravivio.client.gui.filter.TableFilter;
import no.dravivio.client.gui.ne.AxxNeToolbar;
import no.dravivio.client.gui.table.AxxBooleanRendererEditor;
import no.dravivio.client.gui.table.AxxIconCellRenderer;
import no.dravivio.client.gui.table.AxxTableModel;
import no.dravivio.client.gui.table.PropertyConstraint;
import no.dravivio.client.gui.table.TableHelper;
import no.dravivio.client.gui.template.IFilterOperations;
import no.dravivio.client.gui.template.IRefreshOperations;
import no.dravivio.client.gui.template.TableWindow;
import no.dravivio.client.gui.template.cmd.CopyAction;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.Env;
import no.dravivio.common.IEnvParam;
import no.dravivio.common.Logger;
import no.dravivio.common.OrderedMap;
import no.dravivio.common.feature.Feature;
import no.dravivio.common.feature.FeatureList;
import no.dravivio.common.resource.ResourceService;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.MOID;

/**
 * Customized viewer for NE features
 */
public class FeatureViewer extends TableWindow implements IEnvParam, IFilterOperations, IRefreshOperations {

    /** Table columns */
    private static final String KEY = "Key",
                                VERSION = "Version",
                                DESCRIPTION = "Description",
                                ENABLED = "Enabled",
                                LOCKED = "Locked",
                                LICENSED = "Licensed",
                                LIC_INSTALLED = "License Installed",
                                LICENSE_KEY = "LicenseKey",
                                AUTHORIZED = "Authorized";


    /** Env key for filter window */
    private static final String FILTERWINDOW = "FilterWindow";

    /**
     * Base title. setTitle appends " - " and the element's label when the element can be resolved.
     */
    private static final String WINDOWTITLE = "Features";

    /** Env key columns */
    private static final String COLUMNS = "FeatureViewer";

    /** ne key */
    private static final String NE = "ne";

    /** default width of the window */
    private static final int DEFAULT_WIDTH = 500;

    /** default height of the window */
    private static final int DEFAULT_HEIGHT = 300;

    /** stored env */
    private Env filterEnv;

    /** table model */
    private AxxTableModel model  = new AxxTableModel();

    /** filter window for feature list */
    private FeatureFilterWindow filterWindow = null;

    /** current filter status */
    private FilterIndicator filterIndicator = new FilterIndicator();

    /** Ordered map for filter */
    private OrderedMap filterValues;

    /** icon */
    private Icon keyIcon;

    /** Renderer */
    private AxxIconCellRenderer renderer;

    /**
     * Shared MgtUtil singleton, used for labels and for reading features.
     */
    private MgtUtil mgtUtil = MgtUtil.getInstance();

    /**
     * Current network element. It may be null, because refresh still loads features when it is
     * null.
     */
    private MOID ne;

    /**
     * Stays null when clients.preventNESelection is true, so every use of it checks for null
     * first.
     */
    private AxxNeToolbar neToolbar = null;

    /**
     * Custom editor for enabled column
     */
    private class Editor extends AxxBooleanRendererEditor {

        /**
         * Creates a new Editor object.
         */
        public Editor() {
            // The check box has already toggled when this fires. For a locked row it is flipped
            // back, so the value later read by getCellEditorValue is the old one.
            check.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    Map row = model.getRow(table.getSelectedRow());
                    // When no row is selected, the feature is treated as unlocked. The cast holds
                    // because addFeature always stores LOCKED as a Boolean.
                    boolean locked = row != null ? ((Boolean)row.get(LOCKED)).booleanValue() : false;

                    if (locked) {
                        check.setSelected(!check.isSelected()); // toggle back --> don't change
                    }
                }
            });
        }

        /**
         * @see no.dravivio.client.gui.table.AxxBooleanRendererEditor#getCellEditorValue()
         */
        public Object getCellEditorValue() {
            // The server call happens inside getCellEditorValue, so the table only receives the
            // value after setFeatureEnabled returns. A reverted locked row still sends its
            // unchanged value.
            Map row = model.getRow(table.getSelectedRow());
            String key = row != null ? (String)row.get(KEY) : "";
            Boolean newValue = (Boolean)super.getCellEditorValue();

            MgtUtil.getInstance().getMgtService().setFeatureEnabled(ne, key, newValue);
            return newValue;
        }

    }

    /**
     * Toggles table editing on Ctrl+Shift+E
     */
    private class EditListener extends KeyAdapter {
        /**
         * A single read-only-style constraint instance is shared by every column except ENABLED.
         * ENABLED alone gets an AxxEnum constraint whose first flag is true.
         */
        private HashMap constraints = new HashMap();

        /**
         * Starts false to match table.setEditable(false) in initUI.
         */
        private boolean enabled = false;

        public EditListener(){
            PropertyConstraint pc = new PropertyConstraint(String.class, String.class.getName(), false, false, false, false);
            constraints.put(KEY, pc);
            constraints.put(DESCRIPTION, pc);
            constraints.put(ENABLED, new PropertyConstraint(AxxEnum.class, AxxEnum.class.getName(), true, false, false, false));
            constraints.put(LOCKED, pc);
            constraints.put(VERSION, pc);
            constraints.put(AUTHORIZED, pc);
            constraints.put(LICENSED, pc);
            constraints.put(LICENSE_KEY, pc);
            constraints.put(LIC_INSTALLED, pc);
        }

        /**
         * @see java.awt.event.KeyListener#keyPressed(java.awt.event.KeyEvent)
         */
        public void keyPressed(KeyEvent e) {
            // Only the exact Ctrl+Shift+E chord toggles. Each press flips between editable and
            // read-only.
            if (e.isShiftDown() && e.isControlDown() && e.getKeyCode() == KeyEvent.VK_E) {
                boolean editable = !enabled;

                // Disabling sets the constraints to null, which removes the per-column constraints
                // again.
                table.setConstraints(editable ? constraints : null); // toggle
                table.setEditable(editable);
                scrollPane.repaint();
                enabled = !enabled;
            }
        }
    }


    /**
     * @see no.dravivio.client.gui.AxxWindow#initUI()
     */
    public void initUI() {
        // Setup order matters here: the actions, menus and toolbar come first, then the model,
        // renderer and status bar, then the first refresh, and last the key listener and the
        // Enabled editor.
        initUI(FeatureViewerApplicationContext.ACTIONS);
        getViewMenu(viewMenu);
        // The element may be null here. setParams or the NE toolbar can change it later.
        ne = (MOID)Env.getInstance().getObject("EQUIPMENT.MOID");
        getToolbarContainer().setShowLabels(false);

        Dimension menuDim = menuBar.getPreferredSize();

        // Copy starts disabled.
        appContext.setActionEnabled(CopyAction.class, false);

        Insets menuInsets = menuBar.getBorder().getBorderInsets(menuBar);

        // The toolbar offset is the menu bar's preferred width plus its left and right border
        // insets. For example, a 300-pixel menu with 2-pixel insets gives 304.
        toolbar.setConstraints(new ToolbarConstraints(0, menuDim.width + menuInsets.left + menuInsets.right));

        // build ordered map for filter
        filterValues = new OrderedMap();
        // Keys are inserted in column order with null values. The filter window receives this same
        // map through setValues.
        filterValues.put(KEY, null);
        filterValues.put(VERSION, null);
        filterValues.put(DESCRIPTION, null);
        filterValues.put(ENABLED, null);
        filterValues.put(LOCKED, null);
        filterValues.put(LICENSED, null);
        filterValues.put(LICENSE_KEY, null);
        filterValues.put(LIC_INSTALLED, null);
        filterValues.put(AUTHORIZED, null);

        setSize(DEFAULT_WIDTH, DEFAULT_HEIGHT);

        Dimension screenDim = getContentPane().getGraphicsConfiguration().getBounds().getSize();
        // Centers the window on its screen. On a 1920x1080 screen: x = 960 - 250 = 710, y = 540 -
        // 150 = 390.
        setLocation(screenDim.width / 2 - DEFAULT_WIDTH / 2, screenDim.height / 2 - DEFAULT_HEIGHT / 2);
        table.setModel(model);
        table.setSortColumn(KEY, true);
        statusBar.add("Filter", filterIndicator, 75);
        keyIcon = ResourceService.getInstance().getImage("tiny/Key.gif");
        renderer = new AxxIconCellRenderer(keyIcon);
        addRenderer(KEY, renderer);
        setTitle(WINDOWTITLE);

        setTableId(COLUMNS);

        // Element selection is offered only when the preference does not forbid it. Choosing an
        // element updates the single id, then refreshes even if the selection is null.
        if (!Env.getInstance().getBoolean("clients.preventNESelection")) {
            neToolbar = new AxxNeToolbar(null);
            addToolbar(neToolbar);
            neToolbar.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    ne = neToolbar.getSelectedNE();
                    if (ne != null) {
                        setSingleId(ne.toString());
                    }
                    refresh();
                }
            });
        }

        // Editing is switched off after the first load. EditListener's enabled flag starts false
        // to match.
        refresh();
        table.addKeyListener(new EditListener());
        table.setEditable(false);
        table.installDefaultCells();
        table.addEditor(ENABLED, new Editor());

    }


    public void refresh() {
        // Loads only when there is no element or BSLookup reports it as managed. Otherwise the
        // table and title keep their previous contents.
        if (ne == null || BSLookup.isManaged(ne)) {
            // Ends any active cell edit before the model is replaced.
            table.editingStopped(null);
            updateModel();
            // apply calls updateModel itself, so with a filter window open the features are
            // fetched twice per refresh, and the second result is filtered.
            if (filterWindow != null) {
                filterWindow.apply();
            }
            setTitle(WINDOWTITLE);
        }
    }

    public void setTitle(String title) {
        try {
            // The title becomes "Features - <label>" only when the element resolves. Any Throwable
            // falls back to the bare title.
            if (ne != null && BSLookup.getNeMoid(ne) != null) {
                String label = mgtUtil.getLabel(ne);
                super.setTitle(title + " - " + label.toString());
            } else {
                super.setTitle(title);
            }
        } catch (Throwable t) {
            super.setTitle(title);
        }
    }


    /**
     * Update table model
     */
    private void updateModel() {
        // Sort column and direction are saved before the model is replaced and restored
        // afterwards. The model field is reassigned too, so Editor and apply read the new rows.
        String oldSortColumn = table.getSortColumn();
        boolean oldSortOrder = table.isSortAscending();
        table.setModel(model = getRawModel());
        table.setSortColumn(oldSortColumn, oldSortOrder);
        showListSelectionInfo();
    }

    /**
     * Always builds a fresh model. On any failure it shows a dialog, logs the element's resource
     * id ("null" when there is no element) and returns the empty model, so the table is cleared
     * rather than left stale.
     */
    private AxxTableModel getRawModel() {
        AxxTableModel rawModel = new AxxTableModel();
        try {
            addFeatures(mgtUtil.getMgtService().getFeatures(ne, false), rawModel);
        } catch (Throwable e) {
            String msg = "Unable to read features for";
            appContext.showExceptionDialog(msg + "\n" + String.valueOf(ne != null ? ne.getResourceId() : null), e);
            Logger.getLogger().error(msg + ": " + String.valueOf(ne != null ? ne.getResourceId() : null), e);
        }
        return rawModel;
    }

    /**
     * Show filter window
     */
    public void filter() {
        // Created lazily on first use and reused afterwards. It is configured from the Env saved
        // by setConfig.
        if (filterWindow == null) {
            filterWindow = new FeatureFilterWindow(this);
            filterWindow.setConfig(filterEnv);
        }
        filterWindow.setVisible(true);
    }

    /**
     * One row is added for each value in the feature list. An empty list leaves the model empty.
     */
    private void addFeatures(FeatureList features, AxxTableModel model){
        Iterator iterator = features.values().iterator();

        while (iterator.hasNext()) {
            Feature feature = (Feature)iterator.next();
            addFeature(feature, model);
        }
    }

    /**
     * Boolean fields are boxed so Editor's casts and the filter's toString comparisons work. Key
     * order follows filterValues.
     */
    private void addFeature(Feature f, AxxTableModel model){
        OrderedMap row = new OrderedMap();
        row.put(KEY, f.getKey());
        row.put(VERSION, f.getVersion());
        row.put(DESCRIPTION, f.getDescription());
        row.put(ENABLED, new Boolean(f.isEnabled()));
        row.put(LOCKED, new Boolean(f.isLocked()));
        row.put(LICENSED, new Boolean(f.isLicensed()));
        row.put(LICENSE_KEY, f.getLicenseKey());
        row.put(LIC_INSTALLED, new Boolean(f.isLicenseInstalled()));
        row.put(AUTHORIZED, new Boolean(f.isAuthorized()));
        model.add(row);
    }

    /**
     * Get persistent properties from this component
     *
     * @return Env containing persistent data for this component
     */
    public Env getConfig() {
        Env env = super.getConfig();

        // Stored under FilterWindow. The value is null when the filter window was never opened.
        env.set(FILTERWINDOW, filterWindow != null ? filterWindow.getConfig() : null);
        return env;
    }

    /**
     * Set persistent properties in this component
     *
     * @param env Persistent properties
     */
    public void setConfig(Env env) {
        super.setConfig(env);

        // A missing entry becomes an empty Env, so the filter window never receives a null config
        // after setConfig.
        filterEnv = env.getEnv(FILTERWINDOW);

        if (filterEnv == null) {
            filterEnv = new Env();
        }
    }

    /**
     * Passes the Env back unchanged and adds nothing.
     */
    public Env getParams(Env env) {
        return env;
    }

    public void setParams(Env env) {
        // Resets to the global equipment element first. A non-null "ne" parameter then overrides
        // it, and the toolbar, when present, is synced to the result.
        ne = (MOID)Env.getInstance().getObject("EQUIPMENT.MOID");
        if (env != null) {
            String neParam = env.getString(NE);
            if (neParam != null) {
                ne = MOID.createMOID(neParam);
            }
        }
        if (neToolbar != null) {
            neToolbar.setSelectedNe(ne);
        }
    }

    /**
     * Filter window for feature viewer
     */
    private class FeatureFilterWindow extends FilterWindow {

        /**
         * Creates a new FeatureFilterWindow object.
         *
         * @param parent parent window
         */
        public FeatureFilterWindow(DesktopWindow parent) {
            super("Feature Filter", parent, true);

            // Shares the viewer's filterValues map instead of copying it.
            setValues(filterValues);

            // Recomputes the offered values only once the column selection has settled, skipping
            // adjusting events.
            addSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    if (!e.getValueIsAdjusting()) {
                        updatePossibleValues();
                    }
                }
            });

            updatePossibleValues();
        }

        /**
         * Fetches the unfiltered features from the service again and collects the distinct string
         * forms of the selected column, sorted by TreeSet. For example, Enabled values true,
         * false, true give ["false", "true"].
         */
        private void updatePossibleValues() {
            AxxTableModel rawModel = getRawModel(); // unfiltered model
            String id = (String)getSelectedId();
            int rowCount = rawModel.getRowCount();
            TreeSet uniqueValues = new TreeSet();

            for (int i = 0; i < rowCount; i++) {
                Map row = rawModel.getRow(i);
                Object val = row.get(id);

                if (val != null) {
                    uniqueValues.add(val.toString());
                }
            }

            String[] possibleValues = (String[])uniqueValues.toArray(new String[0]);

            setPossibleValues(possibleValues);
        }

        /**
         * Reloads the table and applies the current filter to it.
         */
        public boolean apply() {
            // Reloads the data before filtering. Table settings are captured before the model swap
            // and restored afterwards, so the layout survives.
            updateModel();

            Env settings = TableHelper.getTableSettings(table);

            // get rows matching the filter criterias
            Map filter = filterWindow.getValues();
            // The status bar indicator shows the filter that was just applied.
            filterIndicator.setFilter(filter);
            table.setModel(model = TableFilter.getFilteredModel(model, filter));
            TableHelper.setTableSettings(table, settings);
            // The key icon renderer is attached again to the first column of the filtered model.
            table.getColumnModel().getColumn(0).setCellRenderer(renderer);
            showListSelectionInfo();
            return super.apply();
        }
    }


}
