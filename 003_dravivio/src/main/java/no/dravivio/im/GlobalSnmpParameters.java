/*
 * Holds the global SNMP settings as an MBean and turns its stored attributes into SnmpProperties
 * objects, one set for general polling and one for discovery. The two sets share the ping timeout
 * and ping retries but take timeout and retry count from different attributes. At creation, and
 * after every attribute write, the discovery set is pushed to the DiscoveryService on a separate
 * thread. An attribute write also asks each SnmpParameters MBean of the same resource to run
 * "update".
 */
package no.dravivio.im;

import java.util.Iterator;

import no.dravivio.common.as.ServiceLocator;
import no.dravivio.il.snmp.SnmpProperties;
import no.dravivio.im.discovery.DiscoveryService;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.OperationException;

public class GlobalSnmpParameters extends DefaultDynamicMBean 
{
	/**
	 * Attribute names for the discovery timeout and retry count. The general values are stored
	 * under "Timeout" and "Retries" instead.
	 */
	public static final String ATTR_DISCOVERYTIMEOUT = "DiscoveryTimeout";
	public static final String ATTR_DISCOVERYRETRIES = "DiscoveryRetries";
	
	public GlobalSnmpParameters(MBeanInfo info)
	{
		super(info);
	}

	public void onCreate () {
		super.onCreate();
		// Pushes the settings once at creation, so discovery starts from this bean's values
		// without waiting for a first write.
		updateDiscoveryService();
	}
	
	/**
	 * Sets the module's attributes.
	 * @param attributes list of Attribute objects
	 * @return list of attributes set in order
	 *	@exception MBeanException
	 * @exception OperationException
	 */
	public synchronized AttributeList setAttributes(AttributeList attributes) 
		throws MBeanException, OperationException
	{
		// The base call stores the values first, so the NE updates and the discovery push below
		// read the new settings. If updateNEs throws, the values stay stored but the discovery
		// push is skipped.
		AttributeList result = super.setAttributes(attributes);
		updateNEs();
		updateDiscoveryService();
		return result;
	}
	
	/**
	 * Gets the snmp properties.
	 * @return a snmp properties object.
	 */
	public SnmpProperties fetchSnmpProperties () {
		// Each stored value is read as a Number and narrowed to int. The ping values are shared
		// with fetchDiscoverySnmpProperties.
		Number gTimeout = (Number) defaultGetObject("Timeout");
		Number gRetries = (Number) defaultGetObject("Retries");
		Number pgTimeout = (Number) defaultGetObject("PingTimeout");
		Number pgRetries = (Number) defaultGetObject("PingRetries");
		SnmpProperties config = new SnmpProperties(null, null);
		config.setTimeout(gTimeout.intValue());
		config.setRetries(gRetries.intValue());
		config.setPingTimeout(pgTimeout.intValue());
		config.setPingRetries(pgRetries.intValue());
		return config;
	}
	
	/**
	 * Gets the discovery snmp properties.
	 * @return a snmp properties object.
	 */
	public SnmpProperties fetchDiscoverySnmpProperties () {
		// Same as fetchSnmpProperties, except that timeout and retries come from the discovery
		// attributes.
		Number gTimeout = (Number) defaultGetObject(ATTR_DISCOVERYTIMEOUT);
		Number gRetries = (Number) defaultGetObject(ATTR_DISCOVERYRETRIES);
		Number pgTimeout = (Number) defaultGetObject("PingTimeout");
		Number pgRetries = (Number) defaultGetObject("PingRetries");
		SnmpProperties config = new SnmpProperties(null, null);
		config.setTimeout(gTimeout.intValue());
		config.setRetries(gRetries.intValue());
		config.setPingTimeout(pgTimeout.intValue());
		config.setPingRetries(pgRetries.intValue());
		return config;
	}
	
	/**
	 * Invokes "update" on all SnmpParameters MBeans of this resource.
	 */
	private void updateNEs () throws OperationException, MBeanException {
		ManagementServer mgt = context.getManagementServer();
		MOID id = getId();
		// Matches every SnmpParameters MBean with any object id inside this bean's resource.
		MOID query = new MOID(SnmpParameters.class.getName(), null, id.getResourceId());
		MOIDList list = mgt.queryMBeans(query);
		Iterator moids = list.iterator();
		while (moids.hasNext()) {
			MOID moid = (MOID) moids.next();
			mgt.invoke(moid, "update", null, null);
		}
	}
	
	/**
	 * Launches a thread thats informs the discovery service that the snmp properties
	 * have changed.
	 */
	private void updateDiscoveryService () {
		// Runs on its own thread so the caller, which may hold this bean's lock in setAttributes,
		// is not held up by the service lookup or by the notification.
		Thread t = new Thread("UpdateDiscovery") {
			public void run() {
				ServiceLocator sl = ServiceLocator.getInstance();
				DiscoveryService service = (DiscoveryService) sl.lookup("DiscoveryService", true);
				// The properties are read when the thread runs, not when it is started, so they
				// reflect whatever values are stored by then.
				service.snmpPropertiesChanged(fetchDiscoverySnmpProperties());
			}
		};
		t.start();
	}
}
