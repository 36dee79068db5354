package no.dravivio.im.AXXEDGE.ethernet;

import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;

public class RMONLog extends DefaultDynamicMBean {

	private AttRef event = null;
	private static final String ATTR_EVENT = "Event";
	
	/**
	 * Constructor.
	 *
	 * @param info The imbeans model information for this MBean.
	 */
	public RMONLog(MBeanInfo info) {
		super(info);
	}

	/**
	 * Returns the Event reference, creating the event MBean if it does not exist.
	 *
	 * @return The event reference.
	 */
	public AttRef getEvent() {
		// The reference is cached, so the query and the create run only until a call succeeds.
		if (event == null) {
			MOID newMoid = (MOID) resource.getAttribute(moid, ATTR_EVENT);
            try {
                MOIDList list = context.getManagementServer().queryMBeans(newMoid);
                // The event MBean is created only for an empty list; a null list skips creation.
                if(list!= null && list.size() == 0)
                    context.getManagementServer().create(newMoid,null,null);
            }catch (Exception e) {
               // Failures are only printed; the reference is returned but not cached, so the
               // next call tries again.
               e.printStackTrace();
               return new AttRef(newMoid);
            }
			event = new AttRef(newMoid);
		}
		return event;
	}
	
}
