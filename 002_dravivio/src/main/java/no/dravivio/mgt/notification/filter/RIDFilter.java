package no.dravivio.mgt.notification.filter;

import no.dravivio.mgt.MOID;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationFilter;

/**
 * Matches notifications whose source is a MOID of the given resource.
 */
public class RIDFilter implements NotificationFilter {

    private static final long serialVersionUID = 1L;

    private final RID rid;

    public RIDFilter(RID rid) {
        this.rid = rid;
    }

    /**
     * @return the resource whose notifications pass
     */
    public RID getRid() {
        return rid;
    }

    public boolean match(Notification notification) {
        MOID source = notification.getMOID();
        return source != null && rid.equals(source.getResourceId());
    }
}
