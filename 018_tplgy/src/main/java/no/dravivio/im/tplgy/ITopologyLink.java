/*
 * Gives the MOIDs of a link's A and Z ends; of these, only the two ports can be set.
 */
package no.dravivio.im.tplgy;

import no.dravivio.mgt.MOID;

public interface ITopologyLink {
    MOID getAPort();
    MOID getAPtp();
    
    void setAPort(MOID port);
    void setZPort(MOID port);
    
    MOID getANe();
    MOID getZNe();
    MOID getZPort();
    MOID getZPtp();
}
