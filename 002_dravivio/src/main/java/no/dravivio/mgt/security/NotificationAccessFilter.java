/*
 * Wraps a NotificationHandler and forwards each notification only when the given Subject may see
 * it. The check runs inside Subject.doAsPrivileged with the stored Subject and access context, so
 * the access controller judges that Subject's principals. Each notification type maps to a
 * permission or, for security notifications, to a direct comparison of user names.
 */
package no.dravivio.mgt.security;

import java.security.AccessControlContext;
import java.security.Permission;
import java.security.PrivilegedAction;
import java.util.Iterator;
import java.util.List;

import javax.security.auth.Subject;

import no.dravivio.common.as.SubjectUtil;
import no.dravivio.common.security.UserPrincipal;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.log.LoggingNotification;
import no.dravivio.mgt.notification.NeMgtNotification;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationHandler;
import no.dravivio.mgt.notification.NotificationListener;

public class NotificationAccessFilter implements NotificationListener {

    private NotificationHandler       target;
    private Subject             sub;
    private AccessControlContext   accessContext;

    /**
     * Construct a Subject-based filter.
     *
     * @param target The object handling the notifications
     * @param sub The Subject principals to use
     * @param accessContext The access context to use
     */
    public NotificationAccessFilter(NotificationHandler target, Subject sub, AccessControlContext accessContext) {
        this.target = target;
        this.sub = sub;
        this.accessContext = accessContext;
    }

    public void handleNotification(final Notification notif, final Object handback) {
        PrivilegedAction action = new PrivilegedAction() {
            public Object run() {
                // Starts true, so a notification with no permission to check is delivered, e.g.
                // one in the default case whose source is not a MOID.
                boolean allow = true;
                Permission perm = null;
                switch (notif.getTypeId()) {
                    case LoggingNotification.TYPE_ID:
                        LoggingNotification logNotif = (LoggingNotification)notif;
                        String username = logNotif.getUser();
                        // A null or empty user name is checked as "<unknown>".
                        if (username == null || "".equals(username)) {
                            username = "<unknown>";
                        }
                        perm = new LoggingPermission(username, logNotif);
                        break;
                    case SecurityNotification.TYPE_ID:
                        // Delivered only to its own user; no permission is consulted because perm
                        // stays null.
                        MOID source = (MOID)notif.getSource();
                        // The object id of the source names the user the notification is meant for.
                        String notifUser = source.getObjectId().getId();
                        UserPrincipal up = (UserPrincipal) SubjectUtil.getPrincipal(sub, UserPrincipal.class);
                        String userId = up.getName();
                        // Only if it is for the current user, we send it.
                        allow = notifUser.equals(userId);
                        break;
                    case NeMgtNotification.TYPE_ID:
                        NeMgtNotification neNotif = (NeMgtNotification)notif;
                        MOID parent = neNotif.getParent();
                        // With a parent, read permission on the parent decides; without one, the
                        // case falls through and the source is checked like any other
                        // notification.
                        if (parent != null) {
                            perm = new MBeanPermission(parent, "read");
                            break;
                        }
                        //$FALL-THROUGH$
                    default:
                        Object source2 = notif.getSource();
                        if (source2 instanceof MOID) {
                            MOID moid = (MOID)source2;
                            perm = new MBeanPermission(moid, "read");
                        }
                }
                // A refused permission drops the notification silently; nothing is reported to the
                // caller.
                if (perm != null) {
                    allow = AxxAccessController.getAccessController().isAllowed(perm);
                }
                if (allow) {
                    target.handleNotification(notif, handback);
                }
                return null;
            }
        };
        Subject.doAsPrivileged(sub, action, accessContext);
    }

    /**
     * Each list element is filtered on its own, so some may pass while others are dropped; every
     * element must be a Notification.
     */
    public void handleNotifications(List notifications, Object handback) {
        Iterator iter = notifications.iterator();
        while (iter.hasNext()) {
            handleNotification((Notification)iter.next(), handback);
        }
    }
}
