package no.dravivio.im;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import no.dravivio.common.Logger;
import no.dravivio.common.as.ApplicationRunner;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.as.ServiceProfile;
import no.dravivio.common.val.AxxStringEnumConstraint;
import no.dravivio.common.val.ConstraintRepositoryImpl;
import no.dravivio.il.snmp.SnmpConfigEntry;
import no.dravivio.il.snmp.SnmpProperties;
import no.dravivio.il.snmp.discovery.SnmpDiscovery;
import no.dravivio.mgt.EquipmentCommunicationException;
import no.dravivio.mgt.EquipmentDiscovery;
import no.dravivio.mgt.EquipmentLoader;
import no.dravivio.mgt.MBeanContainer;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.deploy.Component;
import no.dravivio.mgt.deploy.ComponentList;
import no.dravivio.mgt.deploy.ComponentListImpl;
import no.dravivio.mgt.security.AxxLoginException;

/**
 * Finds which discovery implementation handles a network element and loads it. Candidates are
 * tried in list order, and the first one that connects, recognises the equipment and passes the
 * application's NE type filter wins.
 */
public class NeDiscovery {
	private static final String PROPERTY__DISCOVERY_CLASSES = "Discovery.DiscoveryClasses";
	public static final String NE_TYPES = "NeTypes";
	
	private static Logger log = Logger.getLogger();

	private static NeDiscovery INSTANCE = null;

	private ConstraintRepositoryImpl constraintRep = null;

	/**
	 * Used only when the current profile has no Discovery.DiscoveryClasses property. List order is
	 * the order in which the candidates are tried.
	 */
	private static List<String> eqDiscovery = new ArrayList<String>();
	static {
		eqDiscovery.add("no.dravivio.il.uma.UmaDiscovery");
		eqDiscovery.add("no.dravivio.il.snmp.discovery.SnmpDiscovery");
	}
	
	/**
	 * Returns an empty list when there is no current profile, so every discovery or load then
	 * finds nothing. Entries are split on commas and not trimmed, so class names must be listed
	 * without surrounding spaces.
	 */
	private List<String> getDiscoveryClasses(){
		List<String> discoveryClasses = new ArrayList<String>();

        ServiceProfile appProfile = ApplicationRunner.getCurrentProfile();
        if (appProfile != null){
            // check application profile for discovery classes...
            String propertyValue = appProfile.getProperty(PROPERTY__DISCOVERY_CLASSES);
                if (propertyValue != null) {
                                String[] listOfClasses = propertyValue.split(",");
                    discoveryClasses.addAll(Arrays.asList(listOfClasses));
                }else{
                    discoveryClasses.addAll(eqDiscovery);
                }
        }

        return discoveryClasses;
    }
	
	/**
	 * A class that cannot be loaded, instantiated or cast is logged and skipped. The result keeps
	 * input order and may be shorter than the input or empty. Each class needs a public
	 * no-argument constructor.
	 */
	private List<EquipmentDiscovery> createDiscoveryList(List<String> clazzList){
		List<EquipmentDiscovery> retvalue = new ArrayList<EquipmentDiscovery>();
		
		EquipmentDiscovery discovery = null;
		for (String clazzName : clazzList){
			try {
				@SuppressWarnings("unchecked")
				Class c = Class.forName(clazzName);
				discovery = (EquipmentDiscovery) c.newInstance();
				retvalue.add(discovery);
			} catch (ClassNotFoundException cnf){
				log.error("Class not found", cnf);
			} catch (Exception e) {
				log.error("Could not create: " + clazzName, e);
			}
		}
		
		return retvalue;
	}

	private NeDiscovery() {
		constraintRep = (ConstraintRepositoryImpl) ConstraintRepositoryImpl.getInstance();
	}

