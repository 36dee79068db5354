/*
 * Builds one chained iterator over the cross-connects that a structure change on an SDH port would
 * touch. getAffectedXcs derives a slot/port prefix and a port MOID from the root object. It then
 * turns the AUG4, AUG1 and TUG3 points of the structure into prefix filters for layers 4, 3, 2 and
 * 1. For each layer that has at least one filter, it adds a fixed set of filtered fabric iterators
 * plus WAN iterators built from the fabric's port entries on that layer. The fabric and the chain
 * are instance fields, and each call replaces the chain built by the previous one.
 */
package no.dravivio.im.AXXEDGE.sdh.struct;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.ChainedAxxIterator;
import no.dravivio.common.EmptyIterator;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.AXXEDGE.sdh.SDHPort;
import no.dravivio.im.AXXEDGE.xc.NewXCFabricMBean;
import no.dravivio.im.IMLookup;
import no.dravivio.im.common.SPCBKLM;
import no.dravivio.im.common.XcInfo;
import no.dravivio.im.common.struct.Structure;
import no.dravivio.im.common.struct.StructurePoint;
import no.dravivio.im.common.xc.FilteredXcIterator;
import no.dravivio.im.common.xc.PortInfo;
import no.dravivio.im.common.xc.XCFabricMBean;
import no.dravivio.im.common.xc.XcWhere;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;

import org.apache.log4j.Category;

public class XcIteratorManager {

    /**
     * Log4j category shared by all instances; the inner XcWanBidirIterator also logs through it
     * when relabelling fails.
     */
    private static Category cat = Category.getInstance( "im.AXXEDGE.sdh.struct.XcIteratorManager" );

    /**
     * Fetched lazily on the first getAffectedXcs call and kept afterwards; once non-null it is
     * reused for any later root, and every inner iterator receives it.
     */
    private NewXCFabricMBean newFabric = null;
    /**
     * The returned iterator is this same object, so it holds only the iterators added by the most
     * recent call.
     */
    private ChainedAxxIterator allIters = new ChainedAxxIterator();

    public XcIteratorManager() {
    }

    /**
     * Logs and returns the shared empty iterator when no fabric is available or the root's object
     * id cannot give a slot/port prefix. Otherwise it returns the freshly filled chain, which is
     * itself empty when no structure point qualifies.
     */
    public AxxIterator getAffectedXcs( Structure toApply,
                                       MOID root ) {
        if ( newFabric == null ) {
            newFabric = ( NewXCFabricMBean ) SDHStructureManager.getNewXcFabric( root );
        }
        if ( newFabric == null ) {
            cat.error( "Unable to get NewXcFabric [root: " + root + " ]" );
            return EmptyIterator.getInstance();
        }

        String filterPrefix = getSlotPort( root );
        if ( filterPrefix == null ) {
            cat.error( "FilterPrefix was null. Unable to run getAffectedXcs [root: " + root + " ]" );
            return EmptyIterator.getInstance();
        }

        // Turns the prefix back into dotted form and drops its trailing separator, e.g. "1/2/"
        // becomes "1.2." and then "1.2", giving the object id "sdh:1.2" for the port MOID.
        String oidTail = filterPrefix.replace( '/', '.' );
        oidTail = oidTail.substring( 0, oidTail.length() - 1 );
        // The port MOID keeps the root's resource id; it is handed to every layer iterator, and
        // the TU12 branch also uses it for the ecc_xc feature check.
        MOID port = new MOID( SDHPort.class.getName(),
            "sdh:" + oidTail,
            root.getResourceId() );

        // Reset before filling, so iterators from an earlier call are never returned again.
        allIters = new ChainedAxxIterator();

        // create all the iterators which are needed for a structure

        List< ? extends StructurePoint> aug4s = toApply.getStructurePointList( AUG4StructurePoint.class );
        // The levels are processed in this fixed order, so the chain receives the AU4-4c iterators
        // first, then AU4, then TU3 and finally TU12.
        createAug4Iterators( port, allIters, aug4s, filterPrefix );

        List< ? extends StructurePoint> aug1s = toApply.getStructurePointList( AUG1StructurePoint.class );
        createAug1Iterators( port, allIters, aug1s, filterPrefix );

        List< ? extends StructurePoint> tug3s = toApply.getStructurePointList( TUG3StructurePoint.class );
        createTug3Iterators( port, allIters, tug3s, filterPrefix );

        return allIters;
    }

