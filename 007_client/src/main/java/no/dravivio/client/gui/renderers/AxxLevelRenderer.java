package no.dravivio.client.gui.renderers;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

/**
 * A table cell renderer that indents a value by its level, the index of the first of the level
 * classes it is an instance of (subclasses may compute it otherwise).
 */
public class AxxLevelRenderer extends DefaultTableCellRenderer
{
    private static final long serialVersionUID = 1L;

    /** Pixels of indent per level. */
    public static final int INDENT = 16;

    /** The classes of the levels, the top level first. */
    protected Class[] levels;
    /** The model of the table rendered. */
    private TableModel model;

    public AxxLevelRenderer(TableModel model, Class[] levels)
    {
        this.model = model;
        this.levels = levels != null ? levels : new Class[0];
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column)
    {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        int level = value != null ? getLevel(value) : 0;
        setBorder(new EmptyBorder(0, 2 + level * INDENT, 0, 2));
        return this;
    }

    /**
     * The index of the first level class the value is an instance of; 0 when none.
     */
    protected int getLevel(Object value)
    {
        for (int i = 0; i < levels.length; i++)
        {
            if (levels[i].isInstance(value))
            {
                return i;
            }
        }
        return 0;
    }
}
