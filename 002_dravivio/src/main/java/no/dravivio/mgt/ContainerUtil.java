package no.dravivio.mgt;

import no.dravivio.common.Logger;

/**
 * Helpers for MBeans that own other MBeans.
 */
public final class ContainerUtil {

    private static final Logger log = Logger.getLogger();

    private ContainerUtil() {
    }

    /**
     * Deletes an MBean; a failure is logged, so an owner can go on removing the rest.
     */
    public static void delete(ManagementServer server, MOID moid) {
        try {
            server.delete(moid);
        } catch (RuntimeException e) {
            log.warn("Could not delete " + moid, e);
        }
    }
}
