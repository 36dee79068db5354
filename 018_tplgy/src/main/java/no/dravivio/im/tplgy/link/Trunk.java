/*
 * Models a trunk that groups links between two network elements. It keeps the A and Z NE MOIDs and
 * a user label in fields that mirror attributes held by the resource: getters fill them lazily
 * from the resource, and setters write to both. The member links are not stored here; they are
 * found through "AXXRelation" relations where this trunk is the parent. getLinkCount counts those
 * relations, and getLinks exposes them as a TopologyLinkTable registered on first use.
 */
package no.dravivio.im.tplgy.link;

import java.util.Map;

import no.dravivio.common.msg.ApplicationException;
import no.dravivio.mgt.DefaultMo;
import no.dravivio.mgt.InstanceAlreadyExistsException;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.TableRef;
import no.dravivio.mgt.relation.RelationService;

/**
 * Trunk that is an object that represents a numer of links between two NEs.
 * The links can belong to one or more protection groups. This does not matter
 * to the Trunk!
 *
 */
public class Trunk extends DefaultMo implements TrunkMBean {

    private static final long serialVersionUID = -2903305334642410942L;
    private static final String DEF_LABEL = "noname";
    /**
     * The "noname" default doubles as a marker meaning "not yet read from the resource".
     */
    private String userLabel = DEF_LABEL;
    /**
     * Cached A end. Once non-null it is never re-read from the resource.
     */
    private MOID aNE;
    private MOID zNE;

    public MOID getANe() {
        if( null == aNE ) {
            aNE = (MOID)resource.getAttribute( moid, "ANe" );
        }
        return aNE;
    }

    public void setANe( MOID ne ) throws IllegalArgumentException {
        assertNe( ne );
        // Stores a new MOID built from the parts of the argument rather than the argument itself.
        // The NE check runs first, so a rejected NE leaves the previous value untouched.
        aNE = new MOID( ne.getClassname(), ne.getObjectId().toString(), ne.getResourceId() );

        // Without a resource, the value is kept only in this object.
        if( null != resource ) {
            resource.setAttribute( moid, "ANe", aNE );
        }
    }

    /**
     * The check is on the id of the MOID's object id, not on its classname. For example, an object
     * id whose id is "eqroot" passes and any other id is rejected.
     */
    private void assertNe( MOID ne ) throws IllegalArgumentException {
        String cls = ne.getObjectId().getId();
        if( !"eqroot".equals( cls ) ) {
            throw new IllegalArgumentException( "Argument must be a NE (with class 'eqroot')." );
        }
    }

    public MOID getZNe() {
        if( null == zNE ) {
            zNE = (MOID)resource.getAttribute( moid, "ZNe" );
        }
        return zNE;
    }

    public void setZNe( MOID ne ) throws IllegalArgumentException {
        assertNe( ne );
        zNE = new MOID( ne.getClassname(), ne.getObjectId().toString(), ne.getResourceId() );

        if( null != resource ) {
            resource.setAttribute( moid, "ZNe", zNE );
        }
    }

    /**
     * Uses the same relation query as TopologyLinkTable.getRows, so the count equals the number of
     * rows in the table from getLinks.
     */
    public Integer getLinkCount() {
        int rc = -1;
        rc = countMemberLinks();
        return new Integer( rc );
    }

    private int countMemberLinks() {
        int rc = -1;

        RelationService rs = context.getRelationService();
        Map rels = rs.findReferencingRelations( getId(), "AXXRelation", "parent" );
        rc = rels.size();

        return rc;
    }

    /**
     * The label is re-read while it still equals the default. A null from the resource is kept,
     * and later calls do not retry. A label explicitly set to "noname" is replaced by the
     * resource's value on the next read.
     */
    public String getUserLabel() {
        if( DEF_LABEL.equals( userLabel ) ) {
            userLabel = (String)resource.getAttribute( moid, "UserLabel" );
        }
        return userLabel;
    }

    /**
     * Writes through to the resource on every call.
     */
    public void setUserLabel( String userLabel ) {
        this.userLabel = userLabel;
        resource.setAttribute( moid, "UserLabel", this.userLabel );
    }

    /**
     * Get (and create and register if needed) the MOID for the
     * Physical Edges belonging to this trunk
     *
     * @return an object reference for the table
     **/
    public TableRef getLinks() {
        // The table id is derived from the trunk: the same resource id and the object id "links:"
        // followed by the trunk's object id; a trunk with object id t7 gives "links:t7". Repeated
        // calls therefore address the same table.
        MOID tableMoid = new MOID( TopologyLinkTable.class.getName(),
                                   "links:" + getId().getObjectId().getId(),
                                   getId().getResourceId() );
        try {
            // The constructor argument is the trunk's MOID, and its declared type matches
            // TopologyLinkTable's MOID constructor.
            tableMoid = this.context.getManagementServer().create( tableMoid, new Object[] {getId()},
                                                                   new String[] {MOID.class.getName()} );
        } catch( InstanceAlreadyExistsException e ) {
            // it already exists, so just carry on
        } catch( MBeanException e ) {
            throw new ApplicationException( 2, "error constructing table", e );
        }
        // When the table already existed, the locally built MOID is what the reference points to.
        return new TableRef( tableMoid );
    }
}
