package no.dravivio.il.snmp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import no.dravivio.common.Logger;
import no.dravivio.common.config.ConfigContainerImpl;

/**
 * The "snmpsig" configuration of one equipment type (<eqId>.snmpsig.xml, read by
 * SignatureLoader): the signatures that identify the type during discovery, the MIBs per adapter,
 * the classes that load, map and synchronize it, and the SNMP settings ("Retries", "Timeout",
 * "GETBULK", "AUTH", ...) kept as plain entries of the container.
 */
public class SnmpConfigEntry extends ConfigContainerImpl {

    private static Logger log = Logger.getLogger();

    private List<Map<String, String>> signatures = new ArrayList<Map<String, String>>();
    private Map<String, Collection> mibs = new HashMap<String, Collection>();
    private String alarmStatusLoaderClass;
    private String trapMapperClass;
    private String trapSyncerClass;
    private String eqLoaderClass;
    private String discoveryClass;
    private String eqRootClass;
    private String eqRootOid;
    private IdentificationFunction idFunction;

    /**
     * @return the equipment type, which is the id of this container
     */
    public String getType() {
        return (getId() == null) ? null : getId().getId();
    }

    /**
     * Adds one signature: MIB object name (or OID) to the value the equipment must report for it.
     */
    public void addSignature(Map<String, String> signature) {
        signatures.add(signature);
    }

    public List<Map<String, String>> getSignatures() {
        ensureInitialized();
        return Collections.unmodifiableList(signatures);
    }

    public void setMibs(String adapter, Collection mibList) {
        mibs.put(adapter, mibList);
    }

    /**
     * @param adapter the adapter type, e.g. "cyberons"
     * @return the MIB names configured for that adapter, or null
     */
    public Collection getMibs(String adapter) {
        ensureInitialized();
        return mibs.get(adapter);
    }

    /**
     * Creates the identification function from its class name (a public no-argument
     * constructor) and hands it the properties. A class that cannot be created is logged and
     * leaves no function.
     */
    public void setIdentificationFunction(String className, Properties props) {
        try {
            IdentificationFunction f = (IdentificationFunction) Class.forName(className).newInstance();
            f.init(props);
            idFunction = f;
        } catch (Exception e) {
            log.error("Could not create identification function " + className, e);
        }
    }

    public IdentificationFunction getIdFunction() {
        ensureInitialized();
        return idFunction;
    }

    public String getAlarmStatusLoaderClass() {
        ensureInitialized();
        return alarmStatusLoaderClass;
    }

    public void setAlarmStatusLoaderClass(String alarmStatusLoaderClass) {
        this.alarmStatusLoaderClass = alarmStatusLoaderClass;
    }

    public String getTrapMapperClass() {
        ensureInitialized();
        return trapMapperClass;
    }

    public void setTrapMapperClass(String trapMapperClass) {
        this.trapMapperClass = trapMapperClass;
    }

    public String getTrapSyncerClass() {
        ensureInitialized();
        return trapSyncerClass;
    }

    public void setTrapSyncerClass(String trapSyncerClass) {
        this.trapSyncerClass = trapSyncerClass;
    }

    public String getEqLoaderClass() {
        ensureInitialized();
        return eqLoaderClass;
    }

    public void setEqLoaderClass(String eqLoaderClass) {
        this.eqLoaderClass = eqLoaderClass;
    }

    public String getDiscoveryClass() {
        ensureInitialized();
        return discoveryClass;
    }

    public void setDiscoveryClass(String discoveryClass) {
        this.discoveryClass = discoveryClass;
    }

    public String getEqRootClass() {
        ensureInitialized();
        return eqRootClass;
    }

    public void setEqRootClass(String eqRootClass) {
        this.eqRootClass = eqRootClass;
    }

    public String getEqRootOid() {
        ensureInitialized();
        return eqRootOid;
    }

    public void setEqRootOid(String eqRootOid) {
        this.eqRootOid = eqRootOid;
    }

    /**
     * @return the SNMPv3 authentication protocol ("md5" or "sha") of the "snmpauth" element
     */
    public String getAuthentication() {
        return (String) get("AUTH");
    }

    /**
     * @return the SNMPv3 user, entry "Username"
     */
    public String getUsername() {
        return (String) get("Username");
    }

    /**
     * @return the SNMPv3 authentication password, entry "Password"
     */
    public String getPassword() {
        return (String) get("Password");
    }

    /**
     * A null value (an attribute missing in the document) is not stored.
     */
    public void add(Object key, Object value) {
        if (value != null) {
            super.add(key, value);
        }
    }
}
