package no.dravivio.common;

/**
 * An entry of a {@link History}: an object and the receiver told when the history returns to it.
 */
public class HistoryEvent {

    private final IHistoryReceiver receiver;
    private final Object object;

    /**
     * @param receiver told of moves to this entry
     * @param object what the entry stands for
     */
    public HistoryEvent(IHistoryReceiver receiver, Object object) {
        this.receiver = receiver;
        this.object = object;
    }

    public IHistoryReceiver getReceiver() {
        return receiver;
    }

    public Object getObject() {
        return object;
    }

    public String toString() {
        return String.valueOf(object);
    }
}
