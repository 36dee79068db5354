package no.dravivio.common;

import java.util.LinkedHashMap;

/**
 * A map that keeps its entries in the order they were first put.
 *
 * @param <K> key type
 * @param <V> value type
 */
public class OrderedMap<K, V> extends LinkedHashMap<K, V> {

    private static final long serialVersionUID = 1L;

    public OrderedMap() {
        super();
    }
}
