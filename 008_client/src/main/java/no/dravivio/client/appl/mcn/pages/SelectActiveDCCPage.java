/*
 * A wizard step that reuses DCCPage's table to list DCC channels and lets the user mark each one
 * active, with Select All and Select None buttons. The constructor passes the table key and the
 * column list to DCCPage. getComponent then sets an ActiveDCCTableModel on the inherited table,
 * installs ActiveDCCEditor as both renderer and editor for the Active column, and swaps the
 * inherited btn for the two buttons. readTableSettings narrows the column constraints to those of
 * the "DCC" managed object, forces an explicit constraint on Active, and stores the settings under
 * the class name.
 */
package no.dravivio.client.appl.mcn.pages;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;

import no.dravivio.bs.BSLookup;
import no.dravivio.client.appl.mcn.pages.dcc.ActiveDCCEditor;
import no.dravivio.client.appl.mcn.pages.dcc.ActiveDCCTableModel;
import no.dravivio.client.appl.mcn.pages.dcc.Setup;
import no.dravivio.client.gui.table.PropertyConstraint;
import no.dravivio.client.gui.table.TableManager;
import no.dravivio.client.util.ConvUtil;
import no.dravivio.client.util.Filter;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.Logger;
import no.dravivio.common.resource.ResourceService;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.MOID;

public class SelectActiveDCCPage extends DCCPage
{
    public SelectActiveDCCPage()
    {
        super("ACTIVEDCCTABLE", new Filter(0, new String[] 
    { "Active", "Id", "DccType", "Slot", "Port", "Description" }));
    }

    public String getId()
    {
        return "ACTIVE_DCC_CHANNELS";
    }

    public Icon getSmallIcon()
    {
        return ResourceService.getInstance().getImage("hw/DccEncapsulation.gif");
    }

    public String getName()
    {
        return "Active DCC Channels";
    }

    public Icon getIcon()
    {
        return ResourceService.getInstance().getImage("large/DCC.gif");
    }

    public String getDescription()
    {
        return "This step allows you to select the DCC channels you want to use for IP Broadcast.";
    }

    public Component getComponent()
    {
        if (panel == null)
        {
            super.getComponent();
            // super.getComponent runs first so that table, filter and the center panel already
            // exist; the model is then replaced by one that uses the same "ACTIVEDCCTABLE" key.
            model = new ActiveDCCTableModel(mgr, "ACTIVEDCCTABLE", filter);
            table.setModel(model);

            table.addRenderer("Active", new ActiveDCCEditor());
            table.addEditor("Active", new ActiveDCCEditor());

            JButton select = new JButton("Select All");
            JButton deselect = new JButton("Select None");

            JPanel center = (JPanel) getCenter();
            // The inherited btn is removed from the center panel, and the two buttons sit side by
            // side in row 1: Select All spans columns 0 and 1 anchored to the right, and Select
            // None sits in column 2 anchored to the left.
            center.remove(btn);
            center.add(select, new GridBagConstraints(0, 1, 2, 1, 1, 0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(10,
                    0, 0, 10), 0, 0));
            center.add(deselect, new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(
                    10, 0, 0, 0), 0, 0));

            select.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    check(true);
                }
            });
            deselect.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    check(false);
                }
            });
        }
        return panel;
    }

    /**
     * Sets every row's Active enum to 2 when enabled is true and to 1 otherwise, changing only
     * rows that differ. For example, with rows holding 1, 2, 1 and check(true), rows 0 and 2
     * receive a clone set to 2 through model.setValueAt, and row 1 is left alone. The enum held in
     * a row is cloned rather than changed in place, and a row with no Active value throws on
     * en.value().
     */
    private void check(boolean enabled)
    {
        int num = model.getRowCount();
        int val = enabled ? 2 : 1;

        for (int i = 0; i < num; i++)
        {
            Map row = model.getRow(i);
            AxxEnum en = (AxxEnum) row.get("Active");
            if (val != en.value())
            {
                AxxEnum newEnum = (AxxEnum) en.clone();
                newEnum.setValue(val);
                model.setValueAt(newEnum, "Active", i);
            }
        }
        // Repaints the whole table so every changed Active cell is redrawn.
        table.repaint();
    }

    /**
     * Any failure is logged only, and the table keeps the filter it was built with.
     */
    protected void readTableSettings()
    {
        try
        {
            MOID moid = (MOID) getApplicationContext().get(MOID.class);

            MOID m = BSLookup.getMBeanByAlias("DCC", moid.getResourceId());
            
            Filter f = new Filter(0, MgtUtil.getInstance().getConstraints(m));
            f.retainAll(filter);
            
            // Make sure we have correct constraints for the Active attribute
            f.put("Active", new PropertyConstraint(new AxxEnum(), Setup.class.getName(), true, false, false, false));
            
            // Settings are stored under the class name, not under the model's "ACTIVEDCCTABLE"
            // key.
            TableManager.getInstance().readTableSettings(getClass().getName(), ConvUtil.toArrayList(f), table, true);
            table.setConstraints(f);
            model.setFilter(f);
        }
        catch (Throwable t)
        {
            Logger.getLogger().error("Unable to get table constraints", t);
        }
    }

    protected Filter getFilter()
    {
        return filter;
    }
}
