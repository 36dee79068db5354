package no.dravivio.client.gui;

import java.awt.Dimension;

import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

/**
 * Separator for menus and toolbars: vertical and narrow in a toolbar, horizontal elsewhere.
 */
public class AxxSeparator extends JSeparator
{
    public AxxSeparator()
    {
        super(SwingConstants.HORIZONTAL);
    }

    public void addNotify()
    {
        super.addNotify();
        setOrientation(getParent() instanceof JToolBar ? SwingConstants.VERTICAL : SwingConstants.HORIZONTAL);
    }

    public Dimension getPreferredSize()
    {
        if (getOrientation() == SwingConstants.VERTICAL)
        {
            return new Dimension(6, 16);
        }
        return super.getPreferredSize();
    }

    public Dimension getMaximumSize()
    {
        return getOrientation() == SwingConstants.VERTICAL ? new Dimension(6, Short.MAX_VALUE) : super.getMaximumSize();
    }
}
