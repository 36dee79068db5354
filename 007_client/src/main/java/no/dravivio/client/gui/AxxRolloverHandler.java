package no.dravivio.client.gui;

import java.awt.Component;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.JComponent;

/**
 * Paints the border of a toolbar button only while the mouse is over it.
 */
public class AxxRolloverHandler extends MouseAdapter
{
    /**
     * Handles the buttons of the container, present and added later.
     */
    public void install(JComponent container)
    {
        Component[] comps = container.getComponents();
        for (int i = 0; i < comps.length; i++)
        {
            attach(comps[i]);
        }
        container.addContainerListener(new ContainerAdapter()
        {
            public void componentAdded(ContainerEvent e)
            {
                attach(e.getChild());
            }

            public void componentRemoved(ContainerEvent e)
            {
                e.getChild().removeMouseListener(AxxRolloverHandler.this);
            }
        });
    }

    private void attach(Component c)
    {
        if (c instanceof AbstractButton && !(c instanceof AxxButton))
        {
            ((AbstractButton) c).setBorderPainted(false);
            c.addMouseListener(this);
        }
    }

    public void mouseEntered(MouseEvent e)
    {
        AbstractButton b = (AbstractButton) e.getSource();
        if (b.isEnabled())
        {
            b.setBorderPainted(true);
        }
    }

    public void mouseExited(MouseEvent e)
    {
        ((AbstractButton) e.getSource()).setBorderPainted(false);
    }
}
