package no.dravivio.common;

import java.util.LinkedHashMap;

/**
 * A map that keeps its entries in the order they were first put. A map is equal only to itself:
 * the table models keep their rows (OrderedMaps whose values change while they are edited) as
 * keys of their added, edited and deleted row maps.
 *
 * @param <K> key type
 * @param <V> value type
 */
public class OrderedMap<K, V> extends LinkedHashMap<K, V> {

    private static final long serialVersionUID = 1L;

    public OrderedMap() {
        super();
    }

    @Override
    public boolean equals(Object o) {
        return this == o;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }
}
