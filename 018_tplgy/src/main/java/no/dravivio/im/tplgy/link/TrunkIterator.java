/*
 * Iterates over trunk MOIDs and keeps only those matching the trunk-specific filters of a where
 * list. The constructor takes the "ANe", "ZNe" and "Id" values from the where list once. isMatch
 * tests each candidate against them, and collectAttributes reads the selected fields of each match
 * through HandlerHelper. The filtering loop itself is driven by the FilteredIterator superclass
 * with the given list, selection and manager.
 */
package no.dravivio.im.tplgy.link;

import no.dravivio.common.Logger;
import no.dravivio.im.common.FilteredIterator;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;

public class TrunkIterator extends FilteredIterator {
    private Logger logger;
    private MOID aNe;
    private MOID zNe;
    private MOID trunk;

    /**
     * where must be non-null, because it is read directly. A filter absent from it stays null and
     * is ignored when matching.
     */
    public TrunkIterator( MOIDList list, String[] select, AttributeList where, TrunkManager manager ) {
        super( list, select, where, manager );

        // examine where clause...
        Attribute attr = where.getAttribute( "ANe" );
        if( null != attr ) {
            aNe = (MOID)attr.getValue();
        }
        attr = where.getAttribute( "ZNe" );
        if( null != attr ) {
            zNe = (MOID)attr.getValue();
        }
        attr = where.getAttribute( "Id" );
        if( null != attr ) {
            trunk = (MOID)attr.getValue();
        }
        logger = Logger.getLogger();
    }

    /**
     * Reads only the fields named in the select array passed to the constructor.
     */
    protected AttributeList collectAttributes( MOID m ) throws MBeanException {
        return HandlerHelper.extractAttributes( m, select );
    }

    /**
     * A candidate passes when every filter that is present matches; with no filters, every
     * candidate passes. The Id filter compares MOIDs with equals, while the NE filters compare the
     * candidate's stored "ANe" and "ZNe" attributes.
     */
    protected boolean isMatch( MOID moid ) {
        boolean rc = false;
        boolean hasTrunk = false;
        boolean matchTrunk = true;
        boolean hasANe = false;
        boolean matchANe = true;
        boolean hasZNe = false;
        boolean matchZNe = true;
        if( null == aNe && null == zNe && null == trunk ) {
            rc = true;
        }

        if( null != trunk ) {
            hasTrunk = true;
            matchTrunk = moid.equals( trunk );
        }

        if( null != aNe ) {
            hasANe = true;
            matchANe = HandlerHelper.compareAttribute( moid, "ANe", aNe );
        }

        if( null != zNe ) {
            hasZNe = true;
            matchZNe = HandlerHelper.compareAttribute( moid, "ZNe", zNe );
        }

        // For example, with only ANe set to X, a trunk whose ANe is X matches whatever its ZNe or
        // id, and a trunk with another ANe does not.
        rc = ((!hasTrunk || matchTrunk) && (!hasANe || matchANe) && (!hasZNe || matchZNe));
        return rc;
    }
}