    /**
     * Takes the part of the root's object id after the first colon, or the whole id if there is
     * none. An id part longer than three characters keeps its first four; a shorter one gets a dot
     * appended. Dots then become slashes, so "x:1.2.3" gives "1.2." and then "1/2/", and "x:1.2"
     * also ends as "1/2/". Any exception, such as a null object id, is logged and yields null.
     */
    private String getSlotPort( MOID root ) {
        try {
            String index = root.getObjectId().toString();
            index = index.substring( index.indexOf( ":" ) + 1 );
            // A part of exactly four characters is kept whole with no dot appended, so its fourth
            // character is whatever the id holds there.
            String retval = index.length() > 3 ? index.substring( 0, 4 ) : index + ".";
            retval = retval.replace( '.', '/' );
            return retval;
        } catch ( Exception e ) {
            cat.error( "Unable to get slotPort [" + root + "].", e );
            return null;
        }
    }

    /**
     * Collects one filter for each AUG4 point whose init value is 2 and whose state is not 'u'. A
     * point that fails the cast, or whose getCbklm() text is shorter than five characters, is
     * logged and skipped while the others still count. The layer 4 iterators are added only when
     * at least one filter exists.
     */
    private void createAug4Iterators( MOID port,
                                      ChainedAxxIterator iterHolder,
                                      List< ? extends StructurePoint> aug4s,
                                      String slotPort ) {
        List<String> au44cFilterBuffer = new ArrayList<String>();
        Iterator< ? extends StructurePoint> iter = aug4s.iterator();
        while ( iter.hasNext() ) {
            try {
                AUG4StructurePoint a4s = ( AUG4StructurePoint ) iter.next();
                if ( 2 == a4s.getInitValue() && ( 'u' != a4s.getState() ) ) {
                    String cbk = a4s.getCbklm().toString();
                    // The filter is the slot/port prefix followed by the first five characters of
                    // the CBKLM text; with a four-character prefix this is exactly the nine
                    // characters that each tpMatch compares.
                    String filterString = slotPort + cbk.substring( 0, 5 );
                    au44cFilterBuffer.add( filterString );
                }
            } catch ( Exception e ) {
                cat.error( "createAug4Iterators", e );
            }
        }

        if ( au44cFilterBuffer.size() != 0 ) {
            //we have service
            String[] au44cFilters = new String[au44cFilterBuffer.size()];
            au44cFilterBuffer.toArray( au44cFilters );

            // The four layer 4 iterators all receive the same filter array.
            iterHolder.add( new XcAu44cVc44cIterator( port, au44cFilters, newFabric ) );
            iterHolder.add( new XcAu44cVc44cDCIterator( port, au44cFilters, newFabric ) );
            iterHolder.add( new XcAu44cVc44cBCIterator( port, au44cFilters, newFabric ) );

            iterHolder.add( new XcAu44cVc44cDadIterator( port, au44cFilters, newFabric ) );

            //Lets get the WAN XC's on the AU4-4c
            AxxIterator iter1 = newFabric.query( 100, null, null );
            // The query has no where clause, so the layer test below is what limits the result to
            // layer 4 entries; entries are read one at a time.
            while ( iter1.hasNext() ) {
                Object[] o = iter1.next_n( 1 );
                // next_n may return an empty array even after hasNext, so the length is checked
                // before taking the entry.
                if ( 0 < o.length ) {
                    PortInfo info = ( PortInfo ) o[0];
                    // Unlike the AU4, TU3 and TU12 branches, a layer 4 entry gets a single WAN
                    // iterator whatever its direction, and no reversed copy is made.
                    if ( 4 == info.getLayer() ) {
                        //check if we are in the au4-4c iterator's layer
                        iterHolder.add( new XcWanBidirIterator( au44cFilters, newFabric, info ) );
                    }

                }
            }
        }
    }

