package no.dravivio.common;

/**
 * Receiver of the moves through a {@link History}.
 */
public interface IHistoryReceiver {

    /**
     * The history went back to the event.
     *
     * @param event the new current event
     */
    public void back(HistoryEvent event);

    /**
     * The history went forward to the event.
     *
     * @param event the new current event
     */
    public void forward(HistoryEvent event);

    /**
     * Asks whether the current event may be left.
     *
     * @param event the current event
     * @return false to keep it
     */
    public boolean currentWillChange(HistoryEvent event);
}
