package no.dravivio.client.gui.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import no.dravivio.client.gui.AxxCellEvent;
import no.dravivio.client.gui.GUIConstants;
import no.dravivio.client.gui.ISortable;
import no.dravivio.client.gui.editors.InformationRateEditor;
import no.dravivio.client.gui.table.cmd.ClearSelection;
import no.dravivio.client.gui.template.ISelectOperations;
import no.dravivio.client.gui.table.cmd.InvertSelection;
import no.dravivio.client.gui.table.cmd.SelectAll;
import no.dravivio.client.gui.wfwizard.WorkflowTableModel;
import no.dravivio.client.util.GUIMOID;
import no.dravivio.common.IContextProvider;
import no.dravivio.common.Logger;
import no.dravivio.common.lang.TranslationManager;
import no.dravivio.common.val.AxxBitInteger;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxInteger;
import no.dravivio.common.val.AxxStringEnum;
import no.dravivio.im.common.IPAddress;
import no.dravivio.im.tech.es.InformationRate;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.notification.Severity;

/**
 * The table of the client. Besides a JTable it
 * <ul>
 * <li>picks renderers and editors per column name or per value class (CustomRenderer and
 * CustomEditor), with the property constraints of the columns;</li>
 * <li>has a direction: 0 shows one object per row, 1 one property per row (the model is then an
 * AxxAttributeTableModel);</li>
 * <li>sorts by a click on the column header and lets the user hide columns
 * (AxxTableColumnModel);</li>
 * <li>draws alternate row backgrounds, edited rows in the edit colour and deleted rows grey,
 * and a text in the middle of an empty table;</li>
 * <li>copies and pastes the selection through the clipboard, and has a popup menu with copy,
 * paste and the selection commands;</li>
 * <li>tells cell listeners when the mouse enters, moves in and leaves a cell.</li>
 * </ul>
 */
public class AxxTable extends JTable implements ISortable, IContextProvider, ISelectOperations {

    private static final long serialVersionUID = 1L;

    private static final Logger log = Logger.getLogger(AxxTable.class);

    public static final Color BACKGROUND = color("Table.background", Color.white);
    public static final Color FOREGROUND = color("Table.foreground", Color.black);
    public static final Color SELECTION_BACKGROUND = color("Table.selectionBackground", new Color(49, 106, 197));
    public static final Color SELECTION_FOREGROUND = color("Table.selectionForeground", Color.white);
    /** Background of selected rows while the table does not have the focus. */
    public static final Color UNFOCUSED_BACKGROUND = new Color(212, 208, 200);
    /** Background of every second row when alternate backgrounds are on. */
    public static final Color ALTERNATE_BACKGROUND = new Color(242, 244, 248);
    /** Background of the highlighted row. */
    public static final Color HILIGHT_BACKGROUND = new Color(255, 255, 204);
    /** Foreground of rows marked deleted. */
    public static final Color DELETED_FOREGROUND = Color.gray;

    private static Color color(String key, Color def) {
        Color c = UIManager.getColor(key);
        return c != null ? new Color(c.getRGB()) : def;
    }

    private int direction;
    private CustomRenderer customRenderer;
    private CustomEditor customEditor;
    private AxxColumnRenderer columnRenderer;
    private Map constraints;
    private boolean editable = true;
    private boolean showCellFocus = false;
    private boolean cellSelection = false;
    private boolean alternateBackground = false;
    private boolean alternateForeground = false;
    private boolean hideHeader = false;
    private int hilightRow = -1;
    private String viewText;
    private char delimiter = '\t';
    private JPopupMenu popup;
    private boolean defaultPopup = true;
    private Map headerToolTips = new HashMap();
    private int focusedRow = -1;
    private int focusedColumn = -1;
    private EventListenerList cellListeners = new EventListenerList();
    private int cellRow = -1;
    private int cellColumn = -1;
    private boolean focusListenerInstalled;

