/*
 * Popup button for a bookmark folder. It creates an empty popup menu at construction, which
 * getPopupMenu hands out to be filled. It always keeps its label beside the icon, ignores
 * setShowLabel and uses fixed small insets.
 */
package no.dravivio.client.gui;

import java.awt.Insets;

import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;

public class AxxBookmarkFolder extends AxxPopupButton
{
    private JPopupMenu popup;

    public AxxBookmarkFolder(String label)
    {
        super(label,(ImageIcon)null,null);
        this.setPopupMenu(popup = new JPopupMenu());

        setVerticalTextPosition(SwingConstants.CENTER);
        setHorizontalTextPosition(SwingConstants.RIGHT);
    }

    public JPopupMenu getPopupMenu()
    {
        return popup;
    }

    public void setShowLabel(boolean visible)
    {
        // always show the label
    }

    /**
     * Fixed small insets to keep the folder button compact.
     */
    public Insets getInsets()
    {
        return new Insets(2,2,3,2);
    }
}
