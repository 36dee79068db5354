package no.dravivio.client.gui;

import javax.swing.border.EmptyBorder;

/**
 * Empty room around a component.
 */
public class AxxInsetBorder extends EmptyBorder
{
    public AxxInsetBorder(int top, int left, int bottom, int right)
    {
        super(top, left, bottom, right);
    }
}
