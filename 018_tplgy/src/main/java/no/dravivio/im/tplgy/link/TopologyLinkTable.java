/*
 * Presents the links that belong to one trunk as a read-only management table. The rows are not
 * stored: getRows looks up every "AXXRelation" relation in which the trunk plays "parent" and
 * takes each relation's "child" role as a row MOID. getRowIterator then reads the requested fields
 * of each row through the management server and returns one MoAttributeList per row.
 */
package no.dravivio.im.tplgy.link;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.common.EmptyIterator;
import no.dravivio.common.msg.ApplicationException;
import no.dravivio.common.val.AxxIntConstraint;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.DefaultMo;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.MoAttributeList;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.relation.Relation;
import no.dravivio.mgt.relation.RelationService;
import no.dravivio.mgt.relation.RoleNotFoundException;

/**
 * Mo class that represents a table of the topology links belonging to a trunk.
 *
 */
public class TopologyLinkTable extends DefaultMo implements TopologyLinkTableMBean {

    private static final long serialVersionUID = 4801471625240074969L;
    /**
     * The trunk whose child links form the rows; it is set once by the constructor and used by
     * every row lookup.
     */
    private MOID trunk;

    public TopologyLinkTable( MOID trunk ) {
        this.trunk = trunk;
    }

    /**
     * The array is sized from the relation map, so its length always equals the number of
     * relations found, and its order follows the map's value iteration. A relation without a
     * "child" role aborts the whole lookup with an ApplicationException.
     */
    @Override
    public MOID[] getRows() {
        RelationService rs = context.getRelationService();
        Map rels = rs.findReferencingRelations( trunk, "AXXRelation", "parent" );
        MOID[] rc = new MOID[rels.size()];

        int i = 0;
        for( Iterator iter = rels.values().iterator(); iter.hasNext(); ) {
            Relation r = (Relation)iter.next();
            try {
                rc[i++] = r.getRole( "child" );
            } catch( RoleNotFoundException re ) {
                // ApplicationException is unchecked, since getRows declares no throws clause, so
                // callers of getRows see this failure without catching it.
                throw new ApplicationException( 2, "No such role: child", re );
            }
        }
        return rc;
    }

    /**
     * Uses throwException set to false, so with this overload any failure yields an empty iterator
     * instead of an exception.
     */
    public AxxIterator getRowIterator( String[] fields ) {
        return getRowIterator( fields, false );
    }

    /**
     * Reads the requested fields of each row. Any failure on any row is thrown if throwException is
     * set; otherwise an empty iterator is returned and the rows already read are discarded.
     */
    public AxxIterator getRowIterator( String[] fields, boolean throwException ) {
        ManagementServer server = context.getManagementServer();
        List l = new ArrayList();
        try {
            MOID[] rows = getRows();
            for( int i = 0; i < rows.length; i++ ) {
                MOID moid = rows[i];
                // Each row keeps its own MOID alongside the fetched attributes, so readers of the
                // iterator can tell which link a set of values belongs to.
                MoAttributeList moList = new MoAttributeList( moid );
                AttributeList atts = server.getAttributes( moid, fields );
                moList.addAll( atts );
                l.add( moList );
            }
        } catch( Exception e ) {
            if( throwException ) {
                // Runtime exceptions pass through unchanged; for example, a missing "child" role
                // from getRows arrives as the original ApplicationException. Checked exceptions
                // from getAttributes are wrapped.
                throw e instanceof RuntimeException ? (RuntimeException)e : new ApplicationException( "Get row iterator", e );
            }
            return new EmptyIterator();
        }
        return new AxxIteratorWrapper( l );
    }

    public AxxIterator getAttributes( String[] fields ) {
        return null;
    }

    public MOID addRow( AttributeList alist ) throws MBeanException, OperationException {
        return null;
    }

    public AxxIterator addRows( AttributeList[] attLists ) throws MBeanException, OperationException {
        return null;
    }

    public void deleteRow( MOID childMoid ) throws MBeanException, OperationException {
    }

    public AxxIterator deleteRows( MOIDList toDelete ) throws MBeanException, OperationException {
        return EmptyIterator.getInstance();
    }

    public AxxIterator editRows( MoAttributeList[] toEdit ) throws MBeanException, OperationException {
        return null;
    }

    public int getBatchSize() {
        return 0;
    }

    public void clear() throws MBeanException, OperationException {
    }

    public int getAccess() {
        return 0;
    }

    public String getRowClassname() {
        // Rows are declared as TopologyLink objects, matching the child MOIDs that getRows
        // returns.
        return TopologyLink.class.getName();
    }

    public AxxIntConstraint getRowsConstraint() {
        return null;
    }

    public Map getDefaultValues() {
        return null;
    }
}
