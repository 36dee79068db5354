package no.dravivio.common;

/**
 * Receiver of the progress and status of a running task.
 */
public interface IStatusFeedback {

    /**
     * @param text status text
     */
    public void setStatusText(String text);

    /**
     * @param text status text
     * @param mode how the text is shown, as the receiver defines it
     */
    public void setStatusText(String text, int mode);

    /**
     * @param progress progress in percent; a negative value means unknown progress
     */
    public void setStatusProgress(int progress);

    /**
     * Reports the status of one item of the task.
     *
     * @param id the item
     * @param statusValue its status
     */
    public void setStatus(Object id, Object statusValue);
}
