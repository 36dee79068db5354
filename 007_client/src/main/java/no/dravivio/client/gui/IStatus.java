package no.dravivio.client.gui;

/**
 * Receiver of status information: a text, a progress value and values of named status items.
 * A progress of -2 shows an indeterminate progress, 0 hides it.
 */
public interface IStatus
{
    void setStatus(Object id, Object value);

    void setStatusProgress(int value);

    void setStatusText(String text);

    /**
     * @param mode how long the text is shown, as the status bar interprets it
     */
    void setStatusText(String text, int mode);
}
