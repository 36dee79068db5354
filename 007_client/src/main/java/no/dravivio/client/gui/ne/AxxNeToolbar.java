package no.dravivio.client.gui.ne;

import java.awt.Dimension;
import java.awt.event.ActionListener;

import javax.swing.JLabel;

import no.dravivio.client.gui.Toolbar;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.lang.TranslationManager;
import no.dravivio.mgt.MOID;

/**
 * A toolbar for choosing the network element a window works on: a label and an
 * {@link AxxNeComboBox} of the elements with a feature enabled.
 */
public class AxxNeToolbar extends Toolbar
{
    private static final long serialVersionUID = 1L;

    private final AxxNeComboBox combo;

    /**
     * @param feature the feature the elements must have enabled, or null for all
     */
    public AxxNeToolbar(String feature)
    {
        this(feature, "NeToolbar", null);
    }

    /**
     * @param feature the feature the elements must have enabled, or null for all
     * @param id id of the toolbar
     * @param requiredFeature a feature the selected element must also have enabled, or null
     */
    public AxxNeToolbar(String feature, String id, final String requiredFeature)
    {
        super(id != null ? id : "NeToolbar", TranslationManager.getInstance().getString("$NeToolbar.NAME"));
        JLabel label = new JLabel(TranslationManager.getInstance().getString("$NeToolbar.NE") + " ");
        add(label);
        combo = new AxxNeComboBox(feature)
        {
            private static final long serialVersionUID = 1L;

            protected java.util.List readNes()
            {
                java.util.List l = super.readNes();
                if (requiredFeature != null && MgtUtil.getInstance() != null)
                {
                    for (java.util.Iterator i = l.iterator(); i.hasNext();)
                    {
                        if (!MgtUtil.getInstance().isFeatureEnabled((MOID) i.next(), requiredFeature))
                        {
                            i.remove();
                        }
                    }
                }
                return l;
            }
        };
        combo.setPreferredSize(new Dimension(200, combo.getPreferredSize().height));
        combo.setMaximumSize(new Dimension(250, combo.getPreferredSize().height));
        add(combo);
    }

    public AxxNeComboBox getComboBox()
    {
        return combo;
    }

    public MOID getSelectedNE()
    {
        return combo.getSelectedNE();
    }

    public void setSelectedNe(MOID ne)
    {
        combo.setSelectedNe(ne);
    }

    /**
     * Told when another element is selected.
     */
    public void addActionListener(ActionListener l)
    {
        combo.addActionListener(l);
    }

    public void removeActionListener(ActionListener l)
    {
        combo.removeActionListener(l);
    }
}
