package no.dravivio.mgt.notification;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Hands out the sequence numbers of notifications: unique and rising within the process. The
 * first number is the start time in milliseconds, so numbers of a later run, which the logs keep
 * as record ids, stay above those of an earlier one.
 */
public final class SequenceNumberGenerator {

    private static final SequenceNumberGenerator INSTANCE = new SequenceNumberGenerator();

    private final AtomicLong next = new AtomicLong(System.currentTimeMillis());

    private SequenceNumberGenerator() {
    }

    public static SequenceNumberGenerator getInstance() {
        return INSTANCE;
    }

    /**
     * The next sequence number.
     */
    public long getSequnceNumber() {
        return next.getAndIncrement();
    }
}
