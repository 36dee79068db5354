package no.dravivio.coreim.domain;

import no.dravivio.mgt.security.NegatablePermission;

/**
 * Represents access rights for a domain. Used for filtering queries.
 */
public class DomainPermission extends NegatablePermission {

    /** Constructor. Calls super.
     * @param name String
     * @param actions String
     */
    public DomainPermission (String name, String actions) {
        // The name is a domain name, as built by MBeanToDomainTransformer.
        super(name, actions);
    }
}
