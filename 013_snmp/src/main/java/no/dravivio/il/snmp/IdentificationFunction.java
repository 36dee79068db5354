package no.dravivio.il.snmp;

import java.util.Properties;

/**
 * Reads the identification string (serial number) of a network element. Named by the "serial"
 * element of the equipment's snmpsig configuration, whose "var" children are the properties.
 */
public interface IdentificationFunction {

    /**
     * @param props the configured parameters
     */
    void init(Properties props);

    /**
     * @param adapter the adapter of the network element
     * @return the identification string, or null when it cannot be read
     */
    String getIdentificationString(SnmpAdapter adapter);
}
