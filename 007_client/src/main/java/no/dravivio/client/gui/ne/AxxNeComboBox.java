package no.dravivio.client.gui.ne;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import no.dravivio.client.util.GUIMOID;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.Logger;
import no.dravivio.mgt.MOID;

/**
 * A combo box of the network elements (as {@link GUIMOID}s, sorted by label), optionally only
 * those with a feature enabled. The list is read in the background when the box is made.
 */
public class AxxNeComboBox extends JComboBox
{
    private static final long serialVersionUID = 1L;
    private static Logger log = Logger.getLogger(AxxNeComboBox.class);

    private final String feature;
    private MOID pendingSelection;
    private boolean loaded;

    /**
     * @param feature the feature the elements must have enabled, or null for all
     */
    public AxxNeComboBox(String feature)
    {
        this.feature = feature;
        setModel(new DefaultComboBoxModel());
        reload();
    }

    public String getFeature()
    {
        return feature;
    }

    /**
     * Reads the list of network elements again.
     */
    public void reload()
    {
        Thread t = new Thread("AxxNeComboBox")
        {
            public void run()
            {
                final List nes = readNes();
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        fill(nes);
                    }
                });
            }
        };
        t.setDaemon(true);
        t.start();
    }

    /**
     * The network elements offered, as GUIMOIDs.
     */
    protected List readNes()
    {
        List result = new ArrayList();
        MgtUtil mgt = MgtUtil.getInstance();
        if (mgt == null)
        {
            return result;
        }
        try
        {
            List moids = new ArrayList();
            if (feature != null)
            {
                List l = mgt.getNeRoots(feature);
                if (l != null)
                {
                    moids.addAll(l);
                }
            }
            else
            {
                List domains = mgt.getAllDomains();
                if (domains != null)
                {
                    for (Iterator i = domains.iterator(); i.hasNext();)
                    {
                        List l = mgt.getNeListForDomain((MOID) i.next());
                        if (l != null)
                        {
                            for (Iterator j = l.iterator(); j.hasNext();)
                            {
                                Object ne = j.next();
                                if (!moids.contains(ne))
                                {
                                    moids.add(ne);
                                }
                            }
                        }
                    }
                }
            }
            for (Iterator i = moids.iterator(); i.hasNext();)
            {
                result.add(GUIMOID.getInstance((MOID) i.next()));
            }
            Collections.sort(result, new Comparator()
            {
                public int compare(Object a, Object b)
                {
                    return String.valueOf(((GUIMOID) a).getLabel()).compareToIgnoreCase(String.valueOf(((GUIMOID) b).getLabel()));
                }
            });
        }
        catch (Exception e)
        {
            log.error("Unable to list the network elements", e);
        }
        return result;
    }

    private void fill(List nes)
    {
        MOID keep = pendingSelection != null ? pendingSelection : getSelectedNE();
        DefaultComboBoxModel model = new DefaultComboBoxModel(nes.toArray());
        model.setSelectedItem(null);
        setModel(model);
        loaded = true;
        pendingSelection = null;
        if (keep != null)
        {
            setSelectedNe(keep);
        }
    }

    /**
     * The network element selected, or null.
     */
    public MOID getSelectedNE()
    {
        Object o = getSelectedItem();
        return o instanceof MOID ? (MOID) o : null;
    }

    /**
     * Selects a network element; one not listed is added. Before the list is read, the
     * selection is made once it is.
     */
    public void setSelectedNe(MOID ne)
    {
        if (!loaded)
        {
            pendingSelection = ne;
            return;
        }
        if (ne == null)
        {
            setSelectedItem(null);
            return;
        }
        for (int i = 0; i < getItemCount(); i++)
        {
            if (ne.equals(getItemAt(i)))
            {
                setSelectedIndex(i);
                return;
            }
        }
        GUIMOID g = GUIMOID.getInstance(ne);
        addItem(g);
        setSelectedItem(g);
    }
}