    /**
     * Qualifies AUG1 points by the same rule as the AUG4 method (init value 2, state not 'u') and
     * adds the layer 3 iterators only when at least one filter exists.
     */
    private void createAug1Iterators( MOID port,
                                      ChainedAxxIterator iterHolder,
                                      List< ? extends StructurePoint> aug1s,
                                      String slotPort ) {
        List<String> au4FilterBuffer = new ArrayList<>();
        Iterator< ? extends StructurePoint> iter = aug1s.iterator();
        while ( iter.hasNext() ) {
            try {
                AUG1StructurePoint a1s = ( AUG1StructurePoint ) iter.next();
                // The comparison is written the other way round from the AUG4 method, but it is
                // the same test.
                if ( a1s.getInitValue() == 2 && ( a1s.getState() != 'u' ) ) {
                    String cbk = a1s.getCbklm().toString();
                    String filterString = slotPort + cbk.substring( 0, 5 );
                    au4FilterBuffer.add( filterString );
                }
            } catch ( Exception e ) {
                cat.error( "createAug1Iterators", e );
            }
        }

        // From here the AU4 branch mirrors the AU4-4c one on layer 3, except that one-way WAN
        // entries also get a reversed twin.
        if ( au4FilterBuffer.size() != 0 ) {
            //we have service
            String[] au4Filters = new String[au4FilterBuffer.size()];
            au4FilterBuffer.toArray( au4Filters );

            iterHolder.add( new XcAu4Vc4Iterator( port, au4Filters, newFabric ) );
            iterHolder.add( new XcAu4Vc4DCIterator( port, au4Filters, newFabric ) );
            iterHolder.add( new XcAu4Vc4BCIterator( port, au4Filters, newFabric ) );

            iterHolder.add( new XcAu4Vc4DadIterator( port, au4Filters, newFabric ) );

            // The where clause asks the fabric for layer 3 entries only, and the getLayer test
            // below still checks each returned entry.
            XcWhere w = new XcWhere( new AttributeList() );
            Integer layer = Integer.valueOf( 3 );
            w.set( "Layer", layer );

            //Lets get the WAN XC's on the AU4
            AxxIterator iter1 = newFabric.query( 100, null, w );
            // Each pass takes a single entry, so every PortInfo on the layer yields its own WAN
            // iterator or pair.
            while ( iter1.hasNext() ) {
                Object[] o = iter1.next_n( 1 );
                if ( 0 < o.length ) {
                    PortInfo info = ( PortInfo ) o[0];
                    if ( 3 == info.getLayer() ) {
                        //check if we are in the au4 iterator's layer
                        if ( info.isBidir() ) {
                            iterHolder.add( new XcWanBidirIterator( au4Filters, newFabric, info ) );
                        } else {
                            // A one-way entry gets two WAN iterators: one for its own direction
                            // and one for a clone with the direction flipped.
                            iterHolder.add( new XcWanBidirIterator( au4Filters, newFabric, info ) );
                            //create the other direction
                            PortInfo otherDir = ( PortInfo ) info.clone();
                            // The cast expects the Groups attribute to hold an AxxEnum. An
                            // exception here is not caught in this method and propagates out of
                            // getAffectedXcs.
                            AxxEnum dir = ( ( AxxEnum ) otherDir.getGroups().getValue() );
                            int dirval = dir.value();
                            // 2 becomes 1, and any other value becomes 2, so 1 maps to 2 and an
                            // unexpected 3 also maps to 2.
                            dirval = dirval == 2 ? 1 : 2;
                            //re-create the AxxEnum
                            otherDir.removeAttribute( "Groups" );
                            // The new Groups attribute holds a Direction AxxEnum built from the
                            // flipped value, and it replaces the one removed above on the clone.
                            otherDir.add( "Groups", new Attribute( "Direction", new AxxEnum( dirval, "no.dravivio.im.AXXEDGE.ethernet.WANXC:Direction" ) ) );
                            // The reversed twin uses the same AU4 filters as the original entry.
                            iterHolder.add( new XcWanBidirIterator( au4Filters, newFabric, otherDir ) );
                        }
                    }
                }
            }
        }
    }

