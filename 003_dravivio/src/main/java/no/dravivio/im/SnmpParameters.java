/*
 * Exposes the SNMP timeout, retry and ping settings of one NE as an MBean. Getters read the live
 * configuration of the NE's SnmpResource adapter when one is registered, and otherwise the values
 * stored in this MBean. Each setter stores its value and calls update. When OverrideGlobal is
 * true, update pushes these stored values into the adapter. Otherwise it pushes the properties
 * fetched from the GlobalSnmpParameters MBean and stores them here too. The NE is reached through
 * a RID built from the NE MBean's IPAddress.
 */
package no.dravivio.im;

import java.util.Iterator;

import no.dravivio.common.StringUtil;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.msg.AxxException;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.SnmpProperties;
import no.dravivio.il.snmp.SnmpResource;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanContainer;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.RID;

import org.apache.log4j.Logger;

public class SnmpParameters extends DefaultDynamicMBean {
	private static Logger log = Logger.getLogger("im.SnmpParameters");
	/**
	 * Filled on the first call to getEqRID and reused after that; being transient, it is left out
	 * of serialization and looked up again when null.
	 */
	private transient RID eqRID = null;

	public final static String ATTR_TIMEOUT = "Timeout";
	public final static String ATTR_RETRIES = "Retries";
	public final static String ATTR_PINGTIMEOUT = "PingTimeout";
	public final static String ATTR_PINGRETRIES = "PingRetries";
	public final static String ATTR_OVERRIDE = "OverrideGlobal";

	/**
	 * @param info The MBean info
	 */
	public SnmpParameters(MBeanInfo info) {
		super(info);
	}

	public Integer getTimeout() {
		// Reads the adapter's live config, so after a global update the value shown can differ
		// from one just set locally.
		int timeout = getProperties().getTimeout();
		return new Integer(timeout);
	}

	public Integer getRetries() {
		int retries = getProperties().getRetries();
		return new Integer(retries);
	}

	public Integer getPingTimeout() {
		int timeout = getProperties().getPingTimeout();
		return new Integer(timeout);
	}

	public Integer getPingRetries() {
		int retries = getProperties().getPingRetries();
		return new Integer(retries);
	}

	public void setTimeout(Integer timeout) {
		// Stores the value, then update applies it to the adapter only when OverrideGlobal is
		// true; otherwise the global values are pushed and written back into this MBean.
		super.defaultSetObject(ATTR_TIMEOUT, timeout);
		update();
	}

	public void setRetries(Integer retries) {
		super.defaultSetObject(ATTR_RETRIES, retries);
		update();
	}

	public void setPingTimeout(Integer timeout) {
		super.defaultSetObject(ATTR_PINGTIMEOUT, timeout);
		update();
	}

	public void setPingRetries(Integer retries) {
		super.defaultSetObject(ATTR_PINGRETRIES, retries);
		update();
	}

	@Override
	public synchronized AttributeList setAttributes(AttributeList attributes)
		throws MBeanException, OperationException {

		AttributeList result = new AttributeList();
		// The override flag is set first so that the other attributes are applied with it
		Attribute override = attributes.removeAttribute(ATTR_OVERRIDE);
		if (override != null) {
			super.setAttribute(override);
			result.add(override);
		}
		// An empty remaining list is skipped, so a request holding only the flag returns just that
		// attribute.
		if (!attributes.isEmpty()) {
			result.addAll(super.setAttributes(attributes));
		}
		return result;
	}
	
	public void setOverrideGlobal(Boolean override) {
		super.defaultSetObject(ATTR_OVERRIDE, override);
		update();
	}

	public Boolean getOverrideGlobal() {
		return (Boolean) super.defaultGetObject(ATTR_OVERRIDE);
	}

	public Boolean getRegisterStatistics() {
		Boolean result = Boolean.FALSE;

		SnmpAdapter adapter = getNeAdapter();
		if (adapter != null) {
			if (adapter.isStatisticsEnabled()) {
				result = Boolean.TRUE;
			}
		}

		return result;
	}

	public void setRegisterStatistics(Boolean enabled) {
		SnmpAdapter adapter = getNeAdapter();
		if (adapter != null) {
			adapter.setStatisticsEnable(enabled);
		}
	}

	public String getStatistics() {
		String result = null;

		SnmpAdapter adapter = getNeAdapter();
		if (adapter != null) {
			result = adapter.getStatistics();
		} else {
			result = "Resource not available";
		}

		return result;
	}

	/**
	 * Sets the actual properties for the SNMP adapter
	 */
	public void update() {
		// The flag must already be stored; a null value throws here.
		if(getOverrideGlobal().booleanValue()){
			// Update with local settings
			updateWithLocal();
		}else{
			// Update with global settings
			try {
				updateWithGlobal();
			} catch (AxxException e) {
				log.warn("Failed updating properties from global settings for " + getId(), e);
			}
		}
	}

	private void updateWithLocal() {
		// Update with local settings
		SnmpProperties config = getStoredProperties();
		setAdapterProperties(config);
	}

