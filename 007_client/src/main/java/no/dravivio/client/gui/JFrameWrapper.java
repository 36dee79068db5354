package no.dravivio.client.gui;

import java.awt.Container;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;

/**
 * JFrame adapter for IFrame: a window of its own. Closing it is handed to the owning
 * DesktopWindow, which applies its close operation.
 */
public class JFrameWrapper extends JFrame implements IFrame
{
    private DesktopWindow owner;
    private ImageIcon icon;
    private Rectangle normalBounds;

    public JFrameWrapper()
    {
        super.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                if (owner != null)
                {
                    owner.closeWindow();
                }
                else
                {
                    dispose();
                }
            }
        });
        // The bounds in normal state are kept while the frame is maximized.
        addComponentListener(new ComponentAdapter()
        {
            public void componentResized(ComponentEvent e)
            {
                keepNormalBounds();
            }

            public void componentMoved(ComponentEvent e)
            {
                keepNormalBounds();
            }
        });
    }

    private void keepNormalBounds()
    {
        if (getExtendedState() == Frame.NORMAL)
        {
            normalBounds = getBounds();
        }
    }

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
        if (container != null)
        {
            container.setVisible(true);
            super.setContentPane(container);
        }
    }

    public ImageIcon getIcon()
    {
        return icon;
    }

    public void setIcon(ImageIcon icon)
    {
        this.icon = icon;
        setIconImage(icon != null ? icon.getImage() : null);
    }

    public void setDefaultButton(JButton button)
    {
        getRootPane().setDefaultButton(button);
    }

    public JButton getDefaultButton()
    {
        return getRootPane().getDefaultButton();
    }

    public boolean isNoTitle()
    {
        return isUndecorated();
    }

    /**
     * The title bar can only be removed before the frame is first shown.
     */
    public boolean setNoTitle(boolean noTitle)
    {
        if (!isDisplayable())
        {
            setUndecorated(noTitle);
        }
        return isUndecorated();
    }

    public Rectangle getNormalBounds()
    {
        return normalBounds != null ? new Rectangle(normalBounds) : getBounds();
    }
}
