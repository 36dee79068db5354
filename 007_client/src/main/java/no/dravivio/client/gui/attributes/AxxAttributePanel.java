package no.dravivio.client.gui.attributes;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.table.AxxAttributeTableModel;
import no.dravivio.client.gui.table.AxxTable;
import no.dravivio.client.gui.table.TableManager;
import no.dravivio.client.util.Filter;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.ICallback;
import no.dravivio.common.ICleanUp;
import no.dravivio.common.Logger;
import no.dravivio.common.lang.TranslationManager;
import no.dravivio.mgt.MOID;

/**
 * Shows the attributes of one managed object as a name/value table in which they are edited.
 * The attributes shown (and their order) are those of the table settings of the given id, or all
 * attributes when there are none. Changes are applied to the object by {@link #apply()}.
 */
public class AxxAttributePanel extends JPanel implements ICleanUp
{
    private static final long serialVersionUID = 1L;
    private static Logger log = Logger.getLogger(AxxAttributePanel.class);

    private final AxxAttributeTableModel model = new AxxAttributeTableModel();
    private final AxxTable table = new AxxTable(model);
    private final JScrollPane scroll = new JScrollPane(table);
    private final JLabel noMoidLabel = new JLabel("", SwingConstants.CENTER);

    private MOID moid;
    private String configId;
    /** The values as read, by name. */
    private Map loaded = new LinkedHashMap();

    public AxxAttributePanel()
    {
        super(new BorderLayout());
        table.installDefaultCells();
        table.setEditable(true);
        noMoidLabel.setText(TranslationManager.getInstance().getString("$AttributePanel.NO_OBJECT"));
        add(noMoidLabel, BorderLayout.CENTER);
    }

    /**
     * The text shown when there is no object.
     */
    public void setNoMoidText(String text)
    {
        noMoidLabel.setText(text != null ? TranslationManager.getInstance().getString(text) : "");
    }

    public MOID getMOID()
    {
        return moid;
    }

    /**
     * As tall as its rows, so that a layout short of room (GridBagLayout then lays out by the
     * minimum sizes) shrinks the panel beside it instead.
     */
    public Dimension getMinimumSize()
    {
        Dimension min = super.getMinimumSize();
        return new Dimension(min.width, Math.max(min.height, getPreferredSize().height));
    }

    public AxxTable getTable()
    {
        return table;
    }

    /**
     * Shows the attributes of an object; null shows none.
     *
     * @param moid the object, or null
     * @param configId id of the table settings naming the attributes shown, or null for all
     */
    public void setSource(MOID moid, String configId)
    {
        this.moid = moid;
        this.configId = configId;
        model.removeAll();
        loaded = new LinkedHashMap();
        removeAll();
        if (moid == null)
        {
            add(noMoidLabel, BorderLayout.CENTER);
            revalidate();
            repaint();
            return;
        }
        try
        {
            Filter filter = getFilter(configId);
            MgtUtil mgt = MgtUtil.getInstance();
            Map constraints = filter != null ? mgt.getConstraints(moid, filter) : mgt.getConstraints(moid);
            table.setConstraints(constraints);
            Map atts = mgt.getAttributes(moid, filter);
            List names = filter != null ? filter.toArrayList() : new ArrayList(atts.keySet());
            for (Iterator i = names.iterator(); i.hasNext();)
            {
                String name = (String) i.next();
                if (atts.containsKey(name))
                {
                    model.add(name, atts.get(name));
                    loaded.put(name, atts.get(name));
                }
            }
            model.clearMarkedRows();
        }
        catch (final Exception e)
        {
            log.error("Unable to read the attributes of " + moid, e);
            model.removeAll();
            loaded = new LinkedHashMap();
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    DesktopWindow dw = DesktopWindow.getDesktopWindow(AxxAttributePanel.this);
                    if (dw != null)
                    {
                        dw.showExceptionDialog("Unable to read attributes", e);
                    }
                }
            });
        }
        // the panel asks the height of its rows (not the table's default), so it keeps them shown
        // beside a panel that takes the rest
        Dimension view = table.getPreferredScrollableViewportSize();
        table.setPreferredScrollableViewportSize(new Dimension(view.width,
                Math.max(1, model.getRowCount()) * table.getRowHeight()));
        add(scroll, BorderLayout.CENTER);
        revalidate();
        repaint();
    }

    private Filter getFilter(String id)
    {
        if (id == null || TableManager.getInstance() == null)
        {
            return null;
        }
        List order = TableManager.getInstance().getOrder(id);
        if (order == null || order.isEmpty())
        {
            return null;
        }
        List hidden = TableManager.getInstance().getHidden(id);
        ArrayList names = new ArrayList();
        for (Iterator i = order.iterator(); i.hasNext();)
        {
            Object name = i.next();
            if (hidden == null || !hidden.contains(name))
            {
                names.add(name);
            }
        }
        return new Filter(Filter.INCLUDE, names.toArray());
    }

    /**
     * The attributes whose values differ from those read, by name.
     */
    public Map getChanges()
    {
        if (table.isEditing())
        {
            table.getCellEditor().stopCellEditing();
        }
        Map changes = new LinkedHashMap();
        for (int row = 0; row < model.getRowCount(); row++)
        {
            String name = String.valueOf(model.getValueAt(row, 0));
            Object value = model.getValueAt(row, 1);
            Object old = loaded.get(name);
            if (value == null ? old != null : !value.equals(old))
            {
                changes.put(name, value);
            }
        }
        return changes;
    }

    public boolean hasChanges()
    {
        return moid != null && !getChanges().isEmpty();
    }

    /**
     * Forgets the changes: the values shown count as read.
     */
    public void clearEditedRows()
    {
        for (int row = 0; row < model.getRowCount(); row++)
        {
            loaded.put(String.valueOf(model.getValueAt(row, 0)), model.getValueAt(row, 1));
        }
        model.clearMarkedRows();
        table.repaint();
    }

    /**
     * Sets the changed attributes on the object.
     */
    public void apply()
    {
        apply(null);
    }

    /**
     * Sets the changed attributes on the object in the background; the callback is called on the
     * event thread with the object once they are set (not when setting fails).
     */
    public void apply(final ICallback callback)
    {
        final MOID target = moid;
        final Map changes = getChanges();
        if (target == null)
        {
            return;
        }
        Thread t = new Thread("AttributePanel.apply")
        {
            public void run()
            {
                try
                {
                    if (!changes.isEmpty())
                    {
                        MgtUtil.getInstance().setAttributes(target, changes);
                    }
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            if (target == moid)
                            {
                                loaded.putAll(changes);
                                if (!table.isEditing() && getChanges().isEmpty())
                                {
                                    clearEditedRows();
                                }
                            }
                            if (callback != null)
                            {
                                callback.call(target);
                            }
                        }
                    });
                }
                catch (final Exception e)
                {
                    log.error("Unable to set the attributes of " + target, e);
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            DesktopWindow dw = DesktopWindow.getDesktopWindow(AxxAttributePanel.this);
                            if (dw != null)
                            {
                                dw.showExceptionDialog("Unable to set attributes", e);
                            }
                        }
                    });
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    /**
     * Reads the attributes again.
     */
    public void refresh()
    {
        setSource(moid, configId);
    }

    public void cleanUp()
    {
        model.removeAll();
        moid = null;
    }
}
