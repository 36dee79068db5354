/*
 * Creates, queries and deletes Trunk MBeans, each joining an A-end and a Z-end NE, working on the
 * management server and relation service taken from LinkManager. Creation builds a trunk name from
 * both NE resource ids, creates a bare MBean and then writes the remaining create attributes onto
 * it. Deletion can first delete the trunk's TopologyLink children through the fabric, then drops
 * the trunk's "parent" relations, then removes the trunk itself. Queries fetch every Trunk MBean
 * and hand the where list to TrunkIterator.
 */
package no.dravivio.im.tplgy.link;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.IStatusFeedback;
import no.dravivio.common.Logger;
import no.dravivio.common.expr.IWhere;
import no.dravivio.im.common.fabric.AbstractTypeHandler;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanAttributeInfo;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.relation.Relation;
import no.dravivio.mgt.relation.RelationNotFoundException;
import no.dravivio.mgt.relation.RelationService;
import no.dravivio.mgt.relation.RoleNotFoundException;

class TrunkManager extends AbstractTypeHandler {

    /**
     * Constructor
     */
    public TrunkManager() {
    }
    
    /**
     * The forFree flag does not change the result: both cases get the ANe and ZNe entries, each
     * typed as MOID.
     */
    public MBeanAttributeInfo[] getWhereInfo(boolean forFree) {
        MBeanAttributeInfo[] rc = null;
        // A free trunk query has the same two NE entries: a trunk has no free filter of its own.
        rc = new MBeanAttributeInfo[2];
        rc[0] = new MBeanAttributeInfo("ANe", MOID.class.getName(), "'A' end NE.", true, true, false);
        rc[1] = new MBeanAttributeInfo("ZNe", MOID.class.getName(), "'Z' end NE.", true, true, false);
        return rc;
    }
    
    public AxxIterator query(String[] select, IWhere where) {
        // The free flag comes from the type held in the where list, so the where object must be an
        // AttributeList or the cast throws ClassCastException.
        boolean forFree = LinkManager.getFreeBitSet(LinkManager.extractType((AttributeList)where));
        AxxIterator rc = null;
        try {
            rc = queryTrunks(select, (AttributeList)where, forFree);
        } catch (MBeanException e) {
            // The checked MBeanException becomes an OperationException; only the target
            // exception's text is carried over.
            throw new OperationException("Exception during query: " + e.getTargetException());
        }
        return rc;
    }
    
    /**
     * Queries all trunk MBeans and wraps them in a TrunkIterator.
     */
    public AxxIterator queryTrunks(String[] select, AttributeList where, boolean forFree) throws OperationException, MBeanException{
        ManagementServer ms = LinkManager.getManagementServer();
        // Only the class name is set, and the query returns the complete set of trunks that
        // TrunkIterator then works through.
        MOID queryMoid = new MOID("no.dravivio.im.tplgy.link.Trunk", null, null);
        MOIDList completeSet = ms.queryMBeans(queryMoid);
        return new TrunkIterator(completeSet, select, where, this);
    }

    /*
     * Removes the relations between a trunk and its links.
     * 
     * @param trunk
     */
    protected void removeTrunkLinkRelations(MOID trunk) {
        RelationService rs = LinkManager.getRelationService();
        // The map holds every AXXRelation in which this trunk plays the "parent" role, and it is
        // removed as a whole.
        Map relations = rs.findReferencingRelations(trunk, "AXXRelation", "parent");
        try {
            rs.removeRelation(relations);
            if(Logger.getLogger().isDebugEnabled()) {
                Logger.getLogger().debug("Removed relations: " + relations);    
            }
        } catch (RelationNotFoundException e) {
            // A missing relation is only logged, so the trunk deletion still goes on.
            Logger.getLogger().error("Unhappening exception occurred", e);
        }
    }

    /*
     * Utility method to remove all links belonging to a trunk
     * 
     * @param trunk
     */
    private void removeTrunkLinks(MOID trunk) {
        RelationService rs = LinkManager.getRelationService();
        // This is the same lookup as in removeTrunkLinkRelations, so it must run before those
        // relations are removed or no children would be found.
        Map rels = rs.findReferencingRelations(trunk, "AXXRelation", "parent");
        Collection values = rels.values();
        for (Iterator it = values.iterator(); it.hasNext();) {
            Relation rel = (Relation) it.next();
            try {
                MOID child = rel.getRole("child");
                // Only TopologyLink children are deleted; children of any other class stay in
                // place.
                if("no.dravivio.im.tplgy.link.TopologyLink".equals(child.getClassname()) ) {
                    try {
                        getFabric().delete(child, Boolean.TRUE, null);
                    } catch (MBeanException e) {
                        // A failed link deletion is logged and the loop moves on to the next
                        // relation.
                        Logger.getLogger().error("Failed to delete link: " + child, e);
                    } 
                }
            } catch (RoleNotFoundException e) {
                Logger.getLogger().warn("Exception occurred when deleting links related to trunk: " + trunk, e);
            }
        }
    }

