package no.dravivio.mgt.impl;

import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;

/**
 * The server's view of the MBean information, for server code that must see it unfiltered by the
 * caller's permissions.
 */
public interface InternalMBeanRepository {

    /**
     * @param accessControl false to get the information as configured, true to have the
     *                      attributes the caller may not read removed and those it may not write
     *                      made read-only
     */
    MBeanInfo getMBeanInfo(MOID moid, boolean accessControl);
}
