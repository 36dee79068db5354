package no.dravivio.client.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JToggleButton;

/**
 * Button model of a check box that shows and hides a component: selected while the component
 * is visible. As an action listener (for example of a close button) it brings the check box up to
 * date after the component was hidden another way.
 */
public class VisibilityButtonModel extends JToggleButton.ToggleButtonModel implements ActionListener
{
    private final Component component;

    public VisibilityButtonModel(Component component)
    {
        this.component = component;
        component.addComponentListener(new ComponentAdapter()
        {
            public void componentShown(ComponentEvent e)
            {
                fireStateChanged();
            }

            public void componentHidden(ComponentEvent e)
            {
                fireStateChanged();
            }
        });
    }

    public boolean isSelected()
    {
        return component.isVisible();
    }

    public void setSelected(boolean selected)
    {
        if (component.isVisible() != selected)
        {
            component.setVisible(selected);
            Container parent = component.getParent();
            if (parent != null)
            {
                parent.validate();
                parent.repaint();
            }
        }
        fireStateChanged();
    }

    public void actionPerformed(ActionEvent e)
    {
        fireStateChanged();
    }
}
