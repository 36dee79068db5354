package no.dravivio.mgt.notification.filter;

import no.dravivio.mgt.notification.OCNotification;

/**
 * Matches creations of MBeans of a class, with or without its subclasses.
 */
public class OCFilter extends ClassFilter {

    private static final long serialVersionUID = 1L;

    public OCFilter(String classname) {
        this(classname, false);
    }

    public OCFilter(String classname, boolean includeSubclasses) {
        super(OCNotification.TYPE_ID, classname, includeSubclasses);
    }
}
