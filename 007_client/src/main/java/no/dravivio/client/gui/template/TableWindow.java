package no.dravivio.client.gui.template;

import java.awt.BorderLayout;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import no.dravivio.client.appl.report.cmd.TableReportAction;
import no.dravivio.client.gui.AxxScrollPane;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.table.AxxTable;
import no.dravivio.client.gui.table.AxxTableModel;
import no.dravivio.client.gui.table.TableManager;
import no.dravivio.common.Env;
import no.dravivio.common.lang.TranslationManager;

/**
 * A common window showing one table in its middle. The status bar tells how many rows there are
 * and how many are selected. The window is the context's selection and clipboard operations for
 * its table (cut copies the rows and deletes them as Delete does). With a table id set, the column layout is stored with the window
 * settings (TableManager) and read back.
 */
public class TableWindow extends CommonWindow implements ISelectOperations, IClipboardOperations {

    protected AxxTable table = new AxxTable();
    protected JScrollPane scrollPane = new AxxScrollPane(table);

    private String tableId;
    private int maxRows = 0;

    private ListSelectionListener selectionListener = new ListSelectionListener() {
        public void valueChanged(ListSelectionEvent e) {
            if (!e.getValueIsAdjusting()) {
                showListSelectionInfo();
            }
        }
    };

    private TableModelListener modelListener = new TableModelListener() {
        public void tableChanged(TableModelEvent e) {
            showListSelectionInfo();
        }
    };

    public TableWindow() {
        table.getSelectionModel().addListSelectionListener(selectionListener);
        table.getModel().addTableModelListener(modelListener);
    }

    /**
     * Builds menus, toolbar and status bar, and puts the table in the middle.
     */
    public void initUI(String[] actions) {
        super.initUI(actions);
        setLayout(new BorderLayout());
        add(scrollPane, BorderLayout.CENTER);
        addAppFocus(table, false);
        setMainFocus(table);
        if (appContext != null) {
            appContext.setActive(ISelectOperations.class, this);
            appContext.setActive(IClipboardOperations.class, this);
            addPrintPreview();
        }
    }

    /**
     * A table window that prints offers the print preview of its table (TableReportAction, the
     * table handed on under REPORT_TABLE) after Print in its File menu.
     */
    private void addPrintPreview() {
        AxxAction print = appContext.getAction("Print");
        for (int i = 0; print != null && i < fileMenu.getItemCount(); i++) {
            if (fileMenu.getItem(i) != null && fileMenu.getItem(i).getAction() == print) {
                TableReportAction preview = new TableReportAction();
                appContext.add(preview);
                appContext.add(TableReportAction.REPORT_TABLE, table);
                fileMenu.add(preview, i + 1);
                return;
            }
        }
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

    /**
     * Deletes the selected rows of the table: rows added since the last save go at once, the
     * others are marked as deleted until the next save.
     */
    public void delete() {
        table.markSelectedRowsAsDeleted();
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

    public AxxTable getTable() {
        return table;
    }

    public JScrollPane getScrollPane() {
        return scrollPane;
    }

    /**
     * The model of the table.
     */
    public AxxTableModel getModel() {
        TableModel m = table.getModel();
        return m instanceof AxxTableModel ? (AxxTableModel) m : null;
    }

    public void setModel(AxxTableModel model) {
        table.getModel().removeTableModelListener(modelListener);
        table.setModel(model);
        model.addTableModelListener(modelListener);
        showListSelectionInfo();
    }

    /**
     * Renderer of the column of the given name.
     */
    public void addRenderer(String column, TableCellRenderer renderer) {
        table.addRenderer(column, renderer);
    }

    /**
     * Editor of the column of the given name.
     */
    public void addEditor(String column, TableCellEditor editor) {
        table.addEditor(column, editor);
    }

    /**
     * The name the column layout is stored under; null stores none.
     */
    public void setTableId(String id) {
        this.tableId = id;
    }

    public String getTableId() {
        return tableId;
    }

    /**
     * The largest number of rows a query fills in; 0 for no limit.
     */
    public int getMaxRows() {
        return maxRows;
    }

    public void setMaxRows(int maxRows) {
        this.maxRows = maxRows;
    }

    /**
     * Updates the title after a change of the shown data; nothing here.
     */
    public void updateTitle() {
    }

    /**
     * Shows the number of rows and of selected rows in the status bar.
     */
    public void showListSelectionInfo() {
        int rows = table.getRowCount();
        int selected = table.getSelectedRowCount();
        String text = rows + (rows == 1 ? " item" : " items");
        if (selected > 0) {
            text += ", " + selected + " selected";
        }
        setStatusText(text);
    }

    /**
     * Asks a yes/no question; true for yes.
     */
    public boolean showBooleanWarningDialog(String msg) {
        String text = TranslationManager.getInstance().getString(msg);
        return showWarningDialog(text, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
    }

    public void setConfig(Env env) {
        super.setConfig(env);
        if (tableId != null) {
            TableManager tm = TableManager.getInstance();
            if (tm != null) {
                tm.readTableSettings(tableId, null, table, false);
            }
        }
    }

    public Env getConfig() {
        if (tableId != null) {
            TableManager tm = TableManager.getInstance();
            if (tm != null) {
                tm.storeTableSettings(tableId, table, true);
            }
        }
        return super.getConfig();
    }
}
