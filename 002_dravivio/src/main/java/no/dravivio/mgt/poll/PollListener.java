package no.dravivio.mgt.poll;

/**
 * Receives the results of an attribute polling subscription.
 */
public interface PollListener {

    /**
     * Called with each value polled that is to be reported (the first one, and changes when only
     * changes are reported).
     */
    void handlePollResult(PollResultReport report);
}
