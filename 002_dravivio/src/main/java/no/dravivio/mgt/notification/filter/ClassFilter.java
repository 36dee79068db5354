package no.dravivio.mgt.notification.filter;

import no.dravivio.common.as.ServiceLocator;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationFilter;

/**
 * Matches notifications of one type whose source is a MOID of a class. Subclasses are told by the
 * "ManagementServer" service of the process; without it only the class itself matches.
 */
abstract class ClassFilter implements NotificationFilter {

    private static final long serialVersionUID = 1L;

    private final int typeId;
    private final String classname;
    private final boolean includeSubclasses;

    ClassFilter(int typeId, String classname, boolean includeSubclasses) {
        this.typeId = typeId;
        this.classname = classname;
        this.includeSubclasses = includeSubclasses;
    }

    public boolean match(Notification notification) {
        MOID source = notification.getMOID();
        if (notification.getTypeId() != typeId || source == null) {
            return false;
        }
        if (classname.equals(source.getClassname())) {
            return true;
        }
        if (includeSubclasses) {
            ManagementServer server = (ManagementServer) ServiceLocator.getInstance().lookup("ManagementServer", false);
            return server != null && server.isInstanceOf(source, classname);
        }
        return false;
    }
}
