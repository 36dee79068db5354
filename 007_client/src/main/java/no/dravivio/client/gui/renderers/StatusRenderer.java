package no.dravivio.client.gui.renderers;

import java.awt.Component;

import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import no.dravivio.common.val.Status;

/**
 * Table renderer of the status of a process: a progress bar with the status text.
 */
public class StatusRenderer extends JProgressBar implements TableCellRenderer
{
    public StatusRenderer()
    {
        super(0, 100);
        setStringPainted(true);
        setBorderPainted(false);
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
        if (value instanceof Status)
        {
            Status status = (Status) value;
            setValue(status.getStatus() == Status.FINISHED ? 100 : status.getProgress());
            setString(status.getMsg() != null ? status.getMsg() : Status.getLabel(status.getStatus()));
        }
        else
        {
            setValue(0);
            setString(value != null ? value.toString() : "");
        }
        return this;
    }
}
