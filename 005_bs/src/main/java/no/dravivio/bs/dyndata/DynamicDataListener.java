package no.dravivio.bs.dyndata;

/**
 * Receives the data change reports of the subscriptions it was added with (see
 * {@link DynamicDataService#addSubscription(DynamicDataListener, DataSubscription)}).
 */
public interface DynamicDataListener {

    /**
     * Called for each change of a data source of the subscription.
     *
     * @param report the change
     */
    void handleDataChange(DataChangeReport report);
}
