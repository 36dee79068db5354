package no.dravivio.client.gui.action;

/**
 * Told when an object in an application context is added, updated, activated or deactivated.
 */
public interface IContextChangeListener
{
    void contextChanged(ContextChangeEvent e);
}
