package no.dravivio.client.gui.renderers;

import javax.swing.table.DefaultTableCellRenderer;

import no.dravivio.client.gui.table.CellWrapper;
import no.dravivio.client.util.GUIMOID;
import no.dravivio.mgt.MOID;

/**
 * Table renderer of cells holding several values: the values separated by " / ", objects by
 * their labels.
 */
public class CellWrapperRenderer extends DefaultTableCellRenderer
{
    protected void setValue(Object value)
    {
        if (!(value instanceof CellWrapper))
        {
            setText(value != null ? value.toString() : "");
            return;
        }
        Object[] data = ((CellWrapper) value).getData();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < data.length; i++)
        {
            if (i > 0)
            {
                sb.append(" / ");
            }
            Object o = data[i];
            sb.append(o instanceof MOID ? GUIMOID.getInstance((MOID) o).getLabel() : (o != null ? o.toString() : ""));
        }
        setText(sb.toString());
    }
}
