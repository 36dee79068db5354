package no.dravivio.bs.dyndata;

import java.io.Serializable;

import no.dravivio.mgt.MOID;

/**
 * A source of data of a {@link DataSubscription}: one managed object (or a set of them, given
 * by a filter) whose changes are reported to the subscription's listener.
 */
public abstract class DataSource implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private final MOID moid;
    private DataSubscription subscription;

    protected DataSource(MOID moid, String id) {
        this.moid = moid;
        this.id = id;
    }

    /**
     * The id given to the reports of this source, unique within its subscription.
     */
    public String getId() {
        return id;
    }

    /**
     * Changes the id; the subscription it belongs to is told.
     */
    public void setId(String id) {
        String oldId = this.id;
        this.id = id;
        if (subscription != null) {
            subscription.changeId(this, oldId);
        }
    }

    public MOID getMoid() {
        return moid;
    }

    public DataSubscription getSubscription() {
        return subscription;
    }

    void setSubscription(DataSubscription subscription) {
        this.subscription = subscription;
    }

    /**
     * One of the TYPE_ constants of {@link DataChangeReport}.
     */
    public abstract int getType();

    /**
     * Called by the service once the subscription is added, with the status of the source (one
     * of the STATUS_ constants of {@link DataChangeReport}).
     */
    public abstract void init(int status);

    /**
     * Sends a report of this source to the subscription's listener.
     */
    protected void fireChange(int type, Object value, int status) {
        DataChangeReport report = new DataChangeReport(subscription.getId(), id, moid, type, value, status);
        subscription.fireChangeReport(report);
    }
}
