package no.dravivio.common.lm;

/**
 * What a node-locked licence is locked to (e.g. an IP address).
 */
public interface NodeLockData {

    /**
     * @return true if this machine is the node the licence is locked to
     */
    boolean assertNode();

    /**
     * @return the lock as bytes, the first byte telling the kind of lock
     */
    byte[] getData();

    /**
     * @return what the lock is based on, as text
     */
    String getStringifiedFoundation();
}
