/*
 * Input attribute list for creating a trunk, holding the A and Z NE MOIDs and a "Type" value that
 * each constructor sets. assertData checks that both NEs are present as MOIDs and records the
 * outcome, which getStatus returns; before the first assertData call the status is a placeholder
 * text. The getters return null for an NE that has not been set.
 */
package no.dravivio.im.tplgy.link;

import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;

/**
 * Input object for creating a trunk.
 *
 */
public class TrunkCreateInfo extends ConstraintControlledAttributeList {

    static final long serialVersionUID = -8273183514570543742L;
    /**
     * Holds the outcome of the most recent assertData call: "OK" or the validation message.
     */
    private String assertResult = "<assertData() not executed>";

    public TrunkCreateInfo() {
        super();
        init();
    }

    /**
     * Every constructor calls this after the superclass constructor, so "Type" is 1 even when a
     * copied list carried a different value.
     */
    private void init() {
        set( "Type", new Integer( 1 ) );
    }

    public TrunkCreateInfo( int capacity ) {
        super( capacity );
        init();
    }

    public TrunkCreateInfo( AttributeList list ) {
        super( list );
        init();
    }

    /**
     * Checks ANe before ZNe. When a check throws IllegalArgumentException, its message becomes the
     * status and the method returns false. Only that exception type is caught.
     */
    public boolean assertData() {
        boolean rc = false;
        try {
            validateAttribute( "ANe", MOID.class );
            validateAttribute( "ZNe", MOID.class );
            assertResult = "OK";
            rc = true;
        } catch( IllegalArgumentException iae ) {
            assertResult = iae.getMessage();
        }
        return rc;
    }

    public String getStatus() {
        return assertResult;
    }

    public void setANe( MOID ne ) {
        set( "ANe", ne );
    }

    /**
     * Returns null when no "ANe" attribute exists rather than failing.
     */
    public MOID getANe() {
        MOID rc = null;
        Attribute att = getAttribute( "ANe" );
        if( null != att ) {
            rc = (MOID)att.getValue();
        }
        return rc;
    }

    public void setZNe( MOID ne ) {
        set( "ZNe", ne );
    }

    public MOID getZNe() {
        MOID rc = null;
        Attribute att = getAttribute( "ZNe" );
        if( null != att ) {
            rc = (MOID)att.getValue();
        }
        return rc;
    }
}
