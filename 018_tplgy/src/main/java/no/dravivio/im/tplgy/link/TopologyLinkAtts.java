/*
 * Gives typed read access to a link's attribute list under the ITopologyLink view, casting the
 * values stored under "Id", "APort", "APtp", "ANe", "ZNe", "ZPort" and "ZPtp" to MOID. Only the
 * two port values can be set here; a value of another type under any of these keys makes the
 * getter throw a ClassCastException.
 */
package no.dravivio.im.tplgy.link;

import no.dravivio.im.tplgy.ITopologyLink;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;

public class TopologyLinkAtts extends AttributeList implements ITopologyLink {
    /**
     * Takes the attributes of the given list through the AttributeList copy constructor, so values
     * are read under the same names the link uses.
     */
    public TopologyLinkAtts( AttributeList link ) {
        super( link );
    }

    public MOID getId() {
        return (MOID)getValue( "Id" );
    }

    public MOID getAPort() {
        return (MOID)getValue( "APort" );
    }

    public MOID getAPtp() {
        return (MOID)getValue( "APtp" );
    }

    public void setAPort( MOID port ) {
        set( "APort", port );
    }

    public void setZPort( MOID port ) {
        set( "ZPort", port );
    }

    public MOID getANe() {
        return (MOID)getValue( "ANe" );
    }

    public MOID getZNe() {
        return (MOID)getValue( "ZNe" );
    }

    public MOID getZPort() {
        return (MOID)getValue( "ZPort" );
    }

    public MOID getZPtp() {
        return (MOID)getValue( "ZPtp" );
    }
}