    /**
     * Skips TUG3 points in state 'n' or 'u', then sorts the rest by init value: 3 adds the filter
     * to the TU12 list, 2 adds it to the TU3 list, and any other value adds it to neither. The TU3
     * group (layer 2) is added before the TU12 group (layer 1), each only when its list is
     * non-empty.
     */
    private void createTug3Iterators( MOID port,
                                      ChainedAxxIterator iterHolder,
                                      List< ? extends StructurePoint> tug3s,
                                      String slotPort ) {

        // Two separate lists, because TUG3 points feed two different layers.
        List<String> tu12FilterBuffer = new ArrayList<String>();
        List<String> tu3FilterBuffer = new ArrayList<String>();

        Iterator< ? extends StructurePoint> iter = tug3s.iterator();
        while ( iter.hasNext() ) {
            try {

                TUG3StructurePoint t3s = ( TUG3StructurePoint ) iter.next();
                // Unlike the AUG methods, state 'n' is also skipped here, and the init value
                // selects a list instead of gating.
                if ( 'n' == t3s.getState() || 'u' == t3s.getState() ) {
                    continue;
                }
                String cbk = t3s.getCbklm().toString();
                // The filter is built before the init value test, so a CBKLM text that is too
                // short is logged and skipped even for points that would join neither list.
                String filterString = slotPort + cbk.substring( 0, 5 );

                if ( t3s.getInitValue() == 3 ) {
                    tu12FilterBuffer.add( filterString );
                } else if ( t3s.getInitValue() == 2 ) {
                    tu3FilterBuffer.add( filterString );
                }
            } catch ( Exception e ) {
                cat.error( "createTug3Iterators", e );
            }
        }
        // The TU3 branch mirrors the AU4 one on layer 2, including the reversed twin for one-way
        // entries.
        if ( tu3FilterBuffer.size() != 0 ) {
            //we have service
            String[] tu3Filters = new String[tu3FilterBuffer.size()];
            tu3FilterBuffer.toArray( tu3Filters );

            iterHolder.add( new XcTu3Vc3Iterator( port, tu3Filters, newFabric ) );
            iterHolder.add( new XcTu3Vc3DCIterator( port, tu3Filters, newFabric ) );
            iterHolder.add( new XcTu3Vc3BCIterator( port, tu3Filters, newFabric ) );

            iterHolder.add( new XcTu3Vc3DadIterator( port, tu3Filters, newFabric ) );

            XcWhere xcw = new XcWhere( new AttributeList() );
            Integer layer = Integer.valueOf( 2 );
            xcw.set( "Layer", layer );
            // The where clause restricts the query to layer 2, and the getLayer test below repeats
            // the check for each entry.
            AxxIterator iter1 = newFabric.query( 100, null, xcw );
            while ( iter1.hasNext() ) {
                Object[] o = iter1.next_n( 1 );
                if ( 0 < o.length ) {
                    PortInfo info = ( PortInfo ) o[0];
                    if ( 2 == info.getLayer() ) {
                        //check if we are in the tu3 iterator's layer
                        if ( info.isBidir() ) {
                            iterHolder.add( new XcWanBidirIterator( tu3Filters, newFabric, info ) );
                        } else {
                            iterHolder.add( new XcWanBidirIterator( tu3Filters, newFabric, info ) );
                            //create the other direction
                            PortInfo otherDir = ( PortInfo ) info.clone();
                            AxxEnum dir = ( ( AxxEnum ) otherDir.getGroups().getValue() );
                            int dirval = dir.value();
                            // Same flip as the AU4 branch: 2 becomes 1 and every other value
                            // becomes 2.
                            dirval = dirval == 2 ? 1 : 2;
                            //re-create the AxxEnum
                            otherDir.removeAttribute( "Groups" );
                            otherDir.add( "Groups", new Attribute( "Direction", new AxxEnum( dirval, "no.dravivio.im.AXXEDGE.ethernet.WANXC:Direction" ) ) );
                            iterHolder.add( new XcWanBidirIterator( tu3Filters, newFabric, otherDir ) );
                        }
                    }
                }
            }
        }
        // The TU12 branch runs after the TU3 one, so its iterators follow the TU3 iterators in the
        // chain.
        if ( tu12FilterBuffer.size() != 0 ) {
            //we have service
            String[] tu12Filters = new String[tu12FilterBuffer.size()];
            tu12FilterBuffer.toArray( tu12Filters );

            // Same four iterator kinds as the other layers, all built with the TU12 filters and
            // the port MOID.
            iterHolder.add( new XcTu12Vc12Iterator( port, tu12Filters, newFabric ) );
            iterHolder.add( new XcTu12Vc12DCIterator( port, tu12Filters, newFabric ) );
            iterHolder.add( new XcTu12Vc12BCIterator( port, tu12Filters, newFabric ) );

            iterHolder.add( new XcTu12Vc12DadIterator( port, tu12Filters, newFabric ) );

            // ECC cross-connects only when the support feature is enabled on the port
            if ( IMLookup.getMS().isEnabled( port, "ecc_xc" ) ) {
                // Only layer 1 gets an ECC iterator, and only when the feature lookup for the port
                // returns true.
                iterHolder.add( new XcTu12Vc12ECCIterator( port, tu12Filters, newFabric ) );
            }
            //Lets get the WAN XC's on the TU12
            AxxIterator iter1 = newFabric.query( 100, null, null );
            // As in the AU4-4c branch, the query has no where clause, so only the getLayer test
            // keeps layer 1 entries; one-way entries still get a reversed twin.
            while ( iter1.hasNext() ) {
                Object[] o = iter1.next_n( 1 );
                if ( 0 < o.length ) {
                    PortInfo info = ( PortInfo ) o[0];
                    if ( 1 == info.getLayer() ) {
                        //check if we are in the tu12 iterator's layer
                        if ( info.isBidir() ) {
                            iterHolder.add( new XcWanBidirIterator( tu12Filters, newFabric, info ) );
                        } else {
                            iterHolder.add( new XcWanBidirIterator( tu12Filters, newFabric, info ) );
                            //create the other direction
                            PortInfo otherDir = ( PortInfo ) info.clone();
                            // Same unguarded cast as in the other branches; a non-AxxEnum Groups
                            // value ends the whole call with an exception.
                            AxxEnum dir = ( ( AxxEnum ) otherDir.getGroups().getValue() );
                            int dirval = dir.value();
                            dirval = dirval == 2 ? 1 : 2;
                            //re-create the AxxEnum
                            otherDir.removeAttribute( "Groups" );
                            otherDir.add( "Groups", new Attribute( "Direction", new AxxEnum( dirval, "no.dravivio.im.AXXEDGE.ethernet.WANXC:Direction" ) ) );
                            iterHolder.add( new XcWanBidirIterator( tu12Filters, newFabric, otherDir ) );
                        }
                    }
                }
            }
        }
    }

