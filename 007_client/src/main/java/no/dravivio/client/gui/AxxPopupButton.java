package no.dravivio.client.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;

import no.dravivio.common.resource.ResourceService;

/**
 * A button that shows a popup menu below itself when pressed.
 */
public class AxxPopupButton extends AxxButton
{
    private JPopupMenu popupMenu;

    public AxxPopupButton(String label, ImageIcon icon, JPopupMenu menu)
    {
        super(label, icon);
        popupMenu = menu;
        addMouseListener(new MouseAdapter()
        {
            public void mousePressed(MouseEvent e)
            {
                if (isEnabled() && popupMenu != null)
                {
                    popupMenu.show(AxxPopupButton.this, 0, getHeight());
                }
            }
        });
    }

    /**
     * A popup button with the icon of the given image name.
     */
    public AxxPopupButton(String label, String iconName, JPopupMenu menu)
    {
        this(label, iconName != null ? ResourceService.getInstance().getImage(iconName) : null, menu);
    }

    public JPopupMenu getPopupMenu()
    {
        return popupMenu;
    }

    public void setPopupMenu(JPopupMenu menu)
    {
        popupMenu = menu;
    }
}
