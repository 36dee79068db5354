package no.dravivio.im.AXXEDGE.pdh;

import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.ContainerUtil;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagementServer;

public class VC3 extends DefaultDynamicMBean
{
	private static final String ATTR_PATHTRACE = "PathTrace";

	private AttRef pathTrace = null;

	public VC3(MBeanInfo info)
	{
		super(info);
	}

	/**
	 * The path trace MOID is built and created once, then cached for later calls.
	 */
	public AttRef getPathTrace()
	{
		if (pathTrace == null)
		{
			MOID newMoid = (MOID) resource.getAttribute(moid,
					ATTR_PATHTRACE);

			// Create a copy of the MOID with the last 10 characters
			// of the objectId removed.
			newMoid = new MOID(
					newMoid.getClassname(),
					newMoid.getObjectId().toString().substring(
							0,
							newMoid.getObjectId().toString().length()
									- 10), newMoid.getResourceId());
                        try {
                        	// Create failures are only printed, so the reference is cached even if
                        	// creation failed.
                        	context.getManagementServer().create(newMoid, null, null);
                        } catch (Exception e) {
                        	// Crude, but just ignore.
                        	e.printStackTrace();
                        }

			pathTrace = new AttRef(newMoid);
		}
		return pathTrace;
	}
	@Override
	public void onDelete() {
		super.onDelete();

		// Deletes only if getPathTrace ran on this instance, since pathTrace is otherwise null.
		ManagementServer server = context.getManagementServer();
		// Simply removes the path trace object. No recursive delete.
		if (pathTrace != null) ContainerUtil.delete(server, pathTrace.getMoid());

	}
}
