package no.dravivio.mgt.poll;

/**
 * Polls attributes of MBeans at the intervals configured for them and reports the values to the
 * subscriber.
 */
public interface AttributePollService {

    /**
     * Starts polling the entries of the subscription; results go to the listener.
     */
    void addSubscription(PollSubscriptionDetails subscriptionDetails, PollListener listener);

    /**
     * Stops all polling for the listener.
     */
    void removeSubscription(PollListener listener);
}
