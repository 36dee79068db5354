package no.dravivio.il.snmp;

/**
 * Told of the outcome of a network scan started by SnmpAdapter.scanNetwork.
 */
public interface ScanListener {

    /**
     * An address answered.
     *
     * @param ip the address
     * @param value the value the address answered for the scanned OID
     * @param handback the object given to scanNetwork
     */
    void connectionOk(String ip, Object value, Object handback);

    /**
     * An address did not answer.
     *
     * @param ip the address
     * @param handback the object given to scanNetwork
     */
    void connectionNok(String ip, Object handback);

    /**
     * Every address of the scan has been tried.
     *
     * @param handback the object given to scanNetwork
     */
    void finished(Object handback);
}