    public AttributeList delete(MOID m, Boolean cascade) throws MBeanException {
        deleteTrunk(m, cascade);
        // The result is always null.
        return null;
    }

    /**
     * Delete the provided trunk MBean
     * 
     * @param trunk
     *            The MOID of the Trunk MBean to be removed from the topology
     * @param includingLinks
     *            If true, all links of the trunk will be removed as well.
     * @throws MBeanException
     *             if removal of the MBean failed
     */
    public void deleteTrunk(MOID trunk, Boolean includingLinks) throws MBeanException, IllegalArgumentException {
        if (Logger.getLogger().isDebugEnabled()) {
            Logger.getLogger().debug("Deleting trunk: " + trunk + ", includingLinks: " + includingLinks);
        }
        // includingLinks must not be null, or unboxing throws NullPointerException; the links go
        // first while the parent relations still lead to them.
        if (includingLinks.booleanValue()) {
            removeTrunkLinks(trunk);
        }
        removeTrunkLinkRelations(trunk);
        // The MBean is removed last, after its relations, so no relation is left pointing at a
        // deleted trunk.
        LinkManager.getManagementServer().delete(trunk);
        if (Logger.getLogger().isDebugEnabled()) {
            Logger.getLogger().debug("Trunk: " + trunk + " removed");
        }
    }

    public MOID create(AttributeList al) throws MBeanException {
        TrunkCreateInfo tci = new TrunkCreateInfo(al);
        // The Type attribute is stripped here and again in createTrunk; removing it twice does no
        // harm.
        tci.removeAttribute("Type");
        return createTrunk(tci);
    }

    /**
     * Create a trunk
     * 
     * @param setupInfo
     *            {@link no.dravivio.im.tplgy.link.TrunkCreateInfo
     *            TrunkCreateInfo}
     * @return the MOID of the created trunk
     * @throws MBeanException
     *             if creation or configuration of the trunk failed
     */
    public MOID createTrunk(TrunkCreateInfo setupInfo) throws MBeanException, IllegalArgumentException {
        MOID rc = null;

        if (Logger.getLogger().isDebugEnabled()) {
            Logger.getLogger().debug("createTrunk: " + setupInfo);
        }

        MOID aNE = setupInfo.getANe();
        MOID zNE = setupInfo.getZNe();

        // With A-end resource id ne1 and Z-end ne2 the name is Trunk:ne1_ne2, so the same ordered
        // pair always maps to the same name; a null A or Z NE throws NullPointerException here.
        MOID newTrunk = new MOID("no.dravivio.im.tplgy.link.Trunk", "Trunk:" + aNE.getResourceId() + "_" + zNE.getResourceId(), null);
        ManagementServer ms = LinkManager.getManagementServer();
        // The MBean is created with no constructor arguments; all its settings come from the
        // setAttributes call below.
        rc = ms.create(newTrunk, new Object[0], new String[0]);

        setupInfo.removeAttribute("Type");
        // Type and LinkCount are not written to the new trunk; every other attribute in setupInfo
        // is.
        setupInfo.removeAttribute("LinkCount");
        ms.setAttributes(rc, setupInfo);

        if (Logger.getLogger().isDebugEnabled()) {
            Logger.getLogger().debug("createTrunk: " + rc);
        }

        return rc;
    }

    public MBeanAttributeInfo[] getSelectInfo(boolean queryForFree) {
        queryForFree = !queryForFree;
        return null;
    }

    public MOID create(AttributeList parameters, IStatusFeedback fb) throws MBeanException, IllegalArgumentException {
        // The feedback object is not used.
        return create(parameters);
    }

    public AttributeList delete(MOID victim, Boolean cascade, IStatusFeedback fb) throws MBeanException, IllegalArgumentException {
        return delete(victim, cascade);
    }

    public AttributeList setAttributes(MOID moid, AttributeList atts) throws MBeanException {

        // The same list is returned, not one read back from the server.
        LinkManager.getManagementServer().setAttributes(moid, atts);

        return atts;
    }

    public AttributeList getAttributes(MOID moid, String[] attributes) {
        AttributeList rc;
        try {
            rc = LinkManager.getManagementServer().getAttributes(moid, attributes);
        } catch (MBeanException me) {
            // On failure each requested name maps to the exception and the list is flagged; with a
            // null name array the list stays empty but is still flagged.
            rc = new AttributeList();
            if (null != attributes) {
                for (int i = 0; i < attributes.length; i++) {
                    rc.set(attributes[i], me);
                }
            }
            rc.setContainsException(true);
        }
        return rc;
    }

}
