package no.dravivio.coreim.domain;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import no.dravivio.common.Logger;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MBeanProxy;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.notification.NeMgtNotification;
import no.dravivio.mgt.relation.Relation;
import no.dravivio.mgt.relation.RelationNotFoundException;
import no.dravivio.mgt.relation.RelationResult;
import no.dravivio.mgt.relation.RelationService;

/**
 * Base class for domains of NEs.
 */
public abstract class AbstractDomain extends DefaultDynamicMBean {

    /** Constructor. Calls super.
     * @param info MBeanInfo
     */
    public AbstractDomain (MBeanInfo info) {
        // The info is passed unchanged to DefaultDynamicMBean.
        super(info);
    }

    private static Logger log = Logger.getLogger();

    /** Adds an NE to this domain.
     * @param ne MOID
     */
    public void addNE(MOID ne) {
        try {
         RelationService rs = context.getRelationService();
            // The relation id is this domain's object id, a dash, then the NE. For domain
            // "Default" this gives "Default-" followed by the NE string, so adding the same NE
            // twice gives the same id.
            String relId = getId().getObjectId().getId()+"-"+ne.toString();
            // The notification is sent only after the relation exists. Any failure is logged and
            // swallowed, and then no notification is sent.
            rs.createRelation(relId, "TMN_EQ_RELATION",
                              "parent", getId(), "child", ne);
            // 10: NE added to domain
            NeMgtNotification notif = new NeMgtNotification(
                    10, ne);
            notif.setParent(getId());
            context.getNotificationHandler().
                handleNotification(notif, null);
        } catch (Exception e) {
            log.error("Failed adding ne to domain "+getId(), e);
        }
    }

    /** Removes an NE from this domain.
     * <p>
     * This method is idempotent (ie. can be called repeatedly with no
     * extra effects).
     * @param ne MOID
     */
    public void removeNE(MOID ne) {
        try {
            // Only relations whose parent is this domain are deleted. Other parents of the NE stay
            // related to it.
            Map relMap = getParentRelations(ne);
            Map toDelete = new HashMap();
            Iterator i = relMap.keySet().iterator();
            while (i.hasNext()) {
                String relId = (String)i.next();
                Relation rel = (Relation)relMap.get(relId);
                MOID sup = rel.getRole("parent");
                if (sup.equals(getId())) {
                    toDelete.put(relId, rel);
                }
            }
            // When no matching relation is left, nothing is removed and no notification is sent.
            // This is why repeated calls have no extra effect.
            if (!toDelete.isEmpty()) {
                RelationService rs = context.getRelationService();
                rs.removeRelation(toDelete);
                // 11: NE removed from domain
                NeMgtNotification notif = new NeMgtNotification(
                    11, ne);
                notif.setParent(getId());
                context.getNotificationHandler().
                    handleNotification(notif, null);
            }
        } catch (Exception e) {
            log.error("Failed to remove ne from domain", e);
        }
    }

    /** Returns relations in which ne has the child role.
     * @param ne MOID
     * @return Map
     */
    protected Map getParentRelations(MOID ne) {
        RelationService rs = context.getRelationService();
        return rs.findReferencingRelations(ne, null, "child");
    }

    /** Removes an NE from each domain it belongs to, as a move to another domain does.
     * @param ne MOID
     */
    protected void removeFromParents(MOID ne) {
        Map rels = getParentRelations(ne);
        Iterator iter = rels.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry)iter.next();
            Relation rel = (Relation)entry.getValue();
            MOID domainMoid = null;
            try {
                domainMoid = rel.getRole("parent");
                // A managed parent removes the relation through its own removeNE, which sends the
                // notification 11. Other parents are unlinked here, and the notification is sent
                // from this bean.
                if (domainMoid.getClassname().equals(Domain.class.getName())) {
                    // managed domain; remove old relation through its MBean proxy
                    DomainMBean domain = (DomainMBean)MBeanProxy.createInstance(
                        domainMoid, context.getManagementServer());
                    domain.removeNE(ne);
                } else  {
                    // other parent; remove relation directly and send notification
                    Map toDelete = new HashMap();
                    toDelete.put(entry.getKey(), rel);
                    context.getRelationService().removeRelation(toDelete);
                    // 11: NE removed from domain
                    NeMgtNotification notif = new NeMgtNotification(
                        11, ne);
                    MOID parent = rel.getOpposingRole(ne).getRoleValue();
                    notif.setParent(parent);
                    handleNotification(notif, null);
                }
            } catch (Exception e) {
                String msg = "Failed removing "+ne+" from "+domainMoid;
                log.error(msg, e);
            }
        }
    }

    /** Returns relations referencing the children of this domain.
     * @return RelationResult[]
     */
    protected RelationResult[] getChildrenRelations() {
        RelationService rs = context.getRelationService();
        RelationResult[] result;
        try {
            // If the relation is not found, an empty array is returned, so callers loop over
            // nothing instead of failing.
            result = rs.getReferencedMBeans(null, "parent", getId(), "child", null);
        } catch (RelationNotFoundException e) {
            log.error("Failed getting children", e);
            result = new RelationResult[0];
        }
        return result;
    }

    /** Returns a MOIDList containing all moids in this domain.
     * @return MOIDList
     */
    public MOIDList listNEs () {
        MOIDList result = new MOIDList();
        RelationResult[] rels = getChildrenRelations();
        for (int i=0; i<rels.length; i++) {
            RelationResult relres = rels[i];
            result.add(relres.getMOID());
        }
        return result;
    }

    /** Sets the description attribute of this domain.
     * @param descr String
     */
    public void setDescription (String descr) {
        super.defaultSetObject("Description", descr);
        MOID id = getId();
        // The description is mirrored to the paired domain. For an unmanaged domain,
        // getUnmanagedDomain returns its own id, so the pair is found through getManagedDomain
        // instead.
        MOID other = Domain.getUnmanagedDomain(id);
        if (other.equals(id)) {
            other = Domain.getManagedDomain(id);
        }
        ManagedResource res = context.getResource();
        res.setAttribute(other, "Description", descr);
    }

    public void onCreate () {
        super.onCreate();
        // Every new domain starts with an empty description.
        defaultSetObject("Description", "");
    }

}
