package no.dravivio.mgt.security;

import no.dravivio.mgt.MOID;
import no.dravivio.mgt.notification.Notification;

/**
 * A change of a user's rights. The source is the user's MOID, whose object id is the user id;
 * only that user's clients receive it.
 */
public class SecurityNotification extends Notification {
    private static final long serialVersionUID = 1L;

    /** The type id of security notifications. */
    public static final int TYPE_ID = 27;

    private final int securityType;

    /**
     * @param user         the MOID of the user concerned
     * @param securityType what changed, e.g. DomainPermissionNotification.DOMAIN_RIGHTS_CHANGED
     */
    public SecurityNotification(MOID user, int securityType) {
        super(user);
        this.securityType = securityType;
    }

    public int getSecurityType() {
        return securityType;
    }

    public int getTypeId() {
        return TYPE_ID;
    }
}
