package no.dravivio.bs.pm.monitor;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import no.dravivio.bs.pm.Monitor;
import no.dravivio.im.util.IMUtil;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagementServer;

import org.apache.commons.collections.CollectionUtils;

/**
 * PM Monitor for collection of Path Rate Errors
 */
public class G826Monitor extends Monitor
{
	public static final Integer TYPE = new Integer(0);

	/**
	 * Used by setInterval and getInterval. The interval for which the PM value was set
	 */
	public static int INTERVAL_15M = 0;
    public static int INTERVAL_24H = 1;
    
    public static final String QUARTER_CONDITION = " AND dataset='15min'";
    public static final String DAY_CONDITION = " AND dataset='24hour'";


	/**
	 * Create a new Path Rate Errors monitor instance
	 *
	 * @param pMOID The MOID for the new monitor instance
	 */
	public G826Monitor(MOID pMOID)
	{
		super(pMOID);
	}

	/**
	 * Create a copy of this <code>G826Monitor</code> instance
	 *
	 * @return A copy of this instance
	 */
	public Object clone()
	{
		return super.clone();
	}

	/**
	 * Get this monitors type
	 *
	 * @return The type of this monitor
	 */
	public Integer getType()
	{
		return TYPE;
	}

	/**
	 * Get the class of the task to be scheduled for this monitor type
	 *
	 * @return The class of the task to be scheduled for this monitor
	 */
	public Class getTaskClass()
	{
		return G826Task.class;
	}
	
	private boolean isOnlyNEs()
	{
		boolean res = true;
		MOIDList sources = getSources();
		Iterator iter = sources.iterator();
        while (iter.hasNext()) {
            MOID source = (MOID) iter.next();
            if (!source.getObjectId().getId().equals("eqroot"))
            {
            	res = false;
            }
        }    
		return res;
	}

	/**
	 * Validates the initial settings for this monitor against
	 * all other existing monitors
	 *
	 * @param pMonitors Map&lt;Long, Monitor&gt;
	 * @return String Null if there were no errors found in the initial settings.
	 *                Monitor validate. Error message if there was an error in the settings.
	 */
	public String validate(Map pMonitors)
	{
		MOIDList sources = getSources();
		if (sources.size() == 0)
		{
			return "No Network Element is selected";
		}
		String s = isSourcesDistinct(pMonitors);
		if (s != null)
			return s;

		String attr = getAttribute();
		if (attr != null && !(attr.equals(""))) {
			return "Attribute arguments are not allowed";
		}
		if (!isOnlyNEs()) {
			return "Only Network Elements are accepted as sources";
		}
		
		int interval = getInterval();
		if (interval != 900 && interval != 86400)
		{
			return "Illegal interval. Interval for G.826 monitors are either 15 min or 24 hour";
		}
		
		Iterator iter = sources.iterator();
		while (iter.hasNext()) {
			MOID source = (MOID) iter.next();
			if (has15MinCollectionOnly(source) && interval == 86400)
			{
				String label = IMUtil.getInstance().getLabel(source);
				return "Only 15 min collection is supported for " +  label;
			}
		}
		return null;
	}
	
	private String isSourcesDistinct(Map pMonitors)
	{
		MOIDList sources = getSources();
		Set s = new HashSet();
		Iterator iter = sources.iterator();
		while (iter.hasNext()) {
			MOID moid = (MOID) iter.next();
			if (s.contains(moid)) {
				return "PM collction already configurated for " + IMUtil.getInstance().getLabel(moid);
			}
			s.add(moid);
		}
		
		iter = pMonitors.values().iterator();
		while (iter.hasNext()) {
			Monitor monitor = (Monitor) iter.next();
			if (monitor.getType() == this.getType() && monitor.getId() != this.getId() && monitor.getInterval() == this.getInterval())
			{
				MOIDList tmpSources = monitor.getSources();
				if (CollectionUtils.containsAny(sources, tmpSources))
				{
					return "Some NEs are already configurated in another monitor";
				}
			}
		}
		return null;
	}
	
	private boolean has15MinCollectionOnly(MOID ne)
	{
		boolean res = false;	
		ManagementServer server = getManagementServer();
		String eqType = server.getEquipmentType(ne.getResourceId());
		if (eqType != null && (eqType.equals("AXX155E") || eqType.equals("AXX155E_3_0") || eqType.equals("AXX155_R2") || eqType.equals("AXXLINK") || eqType.equals("AXXLINK_IP")))
		{
			res = true;
		}
			
		return res;
	}

	/**
	 * Called in the end to clean up the monitor, i.e tasks, ref and so on
	 */
	public void cleanUp()
	{
		super.cleanUp();
	}
}
