package no.dravivio.client.gui;

import java.awt.Rectangle;

import javax.swing.Icon;

/**
 * One tab of a {@link TabPages} row: a name, an optional icon and a blink count (above 0 while
 * the tab blinks to draw attention). The row keeps the tab's place in {@link #rect}.
 */
public class AxxSimpleTabPage
{
    /** Where the tab is drawn, set by the tab row. */
    public Rectangle rect;

    private String name;
    private Icon icon;
    private int blinkCount = 0;

    public AxxSimpleTabPage(String name)
    {
        this.name = name;
    }

    public AxxSimpleTabPage(Icon icon, String name)
    {
        this.icon = icon;
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public Icon getIcon()
    {
        return icon;
    }

    public int getBlinkCount()
    {
        return blinkCount;
    }

    public void setBlinkCount(int count)
    {
        blinkCount = count;
    }

    public String toString()
    {
        return name;
    }
}
