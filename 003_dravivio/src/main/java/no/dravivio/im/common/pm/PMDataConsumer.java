package no.dravivio.im.common.pm;

import no.dravivio.mgt.MOID;

/**
 * This interface must be implemented by a class that wants to receive
 * performance data from performance data producers.
 */
public interface PMDataConsumer {

    /**
     * This method is used to deliver PM data to a PMDataConsumer.
     *
     * @param resource The resource the PM data is gathered from.
     * @param pqs  A PMQuerySettings object holding query parameters.
     * @param result DataCollectorResult object holding the actual result.
     */
    void handlePMData(MOID resource, PMQuerySettings pqs, PMDataCollectorResult result);
}
