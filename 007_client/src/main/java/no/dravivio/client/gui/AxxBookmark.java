/*
 * Bookmark button that keeps its text to the right of the icon; setShowLabel does nothing, so
 * callers cannot hide the text.
 */
package no.dravivio.client.gui;

import javax.swing.SwingConstants;

import no.dravivio.client.gui.action.AxxAction;

public class AxxBookmark extends AxxButton
{
    public AxxBookmark(AxxAction action)
    {
        super(action);

        setVerticalTextPosition(SwingConstants.CENTER);
        setHorizontalTextPosition(SwingConstants.RIGHT);

    }

    public void setShowLabel(boolean visible)
    {
        // always show labels
    }
}
