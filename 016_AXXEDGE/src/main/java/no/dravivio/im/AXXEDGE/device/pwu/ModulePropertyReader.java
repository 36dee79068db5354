/*
 * Contract for deriving a module's result key from a resource and slot number.
 */
package no.dravivio.im.AXXEDGE.device.pwu;

import no.dravivio.mgt.ManagedResource;

public interface ModulePropertyReader {
    public String readProperty(ManagedResource r, int snr);
}
