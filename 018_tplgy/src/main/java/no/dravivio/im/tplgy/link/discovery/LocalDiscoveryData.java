/*
 * Pairs one NE with the shared discovery tables so a per-NE upload job can receive both through
 * its job data.
 */
package no.dravivio.im.tplgy.link.discovery;

import no.dravivio.mgt.MOID;

public class LocalDiscoveryData {
    private MOID ne;
    private GlobalDiscoveryData glob;
    
    public LocalDiscoveryData (MOID ne, GlobalDiscoveryData glob) {
        this.ne = ne;
        this.glob = glob;
    }
    
    public MOID getNE() {
        return ne;
    }
    
    public GlobalDiscoveryData getGlobalData() {
        return glob;
    }
}
