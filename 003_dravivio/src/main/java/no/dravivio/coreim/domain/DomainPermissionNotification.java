/*
 * Carries a change in one user's domain and NE rights as four collections (domains and NEs added,
 * and domains and NEs removed), all sent under the single type id DOMAIN_RIGHTS_CHANGED.
 */
package no.dravivio.coreim.domain;

import java.util.Collection;

import no.dravivio.mgt.MOID;
import no.dravivio.mgt.security.SecurityNotification;

/**
 * Notification which signifies a user's up- or down-domain/NE rights.
 */
public class DomainPermissionNotification extends SecurityNotification {

    /**
     * Type id handed to the SecurityNotification constructor for every instance of this class.
     */
    public static int DOMAIN_RIGHTS_CHANGED = 10;

    /**
     * The constructor stores each collection reference as given, and each getter returns that same
     * reference.
     */
    public Collection addedDomains;
    public Collection addedNes;
    public Collection removedDomains;
    public Collection removedNes;

    public DomainPermissionNotification (MOID user, Collection addedDomains,
                                         Collection addedNes,
                                         Collection removedDomains,
                                         Collection removedNes) {
        super(user, DOMAIN_RIGHTS_CHANGED);
        this.addedDomains = addedDomains;
        this.addedNes = addedNes;
        this.removedDomains = removedDomains;
        this.removedNes = removedNes;
    }

    public Collection getAddedDomains() {
        return addedDomains;
    }

    public Collection getAddedNes() {
        return addedNes;
    }

    public Collection getRemovedDomains() {
        return removedDomains;
    }

    public Collection getRemovedNes() {
        return removedNes;
    }
}
