/*
 * Picks a per-cell renderer for AxxTable cells, paints with it, and greys out cells whose
 * PropertyConstraint is disabled. getRenderer keys a cell by row id or column name and records
 * that key in the id field. getTableCellRendererComponent then uses that key for its constraint
 * lookups and its warning. Failures in a delegate fall back to this renderer's own painting and
 * are logged once per table and renderer. An inner cell listener, registered on the table in the
 * constructor, forwards cell enter, inside and exit events to renderers that implement
 * IAxxCellListener.
 */
package no.dravivio.client.gui.table;

import java.awt.Component;
import java.awt.SystemColor;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import no.dravivio.client.appl.attributes.FlippedTableModel;
import no.dravivio.client.gui.AxxCellEvent;
import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.common.Logger;

public class CustomRenderer extends AxxTableRenderer
{

    private static Logger log = Logger.getLogger();
    protected HashMap idRenderers = new HashMap();
    protected HashMap classRenderers = new HashMap();
    protected Map constraints = null;
    /**
     * Renderer chosen by the latest paint call; kept as a field so the catch block can compare it
     * against the last logged failure.
     */
    private TableCellRenderer cr;
    /**
     * Key of the last cell resolved by getRenderer; read later in the same paint call.
     */
    private Object id;
    private AxxExceptionTableCell exceptionEditor = new AxxExceptionTableCell();
    /**
     * Table given to addCellListener; removeCellListener does not clear it.
     */
    private JTable table;


    public CustomRenderer(AxxTable table)
    {
        // Registers the cell listener, so the table forwards cell events here from the start.
        addCellListener(table);
    }

    public void addCellListener(AxxTable table)
    {
        this.table = table;
        table.addCellListener(cellListener);
    }

    public void removeCellListener(AxxTable table)
    {
        table.removeCellListener(cellListener);
    }

    public void addRenderer(Object id, TableCellRenderer renderer)
    {
        idRenderers.put(id, renderer);
    }

    public void addRenderer(Class id, TableCellRenderer renderer)
    {
        classRenderers.put(id, renderer);
    }

    public Map getIdRenderers()
    {
        return idRenderers;
    }

    public Map getClassRenderers()
    {
        return classRenderers;
    }

    public TableCellRenderer getRenderer(Class id)
    {
        return (TableCellRenderer) classRenderers.get(id);
    }

    public void setConstraints(Map constraints)
    {
        this.constraints = constraints;
    }

    public Map getConstraints()
    {
        return constraints;
    }

    public JTable getTable()
    {
        return table;
    }

    public TableCellRenderer getRenderer(JTable table, Object value, int row, int column)
    {
        TableCellRenderer cr = null;

        if (table.getModel() instanceof FlippedTableModel)
        {
            id = ((FlippedTableModel) table.getModel()).getRowId(row);
        }
        else if (((AxxTable) table).getDirection() == 1)
        {
            id = ((AxxAttributeTableModel) table.getModel()).getRowId(row);

        }
        else
        {
            id = table.getColumnName(column);
        }

        // Order is id renderer, then exact-class renderer, then the exception renderer, then this.
        // Unlike the editor, a class renderer registered for an exception type wins over the
        // exception renderer.
        if ((cr = (TableCellRenderer) idRenderers.get(id)) == null && value != null)
        {
            cr = (TableCellRenderer) classRenderers.get(value.getClass());
        }
        if (cr == null && value instanceof Exception)
        {
            cr = exceptionEditor;
        }
        return (cr != null) ? cr : this;
    }

    /**
     * Maps each table to the renderer whose failure was logged last for it.
     */
    private HashMap rendererErrors = new HashMap();