	private void updateWithGlobal() throws OperationException, MBeanException{
		// Update with global settings.
		// The GlobalSnmpParameters MBean is registered with the ne resource id
		ManagementServer mgt = context.getManagementServer();
		MOID moid = new MOID(GlobalSnmpParameters.class.getName(), "GlobalSnmp", getId().getResourceId());
		
		// No parameters are passed, and the result is cast to SnmpProperties, so the global MBean
		// must return that type.
		SnmpProperties config = (SnmpProperties)mgt.invoke(moid, "fetchSnmpProperties", null, null);
		setAdapterProperties(config);
		// The global values are also stored locally, so getProperties falls back to them when the
		// NE resource is not available.
		setStoredProperties(config);
	}

	private SnmpProperties getProperties() {
		SnmpAdapter adapter;
		SnmpProperties result;

		SnmpResource resource = getNeResource();
		if(resource != null) {
			adapter = resource.getAdapter();
			result=adapter.getConfig();
		} else {
			result = getStoredProperties();
		}
		return result;
	}

	/**
	 * Injects snmp properties into the adapter for the associated NE,
	 * if the NE resource is available.
	 *
	 * @param props the properties to send to the adapter
	 */
	private void setAdapterProperties(SnmpProperties props) {
		SnmpResource resource = getNeResource();
		if (resource != null) {
			SnmpAdapter adapter = resource.getAdapter();
			if(log.isDebugEnabled()) {
				log.debug("Setting parameters for adapter " + adapter.getIp() + ": " + props);
			}
			adapter.setConfig(props);
		}
	}

	/**
	 * Obtains the SnmpAdapter for the associated NE
	 */
	private SnmpAdapter getNeAdapter() {
		SnmpAdapter adapter = null;
		SnmpResource res = getNeResource();
		if (res != null) {
			adapter = res.getAdapter();
		}

		return adapter;
	}

	private SnmpResource getNeResource() {
		MBeanContainer cont = getMBeanContainer();
		try {
			RID rid = getEqRID();
			ManagedResource res = cont.getMResource(rid);
			// A null result from the container also yields null here, since instanceof is false
			// for null.
			if (!(res instanceof SnmpResource)) {
				return null;
			}
			return (SnmpResource) res;
		} catch (AxxException e) {
			log.warn("Failed to obtain ref. to NE resource from " + getId(), e);
			// Lookup failures become unchecked, so the getters and setters that reach the adapter
			// can throw RuntimeException.
			throw new RuntimeException(e.getMessage());
		}
	}

	private MBeanContainer getMBeanContainer() {
		ServiceLocator locator = ServiceLocator.getInstance();
		return (MBeanContainer) locator.lookup("MBeanContainer", true);
	}

	/**
	 * Obtains the RID of the associated NE MBean.
	 */
	private RID getEqRID() throws OperationException, MBeanException {
		if (eqRID == null) {
			// We here know that the rid is the same for the eq/snmp parameters
			MOID moid = getId();
			String oid = moid.getObjectId().getId();
			// The NE MBean's object id is this MBean's object id cut by StringUtil.substring at
			// '.' with count 4, and it shares this MBean's resource id.
			oid = StringUtil.substring(oid, '.', 4);
			MOID neMoid = new MOID(NE.class.getName(), oid, moid.getResourceId());
			ManagementServer mgt = context.getManagementServer();
			String ip = (String) mgt.getAttribute(neMoid, "IPAddress");
			// The NE's IPAddress becomes the RID used to look up its resource in the container.
			eqRID = new RID(ip);
		}
		return eqRID;
	}

	/**
	 * Stores the given values in this MBean
	 */
	private void setStoredProperties(SnmpProperties config) throws OperationException, MBeanException {
		// Each key of the properties is used as an attribute name of this MBean.
		Iterator keys = config.keySet().iterator();
		while (keys.hasNext()) {
			String name = (String) keys.next();
			Object value = config.get(name);
			super.defaultSetObject(name, value);
		}
	}

	/**
	 * Obtains the snmp configuration settings that have been stored in
	 * this MBean.
	 * @return the set of snmp configuration parameters that have been stored
	 */
	private SnmpProperties getStoredProperties() {
		// All four attributes must hold a Number; a missing one throws a NullPointerException at
		// intValue below.
		Number gTimeout = (Number) defaultGetObject(ATTR_TIMEOUT);
		Number gRetries = (Number) defaultGetObject(ATTR_RETRIES);
		Number pgTimeout = (Number) defaultGetObject(ATTR_PINGTIMEOUT);
		Number pgRetries = (Number) defaultGetObject(ATTR_PINGRETRIES);

		SnmpProperties config = new SnmpProperties(null,null);
		config.setTimeout(gTimeout.intValue());
		config.setRetries(gRetries.intValue());
		config.setPingTimeout(pgTimeout.intValue());
		config.setPingRetries(pgRetries.intValue());
		return config;
	}
}
