package no.dravivio.im.tech.es;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.Mo;

/**
 * The Ethernet services handler of an NE: one object per NE through which the Ethernet service
 * wizards (006 bs.esc) create services and UNIs and ask about ports.
 */
public interface EthernetServicesHandlerMBean extends Mo {

    /**
     * Prepares a port to carry a UNI (e.g. sets its layer, attribute "PortPrepLayer").
     *
     * @return true if the port is ready
     */
    boolean prepareUNISource(MOID uniSrc, AttributeList prepAtts);

    /**
     * Creates a UNI with the given attributes.
     *
     * @return the new UNI
     */
    MOID createUNI(AttributeList createAtts);

    /**
     * Creates an Ethernet service of the given type.
     *
     * @return the new service
     */
    MOID createEthernetService(AxxEnum serviceType, String serviceDescr);

    /**
     * @return all UNIs of the NE, rows with "Id" and the UNI attributes
     */
    AxxIterator queryAllUNIs();

    /**
     * @return the settings of a LAN port that matter for a UNI on it
     */
    AttributeList resolvePortSettings(MOID lanxport);

    /**
     * @return one row per port: its type for a UNI
     */
    AxxIterator resolvePortTypes(MOID[] lanxports);

    /**
     * @return the frame encapsulation in use on the UNI
     */
    AxxEnum resolveCurrentFCPEncapsulation(MOID uni);

    /**
     * @return the number of rate limiters still free for the UNI
     */
    Integer resolveFreeRateLimiters(MOID uni);

    /**
     * @return the values of the given system settings
     */
    AttributeList resolveSystemSettings(String[] sysatts);

    /**
     * Deletes the private bandwidth profiles no service uses.
     */
    void deleteUnUsedPrivateProfiles();

    AxxEnum getClearCounters();

    void setClearCounters(AxxEnum val);
}
