package no.dravivio.bs.dyndata;

import no.dravivio.common.as.BaseService;

/**
 * Service "DynamicDataService": reports changes of polled attributes, alarms, availability and
 * protection status of managed objects to the listeners of data subscriptions.
 */
public interface DynamicDataService extends BaseService {

    /**
     * Starts reporting the changes of the subscription's sources to the listener.
     *
     * @return the id of the subscription
     */
    String addSubscription(DynamicDataListener listener, DataSubscription sub);

    /**
     * Stops the subscription; an unknown id does nothing.
     */
    void removeSubscription(String subscriptionId);

    /**
     * @return a subscription id not handed out before
     */
    String getUniqueSubscriptionId();
}
