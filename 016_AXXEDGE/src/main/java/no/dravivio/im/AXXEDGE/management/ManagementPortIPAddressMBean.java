/*
 * Declares the managed-object interface for replacing the management port's IP address, mask and
 * default gateway.
 */
package no.dravivio.im.AXXEDGE.management;

import no.dravivio.mgt.Mo;

/**
 * ManagementPortIPAddressMBean<br>
 */
public interface ManagementPortIPAddressMBean extends Mo {
    /**
     * All four arguments are dotted-quad strings; the implementation rejects a new address on the
     * old address's subnet.
     */
    void replaceAddress(String oldIpAddress, String newIpAddress, String newSubnetMask,
            String newDefaultGw);
}
