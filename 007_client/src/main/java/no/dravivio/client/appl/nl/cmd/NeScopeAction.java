package no.dravivio.client.appl.nl.cmd;

import java.util.HashMap;
import java.util.Map;

import no.dravivio.client.appl.nl.INotificationFilterListener;
import no.dravivio.client.appl.nl.NotificationList;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.common.val.AxxString;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;

/**
 * Narrows the notification list to a network element, and optionally filters it:
 * "NotificationList.NeScope(ne:'..')" or with "filterType:expression,name:'..',filter:(..)" a
 * temporary expression filter of that name (an empty filter only sets the scope).
 */
public class NeScopeAction extends AxxAction {
    private static final long serialVersionUID = 1L;

    public NeScopeAction() {
        super("NeScope", "$NotificationList.NE_SCOPE", "$NotificationList.NE_SCOPE_DESCR");
    }

    public AxxResult execute(AxxParam params) {
        NeScopeParam p = (NeScopeParam) params;
        if (!(appContext.getDesktopWindow() instanceof NotificationList)) {
            return ERROR;
        }
        NotificationList list = (NotificationList) appContext.getDesktopWindow();
        String ne = p.ne.value();
        if (ne != null && ne.length() > 0) {
            MOIDList scope = new MOIDList();
            scope.add(MOID.createMOID(ne));
            list.setNeScope(scope);
        }
        String filter = p.filter.value();
        INotificationFilterListener filters = (INotificationFilterListener) appContext.get("filterComboPanel");
        if (filters != null && p.filterType.value() != null && filter != null && filter.trim().length() > 0) {
            Map values = new HashMap();
            values.put("filterType", p.filterType.value());
            values.put("expression", filter);
            if (p.name.value() != null) {
                values.put("filterName", p.name.value());
            }
            filters.setFilter(values, true);
        }
        return OK;
    }

    /** The network element and the optional filter. */
    public static class NeScopeParam extends AxxParam {
        public AxxString ne = AxxString.create(null, null, "The network element");
        public AxxString moid = AxxString.create(null, null, "The object the filter is about");
        public AxxString filterType = AxxString.create(null, null, "The filter type, such as expression");
        public AxxString name = AxxString.create(null, null, "The name shown for the filter");
        public AxxString filter = AxxString.create(null, null, "The filter expression");
    }
}
