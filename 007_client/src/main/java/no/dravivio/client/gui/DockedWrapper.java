package no.dravivio.client.gui;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JRootPane;

/**
 * IFrame of a window shown inside another window, such as a pane of the desktop. The host places
 * the window's component; this frame only acts on that component.
 */
public class DockedWrapper implements IFrame
{
    private DesktopWindow owner;
    private Container content;
    private String title;
    private ImageIcon icon;
    private JButton defaultButton;

    public void setDesktopWindow(DesktopWindow dw)
    {
        owner = dw;
    }

    public DesktopWindow getDesktopWindow()
    {
        return owner;
    }

    public void setContentPane(Container container)
    {
        content = container;
    }

    /**
     * The component of the window: its title pane when titled, else its panel.
     */
    public Container getContentPane()
    {
        return content;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getTitle()
    {
        return title;
    }

    public void setIcon(ImageIcon icon)
    {
        this.icon = icon;
    }

    public ImageIcon getIcon()
    {
        return icon;
    }

    public void setVisible(boolean visible)
    {
        content.setVisible(visible);
        if (content.getParent() != null)
        {
            content.getParent().validate();
        }
    }

    public boolean isVisible()
    {
        return content.isVisible();
    }

    public void toFront()
    {
    }

    /**
     * Takes the component out of its host.
     */
    public void dispose()
    {
        Container parent = content != null ? content.getParent() : null;
        if (parent != null)
        {
            parent.remove(content);
            parent.validate();
            parent.repaint();
        }
    }

    public void setResizable(boolean resizable)
    {
    }

    public void setDefaultButton(JButton button)
    {
        defaultButton = button;
        JRootPane root = content instanceof JComponent ? ((JComponent) content).getRootPane() : null;
        if (root != null)
        {
            root.setDefaultButton(button);
        }
    }

    public JButton getDefaultButton()
    {
        return defaultButton;
    }

    public boolean isNoTitle()
    {
        return false;
    }

    public boolean setNoTitle(boolean noTitle)
    {
        return false;
    }

    public Rectangle getNormalBounds()
    {
        return content.getBounds();
    }

    public int getExtendedState()
    {
        return 0;
    }

    public void setExtendedState(int state)
    {
    }

    public Rectangle getBounds()
    {
        return content.getBounds();
    }

    public void setBounds(Rectangle bounds)
    {
        content.setBounds(bounds);
    }

    public void setSize(int width, int height)
    {
        content.setSize(width, height);
    }

    public Dimension getSize()
    {
        return content.getSize();
    }

    public void setLocation(int x, int y)
    {
        content.setLocation(x, y);
    }

    public Point getLocation()
    {
        return content.getLocation();
    }

    public Insets getInsets()
    {
        return new Insets(0, 0, 0, 0);
    }

    public void setCursor(Cursor cursor)
    {
        content.setCursor(cursor);
    }

    public void validate()
    {
        content.validate();
    }
}
