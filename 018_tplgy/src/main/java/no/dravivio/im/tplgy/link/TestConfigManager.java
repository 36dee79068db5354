/*
 * Builds a fixed test topology of physical links and one trunk between four network elements
 * through the handler's fabric. getCreateStructure creates every object in sequence: five radio
 * links and ten optical links from NE_A, a trunk that groups the ten optical links, and three more
 * links reaching NE_B and NE_D. Link creation goes through staticConfig_createLink, which fills a
 * LinkCreateInfo and hands it to getFabric().create. The trunk step needs the fabric to be a
 * LinkManager so that the optical links can be associated with the new trunk.
 */
package no.dravivio.im.tplgy.link;

import java.util.Vector;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.Logger;
import no.dravivio.common.expr.IWhere;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.Constants;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.InstanceAlreadyExistsException;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.RID;

/**
 * Used to create physical links and trunks for test-purpose.
 *
 */
public class TestConfigManager extends HandlerHelper {

    /**
     * The resource ids of the network elements used as link ends. NE_A is the shared end of both
     * link groups, NE_B and NE_C are its far ends, and NE_D is reached only from NE_B.
     */
    public static final RID NE_A = new RID( "TST:192.168.0.8" );
    public static final RID NE_B = new RID( "TST:192.168.0.11" );
    public static final RID NE_C = new RID( "TST:192.168.0.16" );
    public static final RID NE_D = new RID( "192.168.0.12" );

