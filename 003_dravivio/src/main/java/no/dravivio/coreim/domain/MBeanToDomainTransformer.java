/*
 * Turns an MBeanPermission into a DomainPermission named after the domain its MOID belongs to,
 * with the same actions. A Domain MOID gives its own id. An UnmanagedDomain MOID gives the
 * matching managed name. Any other MOID is resolved through a cache keyed by resource id. That
 * cache is filled by IMLookup on a miss and kept current by NE add and remove notifications
 * received through the listener the constructor registers. Because the listener is registered in
 * the constructor, the cache only sees changes made after construction.
 */
package no.dravivio.coreim.domain;

import java.security.PrivilegedExceptionAction;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import no.dravivio.common.Logger;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.as.SubjectUtil;
import no.dravivio.im.IMLookup;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.notification.NeMgtNotification;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationFilter;
import no.dravivio.mgt.notification.NotificationHandler;
import no.dravivio.mgt.notification.SingleNotifListener;
import no.dravivio.mgt.security.MBeanPermission;

import org.apache.commons.collections.Transformer;

/**
 * Transforms MBeanPermission objects to DomainPermission objects with
 * the name of the Domain the MBeanPermission is related to.
 */
public class MBeanToDomainTransformer
        extends SingleNotifListener
        implements Transformer {

    private static Logger log = Logger.getLogger();

    /** Constructor.
     */
    public MBeanToDomainTransformer () {
        ServiceLocator sl = ServiceLocator.getInstance();
        NotificationHandler nh = (NotificationHandler)
            sl.lookup("NotificationHandler", true);
        NotificationFilter filter = new DomainRelDeleted();
        // The filter passes only notifications whose type id is 22. The handler then tells adds
        // from removals by their management notification type.
        nh.addNotificationListener(this, filter, null);
    }

    /**
     * Associates the RID of managed resource with the name of the domain
     * by listening to NE add/remove domain notifications.
     * @param notification Notification
     * @param handback Object
     */
    public void handleNotification(Notification notification, Object handback) {
        // The cast assumes every notification that passes the filter is an NeMgtNotification.
        NeMgtNotification mgtNotif = (NeMgtNotification)notification;
        MOID source = (MOID)mgtNotif.getSource();
        RID rid = source.getResourceId();
        MOID parent = mgtNotif.getParent();
        switch (mgtNotif.getMgtNotifType()) {
            // Only parents of class Domain are cached. An add to an UnmanagedDomain leaves the
            // entry unchanged.
            case 10: // NE added to domain
                if (parent.getClassname()
                            .equals(Domain.class.getName())) {
                    String name = parent.getObjectId().getId();
                    domainCache.put(rid, name);
                }
                break;
            case 11: // NE removed from domain
                if (parent != null) {
                    String name = parent.getObjectId().getId();
                    // The entry is dropped only when it names the domain being left. For example,
                    // if the cache holds "A" and a removal from "B" arrives, "A" stays.
                    if (name.equals(domainCache.get(rid))) {
                        domainCache.remove(rid);
                    }
                }
                break;
        }
    }

    /**
     * Synchronized because notification delivery and transform both read and write it.
     */
    private transient Map domainCache = Collections.synchronizedMap(new HashMap());

    public Object transform(final Object input) {
        DomainPermission result = null;
        // The lookup runs through SubjectUtil.doSystemAction, so IMLookup is called as a system
        // action rather than as the caller.
        PrivilegedExceptionAction action = new PrivilegedExceptionAction() {
            public Object run () throws Exception {
                DomainPermission result = null;
                MBeanPermission p = (MBeanPermission)input;
                MOID moid = p.getMoid();
                if (moid != null) {
                    String moidClass = moid.getClassname();
                    String domainName;
                    if (moidClass.equals(Domain.class.getName())) {
                        domainName = moid.getObjectId().getId();
                    } else if (moidClass.equals(UnmanagedDomain.class.getName())) {
                        // Strips ":Unmanaged", so "Lab:Unmanaged" yields "Lab".
                        domainName = Domain.getManagedName(moid.getObjectId().getId());
                    } else {
                        RID rid = moid.getResourceId();
                        if (domainCache.containsKey(rid)) {
                            domainName = (String)domainCache.get(rid);
                        } else {
                            MOID domain = IMLookup.getDomainFor(moid);
                            if (domain != null) {
                                domainName = domain.getObjectId().getId();
                            } else {
                                domainName = null;
                            }
                            // A null name is cached too, so later calls for this resource return
                            // null without asking IMLookup again until a notification changes the
                            // entry.
                            domainCache.put(rid, domainName);
                        }
                    }
                    if (domainName != null) {
                        result = new DomainPermission(domainName, p.getActions());
                    }
                }
                return result;
            }
        };
        try {
            result = (DomainPermission)SubjectUtil.
                doSystemAction(action);
        } catch (Throwable e) {
            log.warn("Failed creating domain permission for " + input, e);
        }
        return result;
    }

    /** Accepts only notifications with type id 22 (relation deleted).
     */
    private static class DomainRelDeleted implements NotificationFilter {
        public boolean match(Notification notification) {
            boolean match = false;
            int type = notification.getTypeId();
            if (type == 22) {
                match = true;
            }
            return match;
        }
    }

}
