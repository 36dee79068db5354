package no.dravivio.common.cache;

/**
 * A mark of the state of the source a cached item was read from, taken when the item was read.
 * A cached item is still valid as long as a stamp taken now equals its stamp, so implementations
 * define equals.
 */
public interface ValidityStamp {
}