    /********************** tug iterators *************************/
    abstract class AbstractXCBCIterator
        extends no.dravivio.im.common.xc.FilteredXcIterator {

        /**
         * Base for the three BC iterators; it passes their type through unchanged and only widens
         * how a cross-connect value is matched against a filter.
         */
        public AbstractXCBCIterator( MOID ma,
                                     int type,
                                     String[] filters,
                                     XCFabricMBean newXCFabricMBean ) {
            super( ma, type, filters, newXCFabricMBean );
        }

        /**
         * A value of type SPCBKLM[] matches when any leg's text agrees with the filter in its
         * first nine characters. An empty array or a null value gives false, and any other value
         * is compared through its toString.
         */
        public boolean tpMatch( String filter,
                                Object xcValue ) {
            if ( xcValue instanceof SPCBKLM[] ) {
                SPCBKLM[] legs = ( SPCBKLM[] ) xcValue;
                for ( int i = 0; i < legs.length; i++ ) {
                    SPCBKLM spcbklm = legs[i];
                    // regionMatches returns false when either string is shorter than nine
                    // characters, so a short leg or filter never matches.
                    if ( spcbklm.toString().regionMatches( 0, filter, 0, 9 ) ) {
                        return true;
                    }
                }
                return false;
            } else if ( xcValue != null ) {
                return ( xcValue.toString().regionMatches( 0, filter, 0, 9 ) );
            }
            return false;
        }

    }

    /**
     * AU4-4c iterator on layer 4 with XcType 65, built with type 1.
     */
    class XcAu44cVc44cIterator
        extends no.dravivio.im.common.xc.FilteredXcIterator {

        public XcAu44cVc44cIterator( MOID ma,
                                     String[] filters,
                                     NewXCFabricMBean newXCFabricMBean ) {
            super( ma, 1, filters, newXCFabricMBean );
        }

        public AttributeList getQueryAttributes() {
            // Starts from the base class's attributes and adds Layer and XcType; the AU4, TU3 and
            // TU12 iterators instead start from an empty list.
            AttributeList where = super.getQueryAttributes();
            where.add( new Attribute( "Layer", 4 ) );
            where.add( new Attribute( "XcType", 65 ) );
            return where;
        }

        public boolean tpMatch( String filter,
                                Object xcValue ) {
            // Unlike AbstractXCBCIterator.tpMatch, this one calls toString directly, so a null
            // value throws NullPointerException; the same holds for every other plain tpMatch in
            // this file.
            return ( xcValue.toString().regionMatches( 0, filter, 0, 9 ) );
        }

    }

    /**
     * Same as the AU4-4c iterator but built with type 3 and querying XcType 66.
     */
    class XcAu44cVc44cDCIterator
        extends no.dravivio.im.common.xc.FilteredXcIterator {

        public XcAu44cVc44cDCIterator( MOID ma,
                                       String[] filters,
                                       NewXCFabricMBean newXCFabricMBean ) {
            super( ma, 3, filters, newXCFabricMBean );
        }

        public AttributeList getQueryAttributes() {
            AttributeList where = super.getQueryAttributes();
            where.add( new Attribute( "Layer", 4 ) );
            where.add( new Attribute( "XcType", 66 ) );
            return where;
        }

        public boolean tpMatch( String filter,
                                Object xcValue ) {
            return ( xcValue.toString().regionMatches( 0, filter, 0, 9 ) );
        }
    }

    /**
     * Layer 4, XcType 68, type 12; it inherits the array-aware matching of AbstractXCBCIterator.
     */
    class XcAu44cVc44cBCIterator
        extends AbstractXCBCIterator {
        public XcAu44cVc44cBCIterator( MOID ma,
                                       String[] filters,
                                       NewXCFabricMBean newXCFabricMBean ) {
            super( ma, 12, filters, newXCFabricMBean );
        }

        public AttributeList getQueryAttributes() {
            AttributeList where = super.getQueryAttributes();
            where.add( new Attribute( "Layer", 4 ) );
            where.add( new Attribute( "XcType", 68 ) );
            return where;
        }
    }

    /**
     * AU4 iterator on layer 3 with XcType 65, built with type 1.
     */
    class XcAu4Vc4Iterator
        extends no.dravivio.im.common.xc.FilteredXcIterator {

        public XcAu4Vc4Iterator( MOID ma,
                                 String[] filters,
                                 NewXCFabricMBean newXCFabricMBean ) {
            super( ma, 1, filters, newXCFabricMBean );
        }

        public AttributeList getQueryAttributes() {
            // A fresh list, so nothing the base class would return is included in this query.
            AttributeList where = new AttributeList();
            where.add( new Attribute( "Layer", 3 ) );
            where.add( new Attribute( "XcType", 65 ) );
            return where;
        }

        public boolean tpMatch( String filter,
                                Object xcValue ) {
            return ( xcValue.toString().regionMatches( 0, filter, 0, 9 ) );
        }

    }

