package no.dravivio.mgt.lock;

/**
 * How {@link LockingService} locks an object.
 */
public enum LockingStrategy {
    /** Only one thread at a time holds the object; others wait in lock. */
    Pessimistic
}
