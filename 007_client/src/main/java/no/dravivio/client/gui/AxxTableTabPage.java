package no.dravivio.client.gui;

import java.util.ArrayList;

import javax.swing.Icon;

import no.dravivio.client.gui.table.AxxTable;
import no.dravivio.client.gui.table.AxxTableModel;
import no.dravivio.client.gui.table.TableManager;

/**
 * A tab showing its own table model in a shared table, such as a duplicated or opened list. The
 * column layout of the tab is kept under its configuration name.
 */
public class AxxTableTabPage extends AxxSimpleTabPage
{
    private final String configName;
    private final AxxTableModel model;

    public AxxTableTabPage(Icon icon, String name, String configName, AxxTableModel model)
    {
        super(icon, name);
        this.configName = configName;
        this.model = model;
    }

    /**
     * The table model of the tab.
     */
    public Object getUserData()
    {
        return model;
    }

    /**
     * Shows the tab's model in the table with the tab's column layout.
     */
    public void updateTable(AxxTable table)
    {
        table.setModel(model);
        TableManager tm = TableManager.getInstance();
        if (tm != null && configName != null)
        {
            ArrayList columns = new ArrayList();
            for (int i = 0; i < model.getColumnCount(); i++)
            {
                columns.add(model.getColumnName(i));
            }
            tm.readTableSettings(configName, columns, table, true);
        }
    }

    /**
     * Keeps the column layout the table has now for the tab.
     */
    public void storeColumns(AxxTable table)
    {
        TableManager tm = TableManager.getInstance();
        if (tm != null && configName != null)
        {
            tm.storeTableSettings(configName, table, true);
        }
    }
}