    /**
     * Layer 3 counterpart of the DC iterator: type 3, XcType 66.
     */
    class XcAu4Vc4DCIterator
        extends no.dravivio.im.common.xc.FilteredXcIterator {

        public XcAu4Vc4DCIterator( MOID ma,
                                   String[] filters,
                                   NewXCFabricMBean newXCFabricMBean ) {
            super( ma, 3, filters, newXCFabricMBean );
        }

        public AttributeList getQueryAttributes() {
            AttributeList where = new AttributeList();
            where.add( new Attribute( "Layer", 3 ) );
            where.add( new Attribute( "XcType", 66 ) );
            return where;
        }

        public boolean tpMatch( String filter,
                                Object xcValue ) {
            return ( xcValue.toString().regionMatches( 0, filter, 0, 9 ) );
        }

    }

    /**
     * Layer 3 BC iterator: type 12, XcType 68, with the array-aware tpMatch.
     */
    class XcAu4Vc4BCIterator
        extends AbstractXCBCIterator {
        public XcAu4Vc4BCIterator( MOID ma,
                                   String[] filters,
                                   NewXCFabricMBean newXCFabricMBean ) {
            super( ma, 12, filters, newXCFabricMBean );
        }

        public AttributeList getQueryAttributes() {
            AttributeList where = new AttributeList();
            where.add( new Attribute( "Layer", 3 ) );
            where.add( new Attribute( "XcType", 68 ) );
            return where;
        }
    }

    /**
     * TU3 iterator on layer 2 with XcType 65, built with type 1.
     */
    class XcTu3Vc3Iterator
        extends no.dravivio.im.common.xc.FilteredXcIterator {
        public XcTu3Vc3Iterator( MOID ma,
                                 String[] filters,
                                 NewXCFabricMBean newXCFabricMBean ) {
            super( ma, 1, filters, newXCFabricMBean );
        }

        public AttributeList getQueryAttributes() {
            AttributeList where = new AttributeList();
            where.add( new Attribute( "Layer", 2 ) );
            where.add( new Attribute( "XcType", 65 ) );
            return where;
        }

        public boolean tpMatch( String filter,
                                Object xcValue ) {
            return ( xcValue.toString().regionMatches( 0, filter, 0, 9 ) );
        }
    }

    /**
     * Layer 2 DC iterator: type 3, XcType 66.
     */
    class XcTu3Vc3DCIterator
        extends no.dravivio.im.common.xc.FilteredXcIterator {
        public XcTu3Vc3DCIterator( MOID ma,
                                   String[] filters,
                                   NewXCFabricMBean newXCFabricMBean ) {
            super( ma, 3, filters, newXCFabricMBean );
        }

        public AttributeList getQueryAttributes() {
            AttributeList where = new AttributeList();
            where.add( new Attribute( "Layer", 2 ) );
            where.add( new Attribute( "XcType", 66 ) );
            return where;
        }

        public boolean tpMatch( String filter,
                                Object xcValue ) {
            return ( xcValue.toString().regionMatches( 0, filter, 0, 9 ) );
        }
    }

    /**
     * Layer 2 BC iterator: type 12, XcType 68.
     */
    class XcTu3Vc3BCIterator
        extends AbstractXCBCIterator {
        public XcTu3Vc3BCIterator( MOID ma,
                                   String[] filters,
                                   NewXCFabricMBean newXCFabricMBean ) {
            super( ma, 12, filters, newXCFabricMBean );
        }

        public AttributeList getQueryAttributes() {
            AttributeList where = new AttributeList();
            where.add( new Attribute( "Layer", 2 ) );
            where.add( new Attribute( "XcType", 68 ) );
            return where;
        }
    }

    /********************** tu12 iterators *************************/

    class XcTu12Vc12Iterator
        extends no.dravivio.im.common.xc.FilteredXcIterator {
        /**
         * TU12 iterator on layer 1 with XcType 65, built with type 1.
         */
        public XcTu12Vc12Iterator( MOID ma,
                                   String[] filters,
                                   NewXCFabricMBean newXCFabricMBean ) {
            super( ma, 1, filters, newXCFabricMBean );
        }

        public AttributeList getQueryAttributes() {
            AttributeList where = new AttributeList();
            where.add( new Attribute( "Layer", 1 ) );
            where.add( new Attribute( "XcType", 65 ) );
            return where;
        }

        public boolean tpMatch( String filter,
                                Object xcValue ) {
            return ( xcValue.toString().regionMatches( 0, filter, 0, 9 ) );
        }

    }

