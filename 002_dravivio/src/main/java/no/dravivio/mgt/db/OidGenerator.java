package no.dravivio.mgt.db;

/**
 * Makes object ids for MBeans created without one. Ids are unique within the running server and
 * do not repeat after a restart (they start from the time of the first call).
 */
public class OidGenerator {
    private static final OidGenerator instance = new OidGenerator();

    private long next = System.currentTimeMillis();

    private OidGenerator() {
    }

    public static OidGenerator getInstance() {
        return instance;
    }

    /**
     * @return a new object id
     */
    public synchronized String getOid() {
        return "oid" + (next++);
    }
}
