package no.dravivio.client.gui;

/**
 * Translation keys of the desktop.
 */
public interface DesktopConstants
{
}