	/**
	 * Lazily created on the first call.
	 */
	public static NeDiscovery getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new NeDiscovery();
		}
		return INSTANCE;
	}

	/*
     * If host is ip address return this, else try to resolve
     *
     * @param host string with ip address or hostname
     * @return string with resolved ipaddress
     */
    private String getIp(String host) {
        String ip = host.trim();
        if (!Pattern.matches("[0-9.:]*", ip)) {
            // try to resolve host address
            try {
                InetAddress ipa = InetAddress.getByName(ip);
                ip = ipa.getHostAddress();
            } catch (UnknownHostException e) {
                log.warn("Failed to resolve ip address " + host, e);
                ip = host.trim();
            }
        }

        return ip;
    }

	/**
	 * Returns null when no candidate is supported. A login failure on one candidate moves on to
	 * the next, and any other exception propagates.
	 */
	public EquipmentDiscovery discover(String ip, String community, String user, String password) {
		EquipmentDiscovery discovery = null;

		boolean isSupported = false;
		List<EquipmentDiscovery> discoveryList = createDiscoveryList(getDiscoveryClasses());
		List<String> supportedNes = getApplicationNeTypes();
		for (int i = 0; (i < discoveryList.size()) && !isSupported; i++){
			discovery = discoveryList.get(i);
			try {
				if (discovery.connect(ip, community, user, password)) {
					isSupported = discovery.discover();
					// A null NE type list means the application accepts every type.
					if (isSupported && (supportedNes != null)) {
						String eqType = discovery.getEqType();
						isSupported = supportedNes.contains(eqType);
					}
				}
			} catch (AxxLoginException ale){
				// ignore
			}
		}
		return isSupported ? discovery : null;
	}

	public MOID load(String eqType, Properties properties, String user, String password, RID rid, boolean acceptNoConnection)
		throws AxxLoginException {
		return load(eqType, properties, user, password, rid, null, acceptNoConnection);
	}

	/**
	 * With acceptNoConnection false the properties must be SnmpProperties, and eqType and eqDisc
	 * are ignored. Otherwise the result is null when eqType has no configuration entry.
	 */
	public MOID load(String eqType, Properties properties, String user, String password, RID rid, EquipmentDiscovery eqDisc, boolean acceptNoConnection)
		throws AxxLoginException {
		if (!acceptNoConnection) {
			SnmpProperties snmp = (SnmpProperties) properties;
			return load(snmp.getIp(), snmp.getCommunity(), user, password, rid, snmp);
		} else {
			if (eqDisc == null) {
				eqDisc = getDiscoveryClass(eqType);
			}
			if (eqDisc != null) {
				return eqDisc.load(eqType, properties, user, password, rid, acceptNoConnection);
			} else {
				return null;
			}
		}
	}

    public MOID load(String host, String community, String user, String password, RID rid) throws AxxLoginException {
		return load(host, community, user, password, rid, new Properties());
	}

	/**
	 * Performs loading of objects in the NE tree so that it represents the network equipment
	 * reachable at the specified host.
	 *
	 * @param host the IP address or hostname of the NE
	 * @param community the community string used to access the NE with SNMP
	 * @param user the userid of the EMSraaS user loading the NE
	 * @param password the password for accessing
	 * @param rid the RID (resource id) to give to the selected NE type
	 * @param properties the snmp properties that will be used to connect to the NE
	 * @return the MOID of the loaded NE
	 * @exception no.dravivio.mgt.security.AxxLoginException the login operation failed as a result of
	 * 	wrong password, no connection to the NE or an unsupported NE type.
	 */
	public MOID load(String host, String community, String user, String password, RID rid,
                     Properties properties) throws AxxLoginException {
		EquipmentDiscovery discovery = null;
		String ip = getIp(host);

		boolean isConnected = false;
		boolean isSupported = false;
		
		List<String> supportedNes = getApplicationNeTypes();
		List<EquipmentDiscovery> discoveryList = createDiscoveryList(getDiscoveryClasses());

		boolean authenticationError = false;
		for (int i = 0; (i < discoveryList.size()) && !isSupported; i++){
			discovery = discoveryList.get(i);
			if (discovery.connect(ip, community, user, password, properties)) {
				// Reset for each candidate so that an earlier candidate's successful login does
				// not count for this one.
				isConnected = false;
				try {
					isConnected = discovery.validateUser();
				} catch (EquipmentCommunicationException ece) {
					// Message id 100 leads to reason 1 (wrong password) below. Other failures
					// leave the reason at 4.
					if (100 == ece.getMsgId()) {
						authenticationError  = true;
					}
				} catch (Exception e) {
					// Do nothing
				}
				// Runs even when validateUser failed. The isConnected check below still rejects
				// the result.
				isSupported = discovery.discover();
				if (isSupported && (supportedNes != null)) {
					String eqType = discovery.getEqType();
					isSupported = supportedNes.contains(eqType);
				}
			}
		}

		// Only the last candidate that connected decides isConnected. Login and connection errors
		// are reported before an unsupported type.
		if (!isConnected) {
			int reason;
			if (authenticationError) {
				// wrong password
				reason = 1;
			} else {
				// could not connect
				reason = 4;
			}

			throw new AxxLoginException(false, host, reason);
		} 
		if (!isSupported) {
			// equipment not supported
			throw new AxxLoginException(false, host, 2);
		} 

		return discovery.load(rid);
	}

	/**
	 * Loads the root object for some NE type
	 * @param eqType the NE type
	 * @param properties the snmp properties that will be used to connect to the NE
	 * @param user the username to be used in EMS RaaS
	 * @param password the password to be used in EMS RaaS
	 * @param rid the RID to give the root object being loaded
	 * @return the MOID of the loaded object
	 */
    public MOID loadRoot(String eqType, Properties properties, String user, String password, RID rid) {
        // Prefers the discovery class configured for eqType. Only the fallback asks the equipment
        // itself, and that path requires SnmpProperties.
        EquipmentDiscovery d = getDiscoveryClass(eqType);
        if (d == null) {
            // Fall back to discovering the NE type from the equipment itself
			SnmpProperties snmpProp = (SnmpProperties)properties;
			String ip = snmpProp.getIp();
            d = discover(ip, snmpProp.getCommunity(), user, password);
        }
        
		if (d == null) {
			// The NE was no longer in the network
			log.error("Equpment " + eqType + " not supported");
			return null;
		}
		return d.loadRoot(eqType, properties, user, password, rid);
	}

	/**
	 * Returns null only when eqType has no configuration entry. A missing or unusable configured
	 * class falls back to SnmpDiscovery.
	 */
	public EquipmentDiscovery getDiscoveryClass(String eqType){
		EquipmentDiscovery eqDisc = null;
		Object o = null;
		
		SnmpConfigEntry entry = SnmpDiscovery.getConfigEntry(eqType);
		if (entry == null) {
			return null;
		}

		if (entry.getDiscoveryClass() != null){
			try {
				@SuppressWarnings("unchecked")
				Class c = Class.forName(entry.getDiscoveryClass());
				// A configured class of the wrong type fails the cast here and falls back to
				// SnmpDiscovery.
				o = (EquipmentDiscovery) c.newInstance();
			} catch (Exception e){
				log.error("loadRoot", e);
			}
		}
		if (o == null){
			o = new SnmpDiscovery();
		}
		
		eqDisc = (EquipmentDiscovery)o;
		return eqDisc;
	}

	/**
	 * Loads the MBeans representing the entire NE under this one
	 * @param rid the RID of the parent object
	 */
	public void loadChildren(RID rid, String neType){
		SnmpConfigEntry entry = SnmpDiscovery.getConfigEntry(neType);
		if (entry == null) {
			return;
		}

		try {
			ServiceLocator sl = ServiceLocator.getInstance();
			MBeanContainer container = (MBeanContainer) sl.lookup("MBeanContainer", true);

			String eqLoaderClass = entry.getEqLoaderClass();
			Class<?> cls = Class.forName(eqLoaderClass);
			EquipmentLoader loader = (EquipmentLoader) cls.newInstance();
			loader.load(rid, entry.getType());

			// Trigger startup of the loaded resource
			ManagedResource mr = container.getMResource(rid);
			mr.startup();
		} catch (Exception e) {
			log.error("loadChildren:", e);
		}
	}

	/**
	 * Publishes two enum constraints. NeType starts with the "*" wildcard followed by the
	 * permitted types, and ValidNeType holds the same types without the wildcard.
	 */
	public void detectValidNeTypes(){
		ComponentList list = ComponentListImpl.getInstance();
		Set<String> nes = list.getComponentNames("NE");
		AxxStringEnumConstraint allTypes = new AxxStringEnumConstraint();
		allTypes.setConstraintId("no.dravivio.im.TMN:NeType");
		allTypes.addValue("*", "all", "All Types");

		AxxStringEnumConstraint validTypes = new AxxStringEnumConstraint();
		validTypes.setConstraintId("no.dravivio.im.TMN:ValidNeType");

		List<String> supportedNes = getApplicationNeTypes();

		Iterator iter = nes.iterator();
		while (iter.hasNext()){
			String element = (String)iter.next();

			if (supportedNes != null) {
				// check if the application supports this ne or not
				if (!supportedNes.contains(element)) {
					continue;
				}

			}
			String userLabel = list.getComponent(element).getProperty("UserLabel");
			allTypes.addValue(element, userLabel, null);
			validTypes.addValue(element, userLabel, null);
		}
		constraintRep.add(allTypes.getConstraintId(), allTypes);
		constraintRep.add(validTypes.getConstraintId(), validTypes);
	}
	
	/**
	 * Requires a current profile. A null result means no NE type restriction, and callers treat it
	 * as "accept all".
	 */
	public static List<String> getApplicationNeTypes(){
		String appName = ApplicationRunner.getCurrentProfile().getName();
		
		List<String> supportedNes = null;
		ComponentList compList = ComponentListImpl.getInstance();
        Component appCont = compList.getComponent(appName);
        if (appCont != null) {
        	supportedNes = appCont.getPropertyList(NE_TYPES);
        }
        return supportedNes;
    }
}