    class XcTu12Vc12ECCIterator
        extends FilteredXcIterator {

        /**
         * Built with type 7 and querying XcType 71 on layer 1; createTug3Iterators adds it only
         * when the port has ecc_xc enabled.
         */
        public XcTu12Vc12ECCIterator( MOID ma,
                                      String[] filters,
                                      NewXCFabricMBean newXCFabricMBean ) {
            super( ma, 7, filters, newXCFabricMBean );
        }

        public AttributeList getQueryAttributes() {
            AttributeList where = new AttributeList();
            where.add( new Attribute( "Layer", 1 ) );
            where.add( new Attribute( "XcType", 71 ) );
            return where;
        }

        public boolean tpMatch( String filter,
                                Object xcValue ) {
            return ( xcValue.toString().regionMatches( 0, filter, 0, 9 ) );
        }

    }

    /**
     * Layer 1 DC iterator: type 3, XcType 66.
     */
    class XcTu12Vc12DCIterator
        extends no.dravivio.im.common.xc.FilteredXcIterator {
        public XcTu12Vc12DCIterator( MOID ma,
                                     String[] filters,
                                     NewXCFabricMBean newXCFabricMBean ) {
            super( ma, 3, filters, newXCFabricMBean );
        }

        public AttributeList getQueryAttributes() {
            AttributeList where = new AttributeList();
            where.add( new Attribute( "Layer", 1 ) );
            where.add( new Attribute( "XcType", 66 ) );
            return where;
        }

        public boolean tpMatch( String filter,
                                Object xcValue ) {
            return ( xcValue.toString().regionMatches( 0, filter, 0, 9 ) );
        }

    }

    /**
     * Layer 1 BC iterator: type 12, XcType 68.
     */
    class XcTu12Vc12BCIterator
        extends AbstractXCBCIterator {
        public XcTu12Vc12BCIterator( MOID ma,
                                     String[] filters,
                                     NewXCFabricMBean newXCFabricMBean ) {
            super( ma, 12, filters, newXCFabricMBean );
        }

        public AttributeList getQueryAttributes() {
            AttributeList where = new AttributeList();
            where.add( new Attribute( "Layer", 1 ) );
            where.add( new Attribute( "XcType", 68 ) );
            return where;
        }
    }

    // DAD iterators, one subclass per layer
    abstract class AbstractXcDadIterator
        extends no.dravivio.im.common.xc.FilteredXcIterator {
        /**
         * Layer number used in the query, fixed by each subclass as 4, 3, 2 or 1.
         */
        private final int layer;

        public AbstractXcDadIterator( MOID ma,
                                      String[] filters,
                                      NewXCFabricMBean newXCFabricMBean,
                                      int layer ) {
            // Every DAD iterator uses type 5, whatever its layer.
            super( ma, 5, filters, newXCFabricMBean );
            // tpAtts lists the four leg names on the inherited field. The tpInfo table that
            // follows is ordered so that index i names the legs whose bits are set in i, with
            // A1=1, B1=2, A2=4 and B2=8. For example, 6 = 2+4 gives "A2&B1" and 15 gives all four;
            // index 0 holds "Dummy".
            tpAtts = new String[] {
                "A", "B", "A2", "B2"};
            // Translate leg to connection point
            tpInfo = new String[] {
                "Dummy",
                "A1", "B1", "A1&B1", "A2", "A1&A2", "A2&B1", "A1,A2&B1",
                "B2", "A1&B2", "B1&B2", "A1,B1&B2", "A2&B2",
                "A1,A2&B2", "A2,B1&B2", "A1,A2,B1&B2"
            };
            // Read by getQueryAttributes to fill the Layer attribute.
            this.layer = layer;
        }

        /**
         * Final, so subclasses choose only the layer. XcType 0x440 (1088 decimal) is the same for
         * every DAD layer, and the base class's attributes are kept.
         */
        public final AttributeList getQueryAttributes() {
            AttributeList where = super.getQueryAttributes();
            where.add( new Attribute( "Layer", layer ) );
            where.add( new Attribute( "XcType", 0x440 ) );
            return where;
        }

        public boolean tpMatch( String filter,
                                Object xcValue ) {
            return ( xcValue.toString().regionMatches( 0, filter, 0, 9 ) );
        }
    }

    /**
     * Layer 4 DAD iterator, used in the AU4-4c group.
     */
    class XcAu44cVc44cDadIterator
        extends AbstractXcDadIterator {

        public XcAu44cVc44cDadIterator( MOID ma,
                                        String[] filters,
                                        NewXCFabricMBean newXCFabricMBean ) {
            super( ma, filters, newXCFabricMBean, 4 );

        }
    }

