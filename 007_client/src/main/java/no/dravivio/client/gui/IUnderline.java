package no.dravivio.client.gui;

/**
 * A label whose text is shown underlined while {@link #isUnderlineOn()} holds.
 */
public interface IUnderline
{
    boolean isUnderlineOn();
}
