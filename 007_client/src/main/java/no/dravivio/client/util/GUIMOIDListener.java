package no.dravivio.client.util;

/**
 * Told when the label, icon or state of a {@link GUIMOID} changed.
 */
public interface GUIMOIDListener
{
    void moidUpdate(GUIMOID moid);
}
