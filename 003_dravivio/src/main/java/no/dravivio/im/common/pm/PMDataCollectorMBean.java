package no.dravivio.im.common.pm;

import no.dravivio.mgt.Mo;

/**
 * Management interface of the PM data collector of an NE.
 */
public interface PMDataCollectorMBean extends Mo {

    /**
     * @param pqs the query
     * @return the data, or a result holding an "ERROR" info attribute
     */
    PMDataCollectorResult getPMData(PMQuerySettings pqs);
}
