package no.dravivio.il.snmp.discovery;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import no.dravivio.common.Logger;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.cache.CacheFactory;
import no.dravivio.common.config.ConfigManager;
import no.dravivio.common.config.ConfigTypeManager;
import no.dravivio.common.msg.SystemException;
import no.dravivio.il.snmp.CachedSNMPAdapter;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.SnmpConfigEntry;
import no.dravivio.il.snmp.SnmpFactory;
import no.dravivio.il.snmp.SnmpProperties;
import no.dravivio.il.snmp.SnmpResource;
import no.dravivio.mgt.EquipmentDiscovery;
import no.dravivio.mgt.EquipmentLoader;
import no.dravivio.mgt.MBeanContainer;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.deploy.XMLEquipmentLoader;

/**
 * Discovers and loads network elements over SNMP. The equipment type is the one whose "snmpsig"
 * configuration has a signature matching what the element reports: every MIB object of the
 * signature must read the given value (a value ending in "*" matches by prefix). Each candidate
 * type is read with an adapter of that type, whose MIBs name the objects.
 * <p>
 * Loading creates the SnmpResource of the element, puts it in the MBean container, creates the
 * element's MBeans with the configured equipment loader (XMLEquipmentLoader by default) and
 * starts the resource.
 */
public class SnmpDiscovery implements EquipmentDiscovery {

    private static Logger log = Logger.getLogger();

    private static final String SYS_DESCR = "sysDescr.0";
    private static final String SYS_OBJECT_ID = "sysObjectID.0";

    private SnmpProperties properties;
    private SnmpAdapter adapter;
    private SnmpConfigEntry entry;
    private boolean connected;

    /**
     * @return the snmpsig configuration of the type, or null when there is none
     */
    public static SnmpConfigEntry getConfigEntry(String eqType) {
        if (eqType == null) {
            return null;
        }
        ConfigTypeManager typemgr = ConfigManager.Default.lookup().getTypeManager("snmpsig");
        if (typemgr == null) {
            return null;
        }
        SnmpConfigEntry e = (SnmpConfigEntry) typemgr.getContainer(eqType, true);
        return (e == null || e.getSource() == null || !e.getSource().exists()) ? null : e;
    }

    private static Iterator candidates() {
        ConfigTypeManager typemgr = ConfigManager.Default.lookup().getTypeManager("snmpsig");
        return (typemgr == null) ? java.util.Collections.EMPTY_SET.iterator() : typemgr.getContainers().iterator();
    }

    public boolean connect(String ip, String community, String user, String password) {
        return connect(ip, community, user, password, new Properties());
    }

    /**
     * Reads sysObjectID of the element with an adapter of each known type until one answers.
     *
     * @return true when the element answers
     */
    public boolean connect(String ip, String community, String user, String password, Properties props) {
        close();
        properties = new SnmpProperties(ip, community);
        if (props != null) {
            for (Iterator i = props.keySet().iterator(); i.hasNext();) {
                Object key = i.next();
                if (properties.get(key) == null) {
                    properties.put(key, props.get(key));
                }
            }
        }
        if (user != null) {
            properties.setUser(user);
        }
        for (Iterator i = candidates(); i.hasNext() && !connected;) {
            adapter = createAdapter(properties, (SnmpConfigEntry) i.next());
            connected = adapter != null && read(adapter, SYS_OBJECT_ID) != null;
            if (!connected) {
                close();
            }
        }
        return connected;
    }

    /**
     * SNMP has no login: the user is valid when the community gave an answer.
     */
    public boolean validateUser() {
        return connected;
    }

