package no.dravivio.common.db.xmldb.remote;

import no.dravivio.common.as.BaseService;

/**
 * Service keeping the collections of a datasource chain (e.g. a client's local copy and the
 * server's collection) in step.
 */
public interface ISynchService extends BaseService {

    /**
     * Brings the collections in step now.
     *
     * @return the number of collections looked at
     */
    int ensureUpToDate();
}
