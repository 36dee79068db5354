package no.dravivio.client.gui;

import java.util.EventObject;

/**
 * The mouse entering, leaving or moving in a table cell: the cell's row, column and value.
 */
public class AxxCellEvent extends EventObject
{
    private final int row;
    private final int column;
    private final Object value;

    public AxxCellEvent(Object source, int row, int column, Object value)
    {
        super(source);
        this.row = row;
        this.column = column;
        this.value = value;
    }

    public int getRow()
    {
        return row;
    }

    public int getColumn()
    {
        return column;
    }

    public Object getValue()
    {
        return value;
    }
}
