package no.dravivio.client.gui.template;

import java.awt.Component;

import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.client.gui.AxxScrollPane;
import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.Toolbar;
import no.dravivio.client.gui.table.AxxTable;
import no.dravivio.client.gui.table.AxxTableModel;
import no.dravivio.client.gui.table.TableManager;

/**
 * A page of an explorer-like window showing a table: the rows of the object chosen in the
 * window (its source), with the selection, clipboard and add/delete operations on the table.
 * The column layout is kept by the table manager under the panel's table id.
 */
public class TablePanel implements IPanel, ISelectOperations, IClipboardOperations, IEditOperations {
    protected AxxTable table = new AxxTable();
    protected AxxTableModel model;
    /** The object whose rows are shown. */
    protected Object source;
    /** True while rows are being read; clearing it stops the reading. */
    protected boolean queryInProgress = false;
    protected ApplicationContext appContext;

    private final AxxScrollPane scrollPane = new AxxScrollPane(table);
    private String tableId;

    public Component getComponent() {
        return scrollPane;
    }

    public Toolbar getToolbar() {
        return null;
    }

    public void setApplicationContext(ApplicationContext context) {
        appContext = context;
    }

    public AxxTable getTable() {
        return table;
    }

    public AxxTableModel getModel() {
        return model;
    }

    public void setModel(AxxTableModel model) {
        this.model = model;
        table.setModel(model);
        updateOperations();
    }

    /** The id the column layout is kept under. */
    public void setTableId(String id) {
        tableId = id;
    }

    public String getTableId() {
        return tableId;
    }

    /** Shows the table's columns as they were left. */
    public void loadTableSetup() {
        if (tableId != null && TableManager.getInstance() != null) {
            TableManager.getInstance().readTableSettings(tableId, null, table, true);
        }
    }

    /** Keeps the table's column layout. */
    public void saveTableSetup() {
        if (tableId != null && TableManager.getInstance() != null) {
            TableManager.getInstance().storeTableSettings(tableId, table, true);
        }
    }

    /** Reads the rows of the object; nothing here. */
    public void load(Object source) {
        this.source = source;
    }

    /** Stops reading rows. */
    public void stop() {
        queryInProgress = false;
    }

    public void pageWillBecomeVisible(Object source) {
        if (appContext != null) {
            appContext.setActive(ISelectOperations.class, this);
            appContext.setActive(IClipboardOperations.class, this);
            appContext.setActive(IEditOperations.class, this);
        }
        loadTableSetup();
        updateOperations();
        showInfo();
    }

    public void pageWillBecomeInvisible() {
        table.editingStopped(null);
        saveTableSetup();
    }

    /** Whether the rows have changes not saved. */
    public boolean isEdited() {
        return model != null && model.hasChanges();
    }

    /** Enables or disables an action of the window. */
    public void setEnabled(Class actionClass, boolean enabled) {
        if (appContext != null) {
            appContext.setActionEnabled(actionClass, enabled);
        }
    }

    /** Enables the add and delete actions when there is a model. */
    public void updateOperations() {
        if (appContext != null) {
            appContext.setActionEnabled(new String[] {"Add", "Delete"}, model != null);
        }
    }

    /** Shows the number of rows (and of selected rows) in the window's status bar. */
    public void showInfo() {
        DesktopWindow app = DesktopWindow.getDesktopWindow(getComponent());
        if (app != null) {
            int rows = table.getRowCount();
            int selected = table.getSelectedRowCount();
            app.setStatusText(rows + " rows" + (selected > 0 ? ", " + selected + " selected" : ""));
        }
    }

    // ---- operations

    /** Adds an empty row and starts editing it. */
    public void add() {
        if (model == null) {
            return;
        }
        table.editingStopped(null);
        java.util.Map row = model.addTemporaryRow();
        int pos = model.indexOf(row);
        if (pos >= 0) {
            table.setRowSelectionInterval(pos, pos);
            table.setVisibleRow(pos);
        }
        showInfo();
    }

    public void delete() {
        table.markSelectedRowsAsDeleted();
        showInfo();
    }

    public void selectAll() {
        table.selectAll();
    }

    public void invertSelection() {
        table.invertSelection();
    }

    public void clearSelection() {
        table.clearSelection();
    }

    public void toggleCellSelection() {
        table.toggleCellSelection();
    }

    public void cut() {
        table.copy();
        delete();
    }

    public void copy() {
        table.copy();
    }

    public void paste() {
        table.paste();
    }
}