    public AxxTable() {
        this(new AxxTableModel());
    }

    /**
     * @param direction 0 for one object per row, 1 for one property per row
     */
    public AxxTable(int direction) {
        this(direction == 1 ? new AxxAttributeTableModel() : new AxxTableModel(), direction);
    }

    public AxxTable(TableModel model) {
        this(model, 0);
    }

    private AxxTable(TableModel model, int direction) {
        super(model, new AxxTableColumnModel());
        this.direction = direction;
        setAutoCreateColumnsFromModel(true);
        createDefaultColumnsFromModel();
        customRenderer = new CustomRenderer(this);
        customEditor = new CustomEditor(this);
        columnRenderer = new AxxColumnRenderer(this);
        columnRenderer.setAllowSorting(true);
        getTableHeader().setDefaultRenderer(columnRenderer);
        setDefaultRenderer(Object.class, customRenderer);
        setDefaultEditor(Object.class, customEditor);
        setFillsViewportHeight(true);
        setShowGrid(false);
        setIntercellSpacing(new Dimension(0, 0));
        setRowHeight(Math.max(getRowHeight(), 18));
        setSurrendersFocusOnKeystroke(true);
        putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        setAutoResizeMode(AUTO_RESIZE_OFF);
        popup = createDefaultPopup();
        addMouseListener(mouseListener);
        addMouseMotionListener(motionListener);
        addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent e) {
                repaint();
            }

