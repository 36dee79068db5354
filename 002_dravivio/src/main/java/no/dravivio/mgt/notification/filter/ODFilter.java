package no.dravivio.mgt.notification.filter;

import no.dravivio.mgt.notification.ODNotification;

/**
 * Matches deletions of MBeans of a class, with or without its subclasses.
 */
public class ODFilter extends ClassFilter {

    private static final long serialVersionUID = 1L;

    public ODFilter(String classname) {
        this(classname, false);
    }

    public ODFilter(String classname, boolean includeSubclasses) {
        super(ODNotification.TYPE_ID, classname, includeSubclasses);
    }
}
