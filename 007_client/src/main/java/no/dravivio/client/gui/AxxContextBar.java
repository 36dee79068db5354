package no.dravivio.client.gui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A vertical bar of context panels (such as lists of links), one of which is marked selected.
 */
public class AxxContextBar extends JPanel
{
    private Component selected;

    public AxxContextBar()
    {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    }

    public void addContext(Component context)
    {
        if (context instanceof JComponent)
        {
            ((JComponent) context).setAlignmentX(LEFT_ALIGNMENT);
        }
        add(context);
        revalidate();
    }

    public void setSelected(Component context)
    {
        if (selected instanceof JComponent)
        {
            ((JComponent) selected).setBorder(null);
        }
        selected = context;
        if (context instanceof JComponent)
        {
            ((JComponent) context).setBorder(BorderFactory.createLineBorder(new Color(0x80, 0x80, 0xc0)));
        }
        repaint();
    }
}