            public void focusLost(FocusEvent e) {
                repaint();
            }
        });
    }

    // ------------------------------------------------------------------ columns

    public void createDefaultColumnsFromModel() {
        if (getColumnModel() instanceof AxxTableColumnModel) {
            ((AxxTableColumnModel) getColumnModel()).removeAllColumns();
        }
        super.createDefaultColumnsFromModel();
    }

    /**
     * Sets the column widths in view order; extra widths are ignored.
     */
    public void setColumnSizes(int[] sizes) {
        for (int i = 0; i < sizes.length && i < getColumnCount(); i++) {
            TableColumn tc = getColumnModel().getColumn(i);
            tc.setPreferredWidth(sizes[i]);
            tc.setWidth(sizes[i]);
        }
    }

    public void setAllowHideColumn(boolean allow) {
        columnRenderer.setAllowHideColumn(allow);
    }

    public void setAllowMoveColumn(boolean allow) {
        getTableHeader().setReorderingAllowed(allow);
    }

    public void setAllowSorting(boolean allow) {
        columnRenderer.setAllowSorting(allow);
        getTableHeader().repaint();
    }

    /**
     * Listens to changes of the columns (moved, added, removed, resized).
     */
    public void addTableColumnChangeListener(final ChangeListener l) {
        getColumnModel().addColumnModelListener(new javax.swing.event.TableColumnModelListener() {
            private void fire() {
                l.stateChanged(new ChangeEvent(AxxTable.this));
            }

            public void columnAdded(TableColumnModelEvent e) {
                fire();
            }

            public void columnRemoved(TableColumnModelEvent e) {
                fire();
            }

            public void columnMoved(TableColumnModelEvent e) {
                if (e.getFromIndex() != e.getToIndex()) {
                    fire();
                }
            }

            public void columnMarginChanged(ChangeEvent e) {
                fire();
            }

            public void columnSelectionChanged(javax.swing.event.ListSelectionEvent e) {
            }
        });
    }

    /**
     * Hides or shows the column header.
     */
    public void setHideHeader(boolean hide) {
        hideHeader = hide;
        JTableHeader header = getTableHeader();
        if (header != null) {
            header.setVisible(!hide);
            header.setPreferredSize(hide ? new Dimension(0, 0) : null);
            header.revalidate();
        }
    }

    public boolean isHideHeader() {
        return hideHeader;
    }

    /**
     * The tooltip of a column header, e.g. the full label of a shortened one; null removes it.
     */
    public void setHeaderToolTip(TableColumn column, String tip) {
        if (tip == null) {
            headerToolTips.remove(column);
        } else {
            headerToolTips.put(column, tip);
        }
    }

    protected JTableHeader createDefaultTableHeader() {
        return new JTableHeader(columnModel) {
            private static final long serialVersionUID = 1L;

            public String getToolTipText(MouseEvent e) {
                int idx = columnAtPoint(e.getPoint());
                if (idx >= 0) {
                    Object tip = headerToolTips.get(getColumnModel().getColumn(idx));
                    if (tip != null) {
                        return tip.toString();
                    }
                }
                return super.getToolTipText(e);
            }
        };
    }

    // ------------------------------------------------------------------ sorting

    /**
     * Sorts the model by the named column (when the model can sort) and shows the sort icon.
     */
    public void setSortColumn(String column, boolean ascending) {
        TableModel model = getModel();
        if (model instanceof ISortable) {
            ((ISortable) model).setSortColumn(column, ascending);
        }
        int index = -1;
        if (column != null && model instanceof AxxTableModel) {
            index = ((AxxTableModel) model).getColumnIndex(column);
        }
        columnRenderer.setSortColumn(index, ascending);
        getTableHeader().repaint();
    }

    public String getSortColumn() {
        TableModel model = getModel();
        return model instanceof ISortable ? ((ISortable) model).getSortColumn() : null;
    }

    public boolean isSortAscending() {
        TableModel model = getModel();
        return model instanceof ISortable ? ((ISortable) model).isSortAscending() : true;
    }

    // ------------------------------------------------------------------ renderers and editors

    /**
     * Registers the default cells for the common value classes, with cell focus shown.
     */
    public void installDefaultCells() {
        installDefaultCells(true);
    }

    /**
     * Registers the default cells for the common value classes: check boxes for booleans, combo
     * boxes for enums, number, bit, date and text fields (IP addresses too), and MOID labels.
     *
     * @param showCellFocus whether the focused cell gets a border
     */
    public void installDefaultCells(boolean showCellFocus) {
        setShowCellFocus(showCellFocus);
        AxxBooleanRendererEditor bool = new AxxBooleanRendererEditor();
        addRenderer(Boolean.class, bool);
        addEditor(Boolean.class, bool);
        AxxComboTableCell combo = new AxxComboTableCell();
        addRenderer(AxxEnum.class, combo);
        addEditor(AxxEnum.class, combo);
        addEditor(AxxStringEnum.class, new AxxStringEnumCell());
        AxxIntegerEditor integer = new AxxIntegerEditor();
        addRenderer(AxxInteger.class, integer);
        addEditor(AxxInteger.class, integer);
        addRenderer(AxxBitInteger.class, new AxxBitIntegerRenderer());
        addEditor(AxxBitInteger.class, new AxxBitIntegerEditor());
        addEditor(InformationRate.class, new InformationRateEditor());
        DateTimeEditor date = new DateTimeEditor();
        addRenderer(java.util.Date.class, date);
        addEditor(java.util.Date.class, date);
        AxxTableStringCell text = new AxxTableStringCell();
        addRenderer(String.class, text);
        addEditor(String.class, text);
        addEditor(Integer.class, text);
        addEditor(Long.class, text);
        addEditor(IPAddress.class, text);
        GUIMOIDRenderer moid = new GUIMOIDRenderer();
        addRenderer(MOID.class, moid);
        addRenderer(GUIMOID.class, moid);
        addRenderer(Severity.class, new AxxSeverityRenderer());
    }

    public void addRenderer(Class cls, TableCellRenderer renderer) {
        customRenderer.addRenderer(cls, renderer);
    }

    /**
     * Renderer of the column (or, in direction 1, the row) of the given name.
     */
    public void addRenderer(Object id, TableCellRenderer renderer) {
        customRenderer.addRenderer(id, renderer);
    }

    public void addEditor(Class cls, TableCellEditor editor) {
        customEditor.addEditor(cls, editor);
    }

    public void addEditor(Object id, TableCellEditor editor) {
        customEditor.addEditor(id, editor);
    }

    public CustomRenderer getCustomRenderer() {
        return customRenderer;
    }

    public void setCustomRenderer(CustomRenderer renderer) {
        this.customRenderer = renderer;
        setDefaultRenderer(Object.class, renderer);
        renderer.setConstraints(constraints);
        repaint();
    }

    public CustomEditor getCustomEditor() {
        return customEditor;
    }

    public void setCustomEditor(CustomEditor editor) {
        this.customEditor = editor;
        setDefaultEditor(Object.class, editor);
        editor.setConstraints(constraints);
    }

    public TableCellRenderer getCellRenderer(int row, int column) {
        TableColumn tc = getColumnModel().getColumn(column);
        if (tc.getCellRenderer() != null) {
            return tc.getCellRenderer();
        }
        return customRenderer;
    }

    public TableCellEditor getCellEditor(int row, int column) {
        TableColumn tc = getColumnModel().getColumn(column);
        if (tc.getCellEditor() != null) {
            return tc.getCellEditor();
        }
        return customEditor;
    }

    /**
     * The property constraints of the columns (or rows in direction 1) by name.
     */
    public void setConstraints(Map constraints) {
        this.constraints = constraints;
        // The model decides from them which cells may be edited.
        if (getModel() instanceof AxxTableModel) {
            ((AxxTableModel) getModel()).setConstraints(constraints);
        }
        customRenderer.setConstraints(constraints);
        customEditor.setConstraints(constraints);
        columnRenderer.setConstraints(constraints);
        getTableHeader().repaint();
        repaint();
    }

    public Map getConstraints() {
        return constraints;
    }

    /**
     * 0 when the table shows one object per row, 1 when it shows one property per row.
     */
    public int getDirection() {
        return direction;
    }

    // ------------------------------------------------------------------ editing

    public void setEditable(boolean editable) {
        this.editable = editable;
        if (!editable && isEditing()) {
            getCellEditor().cancelCellEditing();
        }
    }

    public boolean isEditable() {
        return editable;
    }

    public boolean isCellEditable(int row, int column) {
        if (!editable) {
            return false;
        }
        if (!super.isCellEditable(row, column)) {
            return false;
        }
        TableCellEditor editor = getCellEditor(row, column);
        if (editor instanceof CustomEditor) {
            return ((CustomEditor) editor).isCellEditable(row, column);
        }
        return true;
    }

    public boolean editCellAt(int row, int column, EventObject e) {
        if (!editable) {
            return false;
        }
        boolean res = super.editCellAt(row, column, e);
        if (res && getEditorComponent() != null && e == null) {
            getEditorComponent().requestFocusInWindow();
        }
        return res;
    }

    /**
     * Marks the cell editNextCell starts from and selects it.
     */
    public void setFocusedCell(int row, int column) {
        focusedRow = row;
        focusedColumn = column;
        if (row >= 0 && row < getRowCount() && column >= 0 && column < getColumnCount()) {
            changeSelection(row, column, false, false);
        }
    }

    /**
     * Starts editing the first editable cell at or after the focused cell, going right and then
     * down; the cell edited becomes the focused cell.
     */
    public void editNextCell() {
        int rows = getRowCount();
        int cols = getColumnCount();
        int row = Math.max(focusedRow, 0);
        int col = Math.max(focusedColumn, 0);
        while (row < rows) {
            while (col < cols) {
                if (isCellEditable(row, col)) {
                    focusedRow = row;
                    focusedColumn = col;
                    setVisibleRow(row);
                    editCellAt(row, col);
                    if (getEditorComponent() != null) {
                        getEditorComponent().requestFocusInWindow();
                    }
                    return;
                }
                col++;
            }
            col = 0;
            row++;
        }
    }

    /**
     * Marks the selected rows deleted in an AxxTableModel; rows added and not yet saved are
     * removed at once. The rows of a WorkflowTableModel are deleted in the workflow.
     */
    public void markSelectedRowsAsDeleted() {
        if (isEditing()) {
            getCellEditor().stopCellEditing();
        }
        if (!(getModel() instanceof AxxTableModel)) {
            return;
        }
        AxxTableModel model = (AxxTableModel) getModel();
        int[] rows = getSelectedRows();
        ArrayList toRemove = new ArrayList();
        for (int i = rows.length - 1; i >= 0; i--) {
            if (model instanceof WorkflowTableModel) {
                ((WorkflowTableModel) model).deleteRow(rows[i]);
            } else if (model.isRowAdded(rows[i])) {
                toRemove.add(model.getRow(rows[i]));
            } else {
                model.markRowAsDeleted(rows[i], true);
            }
        }
        for (Iterator i = toRemove.iterator(); i.hasNext();) {
            Map row = (Map) i.next();
            model.clearAllDataOverhead(row);
            model.removeRow(row);
        }
        clearSelection();
        repaint();
    }

    // ------------------------------------------------------------------ selection

    public void setCellSelection(boolean cellSelection) {
        this.cellSelection = cellSelection;
        setCellSelectionEnabled(cellSelection);
        if (!cellSelection) {
            setRowSelectionAllowed(true);
            setColumnSelectionAllowed(false);
        }
    }

    public boolean isCellSelection() {
        return cellSelection;
    }

    public void toggleCellSelection() {
        setCellSelection(!cellSelection);
    }

    /**
     * Selects the rows given and clears the rest.
     */
    public void setSelectedRows(int[] rows) {
        ListSelectionModel sm = getSelectionModel();
        sm.setValueIsAdjusting(true);
        sm.clearSelection();
        for (int i = 0; i < rows.length; i++) {
            if (rows[i] >= 0 && rows[i] < getRowCount()) {
                sm.addSelectionInterval(rows[i], rows[i]);
            }
        }
        sm.setValueIsAdjusting(false);
    }

    /**
     * Selects the rows (or in cell selection the cells) that are not selected, and clears the
     * others.
     */
    public void invertSelection() {
        if (cellSelection) {
            int rows = getRowCount();
            int cols = getColumnCount();
            boolean[][] sel = new boolean[rows][cols];
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < cols; c++) {
                    sel[r][c] = isCellSelected(r, c);
                }
            }
            clearSelection();
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < cols; c++) {
                    if (!sel[r][c]) {
                        changeSelection(r, c, true, false);
                    }
                }
            }
        } else {
            ListSelectionModel sm = getSelectionModel();
            sm.setValueIsAdjusting(true);
            for (int r = 0; r < getRowCount(); r++) {
                if (sm.isSelectedIndex(r)) {
                    sm.removeSelectionInterval(r, r);
                } else {
                    sm.addSelectionInterval(r, r);
                }
            }
            sm.setValueIsAdjusting(false);
        }
    }

    /**
     * Scrolls the row into view.
     */
    public void setVisibleRow(int row) {
        if (row >= 0 && row < getRowCount()) {
            scrollRectToVisible(getCellRect(row, 0, true));
        }
    }

    // ------------------------------------------------------------------ look

    public void setShowCellFocus(boolean show) {
        this.showCellFocus = show;
    }

    public boolean isShowCellFocus() {
        return showCellFocus;
    }

    /**
     * Every second row gets a light background.
     */
    public void setAlternateBackground(boolean alternate) {
        this.alternateBackground = alternate;
        repaint();
    }

    /**
     * Rows edited or added and not saved are drawn in the edit colour, rows marked deleted grey.
     */
    public void setAlternateForeground(boolean alternate) {
        this.alternateForeground = alternate;
        repaint();
    }

    /**
     * Gives one row a highlight background; -1 removes it.
     */
    public void setHilightRow(int row) {
        this.hilightRow = row;
        repaint();
    }

    /**
     * Text (a translation key or plain text) shown in the middle of the table while it has no
     * rows; null shows none.
     */
    public void setViewText(String text) {
        TranslationManager tm = TranslationManager.getInstance();
        this.viewText = tm != null ? tm.getString(text) : text;
        repaint();
    }

    public String getViewText() {
        return viewText;
    }

    /**
     * Gives a cell component the colours of its row.
     */
    public void setRendererColors(Component c, int row, boolean isSelected) {
        Color bg;
        Color fg = FOREGROUND;
        if (isSelected) {
            boolean focused = hasFocus() || isEditing();
            bg = focused ? SELECTION_BACKGROUND : UNFOCUSED_BACKGROUND;
            fg = focused ? SELECTION_FOREGROUND : FOREGROUND;
        } else if (row == hilightRow) {
            bg = HILIGHT_BACKGROUND;
        } else if (alternateBackground && row % 2 == 1) {
            bg = ALTERNATE_BACKGROUND;
        } else {
            bg = BACKGROUND;
        }
        if (alternateForeground && !isSelected && getModel() instanceof AxxTableModel) {
            AxxTableModel model = (AxxTableModel) getModel();
            if (row < model.getRowCount()) {
                if (model.isRowDeleted(row)) {
                    fg = DELETED_FOREGROUND;
                } else if (model.isRowEdited(row) || model.isRowAdded(row)) {
                    fg = GUIConstants.EDIT_COLOR;
                }
            }
        }
        c.setBackground(bg);
        c.setForeground(fg);
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (viewText != null && getRowCount() == 0) {
            Rectangle r = getVisibleRect();
            g.setColor(Color.gray);
            g.setFont(getFont());
            FontMetrics fm = g.getFontMetrics();
            int x = r.x + Math.max(4, (r.width - fm.stringWidth(viewText)) / 2);
            int y = r.y + Math.max(fm.getAscent() + 4, r.height / 2);
            g.drawString(viewText, x, y);
        }
    }

    // ------------------------------------------------------------------ clipboard

    /**
     * The character between fields of copied text.
     */
    public char getDelimiter() {
        return delimiter;
    }

    public void setDelimiter(char delimiter) {
        this.delimiter = delimiter;
    }

    /**
     * Copies the selection to the system clipboard, as text and as table data.
     */
    public void copy() {
        if (getSelectedRowCount() == 0) {
            return;
        }
        Transferable t = new TableTransferable(this);
        Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
        cb.setContents(t, null);
    }

    /**
     * Pastes table data from the clipboard into the selection.
     */
    public void paste() {
        if (!editable) {
            return;
        }
        try {
            Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
            Transferable t = cb.getContents(this);
            if (t != null && t.isDataFlavorSupported(TableTransferable.tableFlavor)) {
                TableTransferable.TableData data = (TableTransferable.TableData) t.getTransferData(TableTransferable.tableFlavor);
                data.paste(this);
                repaint();
            }
        } catch (Exception e) {
            log.warn("Paste failed", e);
        }
    }

    // ------------------------------------------------------------------ popup

    private JPopupMenu createDefaultPopup() {
        JPopupMenu menu = new JPopupMenu();
        menu.add(new AbstractAction("Copy") {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                copy();
            }
        });
        menu.add(new AbstractAction("Paste") {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                paste();
            }
        });
        menu.addSeparator();
        menu.add(new SelectAll(this));
        menu.add(new ClearSelection(this));
        menu.add(new InvertSelection(this));
        return menu;
    }

    /**
     * The menu shown on a right click; null shows none.
     */
    public void setPopupMenu(JPopupMenu popup) {
        this.popup = popup;
        defaultPopup = false;
    }

    public JPopupMenu getPopupMenu() {
        return popup;
    }

    /**
     * A right click selects the row under the mouse when it is not selected and shows the popup.
     * The focus listener also starts editing on a single click in cells whose editor asks for it.
     */
    public void installDefaultFocusListener() {
        if (focusListenerInstalled) {
            return;
        }
        focusListenerInstalled = true;
        addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                if (!hasFocus()) {
                    requestFocusInWindow();
                }
            }
        });
    }

    private MouseAdapter mouseListener = new MouseAdapter() {
        public void mousePressed(MouseEvent e) {
            maybePopup(e);
        }

        public void mouseReleased(MouseEvent e) {
            maybePopup(e);
        }

        public void mouseExited(MouseEvent e) {
            moveCell(-1, -1);
        }

        private void maybePopup(MouseEvent e) {
            if (e.isPopupTrigger() && popup != null && popup.getComponentCount() > 0) {
                Point p = e.getPoint();
                int row = rowAtPoint(p);
                int col = columnAtPoint(p);
                if (row >= 0 && !isCellSelected(row, Math.max(col, 0))) {
                    changeSelection(row, Math.max(col, 0), false, false);
                }
                if (defaultPopup) {
                    popup.getComponent(1).setEnabled(editable);
                }
                popup.show(AxxTable.this, p.x, p.y);
            }
        }
    };

    private MouseMotionAdapter motionListener = new MouseMotionAdapter() {
        public void mouseMoved(MouseEvent e) {
            Point p = e.getPoint();
            moveCell(rowAtPoint(p), columnAtPoint(p));
        }
    };

    // ------------------------------------------------------------------ cell listeners

    public void addCellListener(IAxxCellListener l) {
        cellListeners.add(IAxxCellListener.class, l);
    }

    public void removeCellListener(IAxxCellListener l) {
        cellListeners.remove(IAxxCellListener.class, l);
    }

    private Object valueAt(int row, int col) {
        if (row < 0 || col < 0 || row >= getRowCount() || col >= getColumnCount()) {
            return null;
        }
        return getValueAt(row, col);
    }

    private void moveCell(int row, int col) {
        IAxxCellListener[] list = cellListeners.getListeners(IAxxCellListener.class);
        if (row == cellRow && col == cellColumn) {
            if (row >= 0 && col >= 0) {
                AxxCellEvent e = new AxxCellEvent(this, row, col, valueAt(row, col));
                for (int i = 0; i < list.length; i++) {
                    list[i].insideCell(e);
                }
            }
            return;
        }
        if (cellRow >= 0 && cellColumn >= 0) {
            AxxCellEvent e = new AxxCellEvent(this, cellRow, cellColumn, valueAt(cellRow, cellColumn));
            for (int i = 0; i < list.length; i++) {
                list[i].cellExited(e);
            }
        }
        cellRow = row;
        cellColumn = col;
        if (row >= 0 && col >= 0) {
            AxxCellEvent e = new AxxCellEvent(this, row, col, valueAt(row, col));
            for (int i = 0; i < list.length; i++) {
                list[i].cellEntered(e);
            }
        }
    }

    // ------------------------------------------------------------------ context

    /**
     * The value in the named column of the first selected row (the column may be named
     * "selected.&lt;column&gt;"), as text; null when no row is selected or the column is unknown.
     */
    public String getContext(String id) {
        int row = getSelectedRow();
        if (row < 0 || !(getModel() instanceof AxxTableModel)) {
            return null;
        }
        AxxTableModel model = (AxxTableModel) getModel();
        Map data = model.getRow(row);
        Object value = data != null ? data.get(id.startsWith("selected.") ? id.substring(9) : id) : null;
        return value != null ? value.toString() : null;
    }

    public void setModel(TableModel model) {
        if (isEditing() && getCellEditor() != null) {
            getCellEditor().cancelCellEditing();
        }
        super.setModel(model);
        cellRow = -1;
        cellColumn = -1;
        if (SwingUtilities.isEventDispatchThread()) {
            repaint();
        }
    }
}