    /**
     * Layer 3 DAD iterator, used in the AU4 group.
     */
    class XcAu4Vc4DadIterator
        extends AbstractXcDadIterator {

        public XcAu4Vc4DadIterator( MOID ma,
                                    String[] filters,
                                    NewXCFabricMBean newXCFabricMBean ) {
            super( ma, filters, newXCFabricMBean, 3 );

        }
    }

    /**
     * Layer 2 DAD iterator, used in the TU3 group.
     */
    class XcTu3Vc3DadIterator
        extends AbstractXcDadIterator {

        public XcTu3Vc3DadIterator( MOID ma,
                                    String[] filters,
                                    NewXCFabricMBean newXCFabricMBean ) {
            super( ma, filters, newXCFabricMBean, 2 );

        }
    }

    /**
     * Layer 1 DAD iterator, used in the TU12 group.
     */
    class XcTu12Vc12DadIterator
        extends AbstractXcDadIterator {

        public XcTu12Vc12DadIterator( MOID ma,
                                      String[] filters,
                                      NewXCFabricMBean newXCFabricMBean ) {
            super( ma, filters, newXCFabricMBean, 1 );

        }
    }

    /**
     * WAN iterator built from a fabric port entry rather than a port MOID. It relabels the XcType
     * of each cross-connect it returns according to that entry's LCAS mode and the cross-connect's
     * direction.
     */
    class XcWanBidirIterator
        extends FilteredXcIterator {

        /**
         * Kept so next_n can read LcasOperationalMode for every batch.
         */
        private PortInfo portinfo = null;

        public XcWanBidirIterator( String[] tu12Filters,
                                   NewXCFabricMBean newFabric,
                                   PortInfo portinfo ) {
            // Uses the constructor that takes a type, the filters and the PortInfo, with type 0.
            // Despite the parameter name, it receives the filters of whichever layer created it.
            super( 0, tu12Filters, portinfo, newFabric );
            this.portinfo = portinfo;
        }

        /**
         * Adds no Layer or XcType attributes, unlike the other iterators in this file.
         */
        public AttributeList getQueryAttributes() {
            return null;
        }

        public boolean tpMatch( String filter,
                                Object xcValue ) {
            return ( xcValue.toString().regionMatches( 0, filter, 0, 9 ) );
        }

        /**
         * Takes up to n entries from the base iterator and returns them in the same order and
         * count, each XcInfo possibly carrying a new XcType label. An entry that is not an XcInfo
         * raises ClassCastException, because that cast is outside the try.
         */
        public Object[] next_n( int n ) {
            Object[] rc = super.next_n( n );
            List<XcInfo> realRc = new ArrayList<>();
            for ( int i = 0; i < rc.length; i++ ) {
                XcInfo info = ( XcInfo ) rc[i];
                //now try to handle LCAS & direction
                try {
                    AxxEnum lcasMode = ( AxxEnum ) portinfo.getValue( "LcasOperationalMode" );
                    // Direction defaults to 2 (downstream). Only a class name ending in "UpWANXC"
                    // sets it to 1, so the DownWANXC test leaves the value as it was.
                    int direction = 2;
                    String xcCn = info.getMoid().getClassname();

                    if ( xcCn.endsWith( "UpWANXC" ) ) {
                        direction = 1;
                    } else if ( xcCn.endsWith( "DownWANXC" ) ) {
                        direction = 2;//downstream
                    }

                    // With no LcasOperationalMode the XcType is left as the base iterator set it.
                    if ( null != lcasMode ) {
                        switch ( lcasMode.value() ) {
                          // Modes 1 and 2 label by direction, e.g. mode 2 with an UpWANXC class
                          // name gives "VCAT Upstream". Mode 3 gives "WAN Bidir VCAT", and any
                          // other mode leaves the label unchanged.
                          case 1:
                          case 2:

                            if ( 1 == direction ) {
                                info.setXcType( "VCAT Upstream" );
                            } else {
                                info.setXcType( "VCAT Downstream" );
                            }
                            break;
                          case 3:
                            info.setXcType( "WAN Bidir VCAT" );
                            break;
                          default:

                            break;
                        }
                    }
                } catch ( Exception ex ) {
                    // A failure while reading the mode or the MOID class name keeps the entry with
                    // its original label rather than dropping it.
                    XcIteratorManager.cat.warn( "Unable to resolve WAN XCInfo, using original ", ex );
                }
                // Every entry is added whether or not relabelling succeeded, so no result is lost.
                realRc.add( info );
            }
            // Rebuilds an Object[] from the list because next_n must return an array.
            rc = new Object[realRc.size()];
            realRc.toArray( rc );

            return rc;
        }

    }
}
