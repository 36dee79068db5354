package no.dravivio.common;

/**
 * Defines a general,<tt>Object</tt> based key interface without a <tt>get</tt> type naming.
 * This is also called a multi-key bean and can be used as equivalent to the multiple get type method
 * like : <code>Object getKey1(); Object getKey2(); ...</code> which is very verbose and don scale if there
 * is a dynamic number of keys.
 *
 */
public interface MultiKey extends Comparable {
    /**
     * @return an array containing all key value property ids.
     */
    Object [] getPropertyIds();
    
    /**
     * @return an array containing all key value objects.
     */
    Object [] getProperties();
}
