package no.dravivio.client.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JToggleButton;

import no.dravivio.common.GUIUtil;

/**
 * A toggle button of toolbars and popups: its border shows only while the mouse is over it or
 * it is selected (auto raise), and its icon may be shown grey until the mouse is over it.
 */
public class AxxToggleButton extends JToggleButton
{
    private boolean autoRaise = true;
    private boolean showGrayIcon = false;
    private Icon colorIcon;

    public AxxToggleButton(Action action)
    {
        super(action);
        init();
    }

    public AxxToggleButton(String text)
    {
        super(AxxLabel.translate(text));
        init();
    }

    public AxxToggleButton(String text, ImageIcon icon)
    {
        super(AxxLabel.translate(text), icon);
        init();
    }

    private void init()
    {
        setFocusable(false);
        setBorderPainted(isSelected());
        addMouseListener(new MouseAdapter()
        {
            public void mouseEntered(MouseEvent e)
            {
                if (isEnabled())
                {
                    setBorderPainted(true);
                    if (showGrayIcon && colorIcon != null)
                    {
                        AxxToggleButton.super.setIcon(colorIcon);
                    }
                }
            }

            public void mouseExited(MouseEvent e)
            {
                if (autoRaise)
                {
                    setBorderPainted(isSelected());
                }
                showIcon();
            }
        });
        addItemListener(new java.awt.event.ItemListener()
        {
            public void itemStateChanged(java.awt.event.ItemEvent e)
            {
                if (autoRaise)
                {
                    setBorderPainted(isSelected() || getModel().isRollover());
                }
            }
        });
    }

    /**
     * Whether the border shows only on mouse over and while selected.
     */
    public void setAutoRaise(boolean autoRaise)
    {
        this.autoRaise = autoRaise;
        setBorderPainted(!autoRaise || isSelected());
    }

    public void setShowGrayIcon(boolean showGray)
    {
        showGrayIcon = showGray;
        showIcon();
    }

    public void setIcon(Icon icon)
    {
        colorIcon = icon;
        showIcon();
    }

    private void showIcon()
    {
        if (showGrayIcon && colorIcon instanceof ImageIcon)
        {
            super.setIcon(GUIUtil.getGrayImage((ImageIcon) colorIcon));
        }
        else
        {
            super.setIcon(colorIcon);
        }
    }
}
