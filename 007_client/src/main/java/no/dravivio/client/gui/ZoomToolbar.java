package no.dravivio.client.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

import no.dravivio.client.gui.map.MapView;
import no.dravivio.client.gui.template.cmd.Zoom100Action;
import no.dravivio.client.gui.template.cmd.ZoomInAction;
import no.dravivio.client.gui.template.cmd.ZoomOutAction;

/**
 * Toolbar zooming a map view through fixed levels (25% to 400%; level 3 is 100%): zoom out,
 * a combo of the levels, zoom in and back to 100%.
 */
public class ZoomToolbar extends Toolbar implements IZoomable
{
    private static final double[] LEVELS = {0.25, 0.5, 0.75, 1.0, 1.5, 2.0, 4.0};

    private final MapView view;
    private final JComboBox combo = new JComboBox();
    private int level = 3;
    private boolean adjusting = false;

    public ZoomToolbar(ApplicationContext context, MapView view)
    {
        super("Zoom", "$ZOOM");
        this.view = view;
        setConstraints(new ToolbarConstraints(-1, 0));
        for (int i = 0; i < LEVELS.length; i++)
        {
            combo.addItem((int) (LEVELS[i] * 100) + "%");
        }
        combo.setSelectedIndex(level);
        combo.setMaximumSize(combo.getPreferredSize());
        combo.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                if (!adjusting)
                {
                    zoom(combo.getSelectedIndex());
                }
            }
        });
        addAction(context.getAction(ZoomOutAction.class));
        add(combo);
        addAction(context.getAction(ZoomInAction.class));
        addAction(context.getAction(Zoom100Action.class));
    }

    private void addAction(no.dravivio.client.gui.action.AxxAction action)
    {
        if (action != null)
        {
            add(action);
        }
    }

    /**
     * Zooms the view to the level with the given index.
     */
    public void zoom(int index)
    {
        level = Math.max(0, Math.min(LEVELS.length - 1, index));
        view.setZoomFactor(LEVELS[level]);
        adjusting = true;
        combo.setSelectedIndex(level);
        adjusting = false;
        view.revalidate();
        view.repaint();
    }

    public void zoomIn()
    {
        zoom(level + 1);
    }

    public void zoomOut()
    {
        zoom(level - 1);
    }
}