    public Component getTableCellRendererComponent(
        JTable table,
        Object value,
        boolean isSelected,
        boolean hasFocus,
        int row,
        int column)
    {
        Component comp = null;
        try
        {
            if (value != null)
            {
                cr = getRenderer(table, value, row, column);
                // A constraint-aware renderer gets the per-cell constraint from an AxxTableModel,
                // found through the column name's model index; otherwise it gets the one mapped to
                // the key.
                if (constraints != null && cr instanceof IAxxTableCellConstraints)
                {
                    PropertyConstraint pc = null;
                    if (table.getModel() instanceof AxxTableModel)
                    {
                        String colName = table.getColumnName(column);
                        int col = ((AxxTableModel) table.getModel()).getColumnIndex(colName);
                        pc = ((AxxTableModel) table.getModel()).getPropertyConstraint(row, col);
                    }
                    else
                    {
                        pc = (PropertyConstraint) constraints.get(id);
                    }
                    ((IAxxTableCellConstraints) cr).setRendererConstraints(pc);
                }

                // When getRenderer falls back to this renderer, comp stays null and the super
                // painting below is used.
                if (cr != this)
                {
                    comp =
                        cr.getTableCellRendererComponent(
                            table,
                            value,
                            isSelected,
                            hasFocus,
                            row,
                            column);
                }
            }
        }
        catch (Exception e)
        {
            DesktopWindow app = DesktopWindow.getDesktopWindow(table);

            // Logs only when the failing renderer differs from the last one logged for this table,
            // so repeated repaints of a broken cell do not flood the log.
            if (!rendererErrors.containsKey(table) || rendererErrors.get(table) != cr)
            {
                rendererErrors.put(table, cr);
                app.log.error("Renderer failed in application " + app.getId(), e);
            }
        }
        // Null values and failed delegates are painted by the base AxxTableRenderer.
        if (comp == null)
        {
            comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        }

        if (constraints != null)
        {
            TableModel model = table.getModel();
            PropertyConstraint pc = null;
            boolean isRowEdited = false;
            boolean isRowDeleted = false;
            if (model instanceof AxxTableModel)
            {
                String colName = table.getColumnName(column);
                int col = ((AxxTableModel) table.getModel()).getColumnIndex(colName);
                pc = ((AxxTableModel) table.getModel()).getPropertyConstraint(row, col);
                isRowEdited = ((AxxTableModel) model).isRowEdited(row);
                isRowDeleted = ((AxxTableModel) model).isRowDeleted(row);
            }
            else if (model instanceof FlippedTableModel)
            {
                pc = ((FlippedTableModel) table.getModel()).getPropertyConstraint(row);
                isRowEdited = false;
                isRowDeleted = false;
            }

            // Falls back to the key's constraint when the model gives none or is neither model
            // type.
            if (pc == null)
            {
                pc = (PropertyConstraint) constraints.get(id);
            }

            if (pc != null && !pc.isEnabled())
            {
                // Edited or deleted rows keep their colour even when the property is disabled.
                if ((isRowEdited || isRowDeleted) == false)
                    comp.setForeground(SystemColor.textInactiveText);
            }
            if (pc == null)
            {
                log.warn("Property constraint is null for: " + id);
            }
        }
        return comp;
    }

    private IAxxCellListener cellListener = new IAxxCellListener()
    {
        private IAxxCellListener lastCell;


        // Returns the renderer at the event's cell if it listens to cell events, and remembers it
        // as lastCell. The lookup goes through the event table's own custom renderer. Null values
        // yield null and leave lastCell unchanged.
        private IAxxCellListener getCell(AxxCellEvent e)
        {
            Object value = e.getValue();
            int row = e.getRow();
            int column = e.getColumn();
            AxxTable table = (AxxTable) e.getSource();
            if (value != null)
            {
                TableCellRenderer r = table.getCustomRenderer().getRenderer(table, value, row, column);
                if (r instanceof IAxxCellListener)
                {
                    return lastCell = (IAxxCellListener) r;
                }
            }
            return null;
        }
        public void cellEntered(AxxCellEvent e)
        {
            IAxxCellListener cell = getCell(e);
            if (cell != null)
            {
                cell.cellEntered(e);
            }
        }
        public void cellExited(AxxCellEvent e)
        {
            // Exit goes to the renderer last entered or moved over, not to the one at the exit
            // cell, so the listener that saw the entry also sees the exit.
            if (lastCell != null)
            {
                lastCell.cellExited(e);
            }
            lastCell = null;
        }
        public void insideCell(AxxCellEvent e)
        {
            IAxxCellListener cell = getCell(e);
            if (cell != null)
            {
                cell.insideCell(e);
            }
        }
    };
}
