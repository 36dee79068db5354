package no.dravivio.common.db.xmldb.local.modules;

import org.xmldb.api.base.Service;
import org.xmldb.api.base.XMLDBException;

/**
 * Service of a local collection that decides whether an operation on one of its resources is
 * allowed. Registered under the name "AccessControlService", version "1.0".
 */
public interface AccessControlService extends Service {

    /** Decision: the operation is allowed. */
    int DECISION_PERMIT = 1;
    /** Decision: the operation is denied. */
    int DECISION_DENY = 2;

    /**
     * Decides on one operation on one resource.
     */
    interface Decision {
        /**
         * @param operation "Read", "Write" or "Execute"
         * @param path the resource, relative to the collection or absolute
         * @return DECISION_PERMIT or DECISION_DENY
         * @throws XMLDBException if the decision cannot be made
         */
        int decide(String operation, String path) throws XMLDBException;
    }

    /**
     * @return the object deciding on operations in this collection
     */
    Decision getDecisionObject() throws XMLDBException;
}
