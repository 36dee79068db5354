/*
 * Chooses a per-cell editor for AxxTable cells and forwards the editing lifecycle to it. getEditor
 * keys each cell by row id (flipped or direction-1 attribute models) or by column name. It tries
 * editors registered for that key, then editors registered for the value's class, and finally
 * applies the PropertyConstraint for the key, which may veto editing. getTableCellEditorComponent
 * stores the chosen delegate in a field, and getCellEditorValue, stopCellEditing and
 * cancelCellEditing all act on that stored delegate, so they rely on the component call having run
 * first.
 */
package no.dravivio.client.gui.table;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableModel;

import no.dravivio.client.appl.attributes.FlippedTableModel;

public class CustomEditor extends AbstractCellEditor
    implements TableCellEditor
{

    /**
     * Editors keyed by row id or column name; these win over class editors.
     */
    protected HashMap idEditors = new HashMap();
    /**
     * Editors keyed by the value's exact runtime class; a subclass of a registered class finds
     * nothing, since the lookup uses getClass on a HashMap.
     */
    protected HashMap classEditors = new HashMap();

    /**
     * Maps a row id or column name to its PropertyConstraint; null turns off all constraint
     * checks.
     */
    protected Map constraints = null;

    /**
     * Delegate chosen by the latest getTableCellEditorComponent call; null when that call found no
     * editor.
     */
    private TableCellEditor editor;
    /**
     * Clicks needed to start editing an unselected row, used when the delegate does not supply its
     * own count.
     */
    private int clickCount = 2;

    private AxxExceptionTableCell exceptionEditor = new AxxExceptionTableCell();

    protected AxxTable table;


    public CustomEditor(AxxTable table)
    {
        this.table = table;
    }


    public void addEditor(Object id, TableCellEditor editor)
    {
        idEditors.put(id, editor);
    }

    public void addEditor(Class id, TableCellEditor editor)
    {
        classEditors.put(id, editor);
    }

    public Map getClassEditors()
    {
        return classEditors;
    }

    public Map getIdEditors()
    {
        return idEditors;
    }

    public void setConstraints(Map constraints)
    {
        this.constraints = constraints;
    }

    public Map getConstraints()
    {
        return constraints;
    }

    public TableCellEditor getEditor(JTable table, Object value, int row, int column)
    {
        // Exception values get the exception editor at once, skipping both lookups and the
        // constraint checks.
        if (value instanceof Exception)
        {
            return exceptionEditor;
        }

        TableCellEditor editor = null;
        TableModel model = table.getModel();
        int dir = ((AxxTable) table).getDirection();

        Object id = null;
        if (model instanceof FlippedTableModel)
        {
            id = ((FlippedTableModel) model).getRowId(row);
        }
        else if (dir == 1)
        {
            id = ((AxxAttributeTableModel) model).getRowId(row);

        }
        else
        {
            id = table.getColumnName(column);
        }

        editor = (TableCellEditor) idEditors.get(id);

        if (editor == null)
        {
            if (value != null)
            {
                // In direction 1, column 0 gets no class-based editor, so it is editable only when
                // an id editor is registered for that row.
                if (!(dir == 1 && column == 0))
                {
                    editor = (TableCellEditor) classEditors.get(value.getClass());
                }
            }
        }


        if (constraints != null)
        {
            // pc may be null here; then nothing is vetoed and a constraint-aware editor is given
            // null.
            PropertyConstraint pc = (PropertyConstraint) constraints.get(id);
            // Can property be added
            if (pc != null)
            {
                // A creatable property stays editable on a row the model lists as newly added,
                // even if it is not editable otherwise.
                if (model instanceof AxxTableModel && pc.isCreatable()
                    && ((AxxTableModel) model).getAddedRows().containsKey(((AxxTableModel) model).getRow(row)))
                {
                    // editable row
                }
                else if (!pc.isEditable())
                {
                    // A non-editable property still returns its editor when it is a hyperlink;
                    // otherwise null marks the cell as not editable.
                    if (!pc.isHyperlink())
                    {
                        return null;
                    }
                }
            }
            if (editor != null)
            {
                if (editor instanceof IAxxTableCellConstraints)
                {
                    ((IAxxTableCellConstraints) editor).setEditorConstraints(pc);
                }
            }
        }

        return editor;
    }

    public Component getTableCellEditorComponent(
        JTable table,
        Object value,
        boolean isSelected,
        int row,
        int column)
    {
        if (((AxxTable) table).isEditable())
        {
            // Commits any edit still open in the table before the delegate field is replaced.
            table.editingStopped(null);

            editor = getEditor(table, value, row, column);
            Component comp;
            if (editor != null)
            {
                comp = editor.getTableCellEditorComponent(table, value, isSelected, row, column);
            }
            else
            {
                comp = null;
            }
            return comp;
        }
        return null;
    }


    public Object getCellEditorValue()
    {
        return editor.getCellEditorValue();
    }

    public boolean isCellEditable(EventObject event)
    {
        // A flipped model never starts editing, whatever the event.
        if (this.table.getModel() instanceof FlippedTableModel)
        {
            return false;
        }

        if (event instanceof MouseEvent)
        {
            JTable table = (JTable) event.getSource();
            MouseEvent e = (MouseEvent) event;

            Point p = e.getPoint();
            int row = table.rowAtPoint(p);
            int col = table.columnAtPoint(p);
            int click = e.getClickCount();
            int count = clickCount;

            Object value =
                table.getModel().getValueAt(
                    row,
                    table.getColumnModel().getColumn(col).getModelIndex());

            ListSelectionModel model = table.getSelectionModel();
            // Resolved per event so the click count can come from the cell's own editor.
            TableCellEditor editor = getEditor(table, value, row, col);

            if (editor instanceof IAxxTableCellEditor)
            {
                count = ((IAxxTableCellEditor) editor).getClickCountToStart();
            }
            // A row that is already selected needs one click fewer: with a count of 2, a single
            // click starts editing on a selected row, but an unselected row needs a double click.
            if (model.isSelectedIndex(row) && click >= count - 1)
            {
                return true;
            }
            else
            {
                if (click >= count)
                {
                    return true;
                }
            }
        }
        else if (event instanceof KeyEvent)
        {
            // Of key events only Enter starts editing; other event types fall through to false.
            return (((KeyEvent) event).getKeyCode() == KeyEvent.VK_ENTER);
        }

        return false;
    }

    public boolean isCellEditable(int row, int column)
    {
        Object value =
            table.getModel().getValueAt(
                row,
                table.getColumnModel().getColumn(column).getModelIndex());

        TableCellEditor editor = getEditor(table, value, row, column);

        // A cell counts as editable exactly when getEditor finds an editor, so a constraint veto
        // also makes it read-only.
        return (editor != null);
    }

    public void setClickCountToStart(int count)
    {
        clickCount = count;
    }

    /* (non-Javadoc)
     * @see javax.swing.AbstractCellEditor#stopCellEditing()
     */
    public boolean stopCellEditing()
    {
        if (editor != null)
        {
            // The delegate may refuse to stop; then listeners are not told and editing stays open.
            if (!editor.stopCellEditing())
            {
                return false;
            }
        }
        return super.stopCellEditing();

    }

    /* (non-Javadoc)
     * @see javax.swing.AbstractCellEditor#cancelCellEditing()
     */
    public void cancelCellEditing()
    {
        if (editor != null)
        {
            // The delegate is cancelled before super notifies the table's listeners.
            editor.cancelCellEditing();
        }
        super.cancelCellEditing();
    }
}