    /**
     * Creates the whole test structure in one pass and returns a status text. The first create
     * that reports an existing instance stops the pass with "Already created"; objects created
     * before that point stay in place. Any other exception is logged and rethrown as an
     * OperationException that carries only the message.
     */
    public String getCreateStructure() {
        String rc = null;
        try {
            // Collects the ids of the radio links between NE_A and NE_B, ports sdh:1.1 to sdh:1.5
            // on both sides.
            Vector abMoids = new Vector();
            MOID temp = null;
            MOID aPort = null;
            MOID zPort = null;

            // Create links
            aPort = new MOID( "no.dravivio.im.AXXEDGE.sdh.SDHPort", "sdh:1.1", NE_A );
            zPort = new MOID( "no.dravivio.im.AXXEDGE.sdh.SDHPort", "sdh:1.1", NE_B );
            temp = staticConfig_createRadioLink( aPort, zPort, null );
            abMoids.add( temp );

            aPort = new MOID( "no.dravivio.im.AXXEDGE.sdh.SDHPort", "sdh:1.2", NE_A );
            zPort = new MOID( "no.dravivio.im.AXXEDGE.sdh.SDHPort", "sdh:1.2", NE_B );
            temp = staticConfig_createRadioLink( aPort, zPort, null );
            abMoids.add( temp );

            aPort = new MOID( "no.dravivio.im.AXXEDGE.sdh.SDHPort", "sdh:1.3", NE_A );
            zPort = new MOID( "no.dravivio.im.AXXEDGE.sdh.SDHPort", "sdh:1.3", NE_B );
            temp = staticConfig_createRadioLink( aPort, zPort, null );
            abMoids.add( temp );

            aPort = new MOID( "no.dravivio.im.AXXEDGE.sdh.SDHPort", "sdh:1.4", NE_A );
            zPort = new MOID( "no.dravivio.im.AXXEDGE.sdh.SDHPort", "sdh:1.4", NE_B );
            temp = staticConfig_createRadioLink( aPort, zPort, null );
            abMoids.add( temp );

            aPort = new MOID( "no.dravivio.im.AXXEDGE.sdh.SDHPort", "sdh:1.5", NE_A );
            zPort = new MOID( "no.dravivio.im.AXXEDGE.sdh.SDHPort", "sdh:1.5", NE_B );
            temp = staticConfig_createRadioLink( aPort, zPort, null );
            abMoids.add( temp );

            // Collects the ten optical links NE_A sdh:2.1..2.10 to NE_C, which become the trunk
            // members at the trunk step. Because the optical helper swaps its arguments, each of
            // these links is stored with its APort on NE_C and its ZPort on NE_A.
            Vector acMoids = new Vector();
            aPort = new MOID( "no.dravivio.im.AXXEDGE.sdh.SDHPort", "sdh:2.1", NE_A );
            zPort = new MOID( "no.dravivio.im.AXXEDGE.sdh.SDHPort", "sdh:2.1", NE_C );
            temp = staticConfig_createOpticalLink( aPort, zPort, null );
            acMoids.add( temp );

            aPort = new MOID( "no.dravivio.im.AXXEDGE.sdh.SDHPort", "sdh:2.2", NE_A );
            zPort = new MOID( "no.dravivio.im.AXXEDGE.sdh.SDHPort", "sdh:2.2", NE_C );
            temp = staticConfig_createOpticalLink( aPort, zPort, null );
            acMoids.add( temp );

            aPort = new MOID( "no.dravivio.im.AXXEDGE.sdh.SDHPort", "sdh:2.3", NE_A );
            zPort = new MOID( "no.dravivio.im.AXXEDGE.sdh.SDHPort", "sdh:2.3", NE_C );
            temp = staticConfig_createOpticalLink( aPort, zPort, null );
            acMoids.add( temp );

            aPort = new MOID( "no.dravivio.im.AXXEDGE.sdh.SDHPort", "sdh:2.4", NE_A );
            zPort = new MOID( "no.dravivio.im.AXXEDGE.sdh.SDHPort", "sdh:2.4", NE_C );
            temp = staticConfig_createOpticalLink( aPort, zPort, null );
            acMoids.add( temp );

            aPort = new MOID( "no.dravivio.im.AXXEDGE.sdh.SDHPort", "sdh:2.5", NE_A );
            zPort = new MOID( "no.dravivio.im.AXXEDGE.sdh.SDHPort", "sdh:2.5", NE_C );
            temp = staticConfig_createOpticalLink( aPort, zPort, null );
            acMoids.add( temp );

            aPort = new MOID( "no.dravivio.im.AXXEDGE.sdh.SDHPort", "sdh:2.6", NE_A );
            zPort = new MOID( "no.dravivio.im.AXXEDGE.sdh.SDHPort", "sdh:2.6", NE_C );
            temp = staticConfig_createOpticalLink( aPort, zPort, null );
            acMoids.add( temp );

            aPort = new MOID( "no.dravivio.im.AXXEDGE.sdh.SDHPort", "sdh:2.7", NE_A );
            zPort = new MOID( "no.dravivio.im.AXXEDGE.sdh.SDHPort", "sdh:2.7", NE_C );
            temp = staticConfig_createOpticalLink( aPort, zPort, null );
            acMoids.add( temp );

            aPort = new MOID( "no.dravivio.im.AXXEDGE.sdh.SDHPort", "sdh:2.8", NE_A );
            zPort = new MOID( "no.dravivio.im.AXXEDGE.sdh.SDHPort", "sdh:2.8", NE_C );
            temp = staticConfig_createOpticalLink( aPort, zPort, null );
            acMoids.add( temp );

            aPort = new MOID( "no.dravivio.im.AXXEDGE.sdh.SDHPort", "sdh:2.9", NE_A );
            zPort = new MOID( "no.dravivio.im.AXXEDGE.sdh.SDHPort", "sdh:2.9", NE_C );
            temp = staticConfig_createOpticalLink( aPort, zPort, null );
            acMoids.add( temp );

            aPort = new MOID( "no.dravivio.im.AXXEDGE.sdh.SDHPort", "sdh:2.10", NE_A );
            zPort = new MOID( "no.dravivio.im.AXXEDGE.sdh.SDHPort", "sdh:2.10", NE_C );
            temp = staticConfig_createOpticalLink( aPort, zPort, null );
            acMoids.add( temp );

            // The trunk gets NE_A as its A end and NE_C as its Z end, and only the ids in acMoids
            // are associated with it.
            temp = staticConfig_createTrunk( NE_A, NE_C, acMoids );

            // This optical link between NE_C and NE_B is not added to the trunk; after the swap
            // its APort is NE_B sdh:1.6.
            aPort = new MOID( "no.dravivio.im.AXXEDGE.sdh.SDHPort", "sdh:1.1", NE_C );
            zPort = new MOID( "no.dravivio.im.AXXEDGE.sdh.SDHPort", "sdh:1.6", NE_B );
            temp = staticConfig_createOpticalLink( aPort, zPort, null );

            aPort = new MOID( "no.dravivio.im.AXXEDGE.sdh.SDHPort", "sdh:4.1", NE_B );
            zPort = new MOID( "no.dravivio.im.AXXEDGE.sdh.SDHPort", "sdh:1.1", NE_D );
            temp = staticConfig_createRadioLink( aPort, zPort, null );
            // The label is set through the management server after creation, overriding the
            // "StaticConfig" label that staticConfig_createLink assigns.
            getManagementServer().setAttribute( temp, new Attribute( "UserLabel", "ALARM TESTING - LINK A" ) );

            aPort = new MOID( "no.dravivio.im.AXXEDGE.sdh.SDHPort", "sdh:2.1", NE_B );
            zPort = new MOID( "no.dravivio.im.AXXEDGE.sdh.SDHPort", "sdh:1.2", NE_D );
            // The arguments are passed in reverse so that, after the optical helper's swap, the
            // APort is NE_B sdh:2.1 and the ZPort is NE_D sdh:1.2, the same orientation as the
            // radio link above.
            temp = staticConfig_createOpticalLink( zPort, aPort, null );
            getManagementServer().setAttribute( temp, new Attribute( "UserLabel", "ALARM TESTING - LINK B" ) );

            rc = "Structure created";

        } catch( InstanceAlreadyExistsException iaee ) {
            rc = "Already created";
        } catch( Exception e ) {
            Logger.getLogger().error( "Exception:", e );
            throw new OperationException( e.getMessage() );
        }

        return rc;
    }

