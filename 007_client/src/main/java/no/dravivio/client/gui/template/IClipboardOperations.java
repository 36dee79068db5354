package no.dravivio.client.gui.template;

/**
 * Clipboard operations of the active part of a window (Cut, Copy and Paste actions).
 */
public interface IClipboardOperations {

    void cut();

    void copy();

    void paste();
}
