package no.dravivio.common.cache;

/**
 * A cached item with the stamp of its source taken when it was read.
 */
public class CacheEntry {

    private final ValidityStamp stamp;
    private final Object item;

    /**
     * @param stamp the stamp of the source when the item was read
     * @param item the item
     */
    public CacheEntry(ValidityStamp stamp, Object item) {
        this.stamp = stamp;
        this.item = item;
    }

    public ValidityStamp getStamp() {
        return stamp;
    }

    public Object getItem() {
        return item;
    }
}
