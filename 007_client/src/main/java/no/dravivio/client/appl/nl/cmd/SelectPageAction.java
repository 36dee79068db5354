package no.dravivio.client.appl.nl.cmd;

import no.dravivio.client.appl.nl.NotificationList;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.common.val.AxxString;

/**
 * Shows a page of the notification list: "NotificationList.SelectPage(page:'..')".
 */
public class SelectPageAction extends AxxAction {
    private static final long serialVersionUID = 1L;

    public SelectPageAction() {
        super("SelectPage", "$NotificationList.SELECT_PAGE", "$NotificationList.SELECT_PAGE_DESCR");
    }

    public AxxResult execute(AxxParam params) {
        SelectPageParam p = (SelectPageParam) params;
        String page = p.page.value();
        if (page == null || !(appContext.getDesktopWindow() instanceof NotificationList)) {
            return ERROR;
        }
        ((NotificationList) appContext.getDesktopWindow()).setSelectedPage(page);
        return OK;
    }

    /** The page to show. */
    public static class SelectPageParam extends AxxParam {
        public AxxString page = AxxString.create(null, null, "The name of the page");
    }
}
