package no.dravivio.im.tplgy.link;

import no.dravivio.mgt.MOID;
import no.dravivio.mgt.Mo;
import no.dravivio.mgt.TableRef;

/**
 * Trunk that is an object that represents a number of links between two NEs.
 *
 */
public interface TrunkMBean extends Mo {
    MOID getANe();

    void setANe( MOID ne ) throws IllegalArgumentException;

    MOID getZNe();

    void setZNe( MOID ne ) throws IllegalArgumentException;

    /**
     * Number of member links, counted from the AXXRelations in which the trunk is parent.
     */
    Integer getLinkCount();

    void setUserLabel( String userLabel );

    String getUserLabel();

    TableRef getLinks();
}