    /**
     * Finds the equipment type by signature.
     *
     * @return true when a type matched
     */
    public boolean discover() {
        entry = null;
        if (!connected) {
            return false;
        }
        for (Iterator i = candidates(); i.hasNext() && entry == null;) {
            SnmpConfigEntry candidate = (SnmpConfigEntry) i.next();
            SnmpAdapter a = createAdapter(properties, candidate);
            if (a != null && matches(candidate, a)) {
                entry = candidate;
                adapter.shutdown();
                adapter = a;
            } else if (a != null) {
                a.shutdown();
            }
        }
        if (entry == null) {
            close();
        } else {
            properties.setSnmpConfigEntry(entry);
            if (log.isDebugEnabled()) {
                log.debug(properties.getIp() + " is of type " + entry.getType());
            }
        }
        return entry != null;
    }

    private static boolean matches(SnmpConfigEntry candidate, SnmpAdapter adapter) {
        List<Map<String, String>> signatures = candidate.getSignatures();
        for (int s = 0; s < signatures.size(); s++) {
            Map<String, String> signature = signatures.get(s);
            if (signature.isEmpty()) {
                continue;
            }
            boolean all = true;
            for (Iterator<Map.Entry<String, String>> i = signature.entrySet().iterator(); i.hasNext() && all;) {
                Map.Entry<String, String> var = i.next();
                all = matchesValue(read(adapter, var.getKey()), var.getValue());
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param actual the value read, or null
     * @param expected the signature value; a trailing "*" matches any rest
     */
    static boolean matchesValue(Object actual, String expected) {
        if (actual == null || expected == null) {
            return false;
        }
        String value = actual.toString().trim();
        if (expected.endsWith("*")) {
            return value.startsWith(expected.substring(0, expected.length() - 1));
        }
        return value.equals(expected.trim());
    }

    public String getEqType() {
        return (entry == null) ? null : entry.getType();
    }

    public boolean support(String type) {
        return getConfigEntry(type) != null;
    }

    /**
     * @return the element's serial number read with the type's identification function, or null
     */
    public String getSerialNumber() {
        if (entry == null || adapter == null || entry.getIdFunction() == null) {
            return null;
        }
        return entry.getIdFunction().getIdentificationString(adapter);
    }

    /**
     * @return true when the address is a subnet broadcast (last byte 255), which answers for
     *         another element
     */
    public boolean isBroadcastAddress() {
        String ip = (properties == null) ? null : properties.getIp();
        return ip != null && ip.endsWith(".255");
    }

    /**
     * Loads the discovered element.
     */
    public MOID load(RID rid) {
        if (entry == null) {
            log.error("load: equipment type of " + rid + " not discovered");
            return null;
        }
        return loadEquipment(rid);
    }

    /**
     * Loads an element of a known type, whether it answers or not.
     */
    public MOID load(String eqType, Properties props, String user, String password, RID rid,
                     boolean acceptNoConnection) {
        if (!prepare(eqType, props, user)) {
            return null;
        }
        return loadEquipment(rid);
    }

    /**
     * Creates the resource and only the root MBean (the type's eqroot) of an element of a known
     * type; the rest is loaded later.
     */
    public MOID loadRoot(String eqType, Properties props, String user, String password, RID rid) {
        if (!prepare(eqType, props, user)) {
            return null;
        }
        close();
        String rootClass = entry.getEqRootClass();
        String rootOid = entry.getEqRootOid();
        if (rootClass == null || rootOid == null) {
            log.error("No eqroot configured for " + eqType);
            return null;
        }
        try {
            insertResource(rid);
            ManagementServer server = (ManagementServer) ServiceLocator.getInstance().lookup("ManagementServer", true);
            return server.create(new MOID(rootClass, rootOid, rid), new Object[0], new String[0]);
        } catch (Exception e) {
            log.error("Could not load root of " + rid, e);
            return null;
        }
    }

    private boolean prepare(String eqType, Properties props, String user) {
        entry = getConfigEntry(eqType);
        if (entry == null) {
            log.error("Equipment type " + eqType + " has no snmpsig configuration");
            return false;
        }
        String ip = (props == null) ? null : props.getProperty(SnmpProperties.A_IP);
        String community = (props == null) ? null : props.getProperty(SnmpProperties.A_COMMUNITY);
        if (props instanceof SnmpProperties) {
            properties = (SnmpProperties) ((SnmpProperties) props).clone();
        } else {
            properties = new SnmpProperties(ip, community);
            if (props != null) {
                properties.putAll(props);
            }
        }
        if (user != null) {
            properties.setUser(user);
        }
        properties.setSnmpConfigEntry(entry);
        return true;
    }

    private MOID loadEquipment(RID rid) {
        close();
        try {
            SnmpResource resource = insertResource(rid);
            EquipmentLoader loader = createEquipmentLoader();
            MOID root = loader.load(rid, entry.getType());
            resource.startup();
            return root;
        } catch (Exception e) {
            log.error("Could not load " + rid + " (" + entry.getType() + ")", e);
            return null;
        }
    }

    private SnmpResource insertResource(RID rid) throws Exception {
        // the NE's cache the probes made was of the type each tried: the NE's adapter makes it anew
        CacheFactory caches = (CacheFactory) ServiceLocator.getInstance().lookup("CacheFactory", false);
        if (caches != null) {
            caches.closeCache(properties.getIp());
        }
        SnmpResource resource = new SnmpResource(rid, properties);
        MBeanContainer container = (MBeanContainer) ServiceLocator.getInstance().lookup("MBeanContainer", true);
        container.insertMResource(resource);
        return resource;
    }

    private EquipmentLoader createEquipmentLoader() throws Exception {
        String cls = entry.getEqLoaderClass();
        if (cls == null) {
            return new XMLEquipmentLoader();
        }
        return (EquipmentLoader) Class.forName(cls).newInstance();
    }

    /**
     * @return sysDescr of the element, or null when it does not answer
     */
    public String getSysDescr(String ip, String community) {
        return readOnce(ip, community, SYS_DESCR);
    }

    /**
     * @return sysObjectID of the element, or null when it does not answer
     */
    public String getSysObjectId(String ip, String community) {
        return readOnce(ip, community, SYS_OBJECT_ID);
    }

    private String readOnce(String ip, String community, String oid) {
        for (Iterator i = candidates(); i.hasNext();) {
            SnmpAdapter a = createAdapter(new SnmpProperties(ip, community), (SnmpConfigEntry) i.next());
            if (a == null) {
                return null;
            }
            try {
                Object value = read(a, oid);
                if (value != null) {
                    return value.toString();
                }
            } finally {
                a.shutdown();
            }
        }
        return null;
    }

    /**
     * @param candidate the type whose MIBs the adapter reads with
     */
    private static SnmpAdapter createAdapter(SnmpProperties base, SnmpConfigEntry candidate) {
        SnmpProperties props = (SnmpProperties) base.clone();
        props.setSnmpConfigEntry(candidate);
        return createAdapter(props);
    }

    private static SnmpAdapter createAdapter(SnmpProperties props) {
        SnmpFactory factory = (SnmpFactory) ServiceLocator.getInstance().lookup("SnmpFactory", false);
        if (factory == null) {
            log.error("No SnmpFactory service, cannot reach " + props.getIp());
            return null;
        }
        SnmpAdapter a = factory.getAdapter(props);
        // the adapters of a discovery only probe: a caching one would close the NE's cache when ended
        return a instanceof CachedSNMPAdapter ? ((CachedSNMPAdapter) a).getAdapter() : a;
    }

    private static Object read(SnmpAdapter a, String oid) {
        try {
            return a.getAttribute(oid, true, null);
        } catch (SystemException e) {
            if (log.isDebugEnabled()) {
                log.debug("Could not read " + oid + " of " + a.getIp() + ": " + e.getMessage());
            }
            return null;
        }
    }

    private void close() {
        if (adapter != null) {
            adapter.shutdown();
            adapter = null;
        }
        connected = false;
    }
}