    /**
     * Fills a LinkCreateInfo with the two ports, fixed bidirectional direction, layer rate and
     * labels, and creates the link through the fabric, returning the new link's MOID. oid is set
     * only when non-null. media must be non-null, because it is unboxed with intValue.
     */
    private MOID staticConfig_createLink( MOID a, MOID b, String oid, Integer media ) throws MBeanException {
        MOID rc = null;

        LinkCreateInfo setup = new LinkCreateInfo();
        setup.setAPort( a );
        setup.setZPort( b );

        if( null != oid ) {
            setup.setOid( oid );
        }

        setup.setDirection( new AxxEnum( Constants.PTP_DIR_BIDIRECTIONAL.intValue() ) );
        setup.setLayerRate( new AxxEnum( 1 ) );
        setup.setPhysicalMedia( new AxxEnum( media.intValue() ) );
        setup.setUserLabel( "StaticConfig" );
        setup.setAdditionalInformation( "Test config" );

        rc = getFabric().create( 0, setup, null );

        return rc;
    }

    /**
     * The parameters are declared as (b, a) and passed on as (a, b), so the first argument becomes
     * the link's Z port and the second its A port. The radio helper below keeps the order as
     * given.
     */
    private MOID staticConfig_createOpticalLink( MOID b, MOID a, String oid ) throws MBeanException {
        return staticConfig_createLink( a, b, oid, Constants.OPTICAL );
    }

    private MOID staticConfig_createRadioLink( MOID a, MOID b, String oid ) throws MBeanException {
        return staticConfig_createLink( a, b, oid, Constants.RADIO );
    }

    /**
     * Converts both RIDs to NE MOIDs, creates the trunk, then associates the given link MOIDs with
     * it. A false result from associate only logs a warning, and the trunk MOID is still returned.
     * The cast to LinkManager fails with a ClassCastException if the fabric is another type.
     */
    private MOID staticConfig_createTrunk( RID ridA, RID ridC, Vector acMoids ) throws MBeanException, IllegalArgumentException {
        MOID rc = null;
        MOID neA = LinkUtility.getNeMoidFromRID( ridA );
        MOID neZ = LinkUtility.getNeMoidFromRID( ridC );

        TrunkCreateInfo setup = new TrunkCreateInfo();
        setup.setANe( neA );
        setup.setZNe( neZ );

        rc = getFabric().create( 0, setup, null );

        MOIDList links = new MOIDList( acMoids );

        // link members to trunk
        Boolean check = ((LinkManager)getFabric()).associate( rc, links );
        if( !check ) {
            Logger.getLogger().warn( "Failed to associate trunk and links!" );
        }

        return rc;
    }

    public AxxIterator query( String[] select, IWhere where ) {
        return null;
    }

    public MOID create( AttributeList parameters )
            throws MBeanException, IllegalArgumentException {
        return null;
    }

    public AttributeList delete( MOID victim, Boolean cascade )
            throws MBeanException, IllegalArgumentException {
        return null;
    }
}
