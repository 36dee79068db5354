package no.dravivio.mgt.notification.filter;

import java.util.HashSet;
import java.util.Set;

import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationFilter;

/**
 * Matches notifications of the given type ids.
 */
public class TypeFilter implements NotificationFilter {

    private static final long serialVersionUID = 1L;

    private final Set<Integer> types = new HashSet<Integer>();

    public TypeFilter(int typeId) {
        addType(typeId);
    }

    /**
     * Lets notifications of one more type id pass.
     */
    public void addType(int typeId) {
        types.add(Integer.valueOf(typeId));
    }

    public boolean match(Notification notification) {
        return types.contains(Integer.valueOf(notification.getTypeId()));
    }
}
