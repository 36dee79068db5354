/*
 * Accepts only notifications with type id 0 or 1 whose source MOID has a classname that TpUtil
 * recognises as a TP class. Any other type id is rejected without reading the source.
 */
package no.dravivio.im.AXXEDGE.xc;

import no.dravivio.mgt.MOID;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationFilter;

/**
 This filter filters notifications related to TPs, and only to TPs
 */

public final class TpNotificationFilter implements NotificationFilter {
    static final long serialVersionUID = -6876206919597188584L;

    public boolean match(Notification notif) {
	MOID moid = null;
	switch(notif.getTypeId()) {
	case 0: 
	case 1: {
		moid = (MOID)notif.getSource();
		break;
	}
	default: {
	    return false;
	}
	};
	
	String classname = moid.getClassname();
	boolean isTp = TpUtil.isTpClassname(classname);
	return isTp;
    }
    
}
