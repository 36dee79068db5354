package no.dravivio.coreim.domain;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import no.dravivio.common.Logger;
import no.dravivio.im.GeneralNEMBean;
import no.dravivio.im.NE;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MBeanProxy;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.notification.NeMgtNotification;
import no.dravivio.mgt.relation.Relation;
import no.dravivio.mgt.relation.RelationResult;

/**
 * Domain for all unmanagable NEs.
 */
public class UnmanagedDomain extends AbstractDomain
        implements UnmanagedDomainMBean  {

    public UnmanagedDomain (MBeanInfo info) {
        super(info);
    }

    private static Logger log = Logger.getLogger();

    /** Moves an NE to this domain. If the NE belongs to a domain, it is
     * removed from that domain.
     * @param ne MOID
     */
    public void moveTo(MOID ne) {
        // Only MOIDs whose class is exactly NE are accepted.
        if (! ne.getClassname().equals(NE.class.getName())) {
            throw new IllegalArgumentException("Argument must be an unmanaged NE");
        }
        Map rels = getParentRelations(ne);
        Iterator iter = rels.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry)iter.next();
            Relation rel = (Relation)entry.getValue();
            MOID domainMoid = null;
            try {
                domainMoid = rel.getRole("parent");
                // A managed parent removes the relation through its own removeNE. Other parents
                // are unlinked here, and the notification is sent from this bean.
                if (domainMoid.getClassname().equals(Domain.class.getName())) {
                    DomainMBean domain = (DomainMBean)
                        MBeanProxy.createInstance(domainMoid,
                                                  context.getManagementServer());
                    domain.removeNE(ne);
                } else {
                    Map toDelete = new HashMap();
                    toDelete.put(entry.getKey(), rel);
                    context.getRelationService().removeRelation(toDelete);
                    // 11: NE removed from domain
                    NeMgtNotification notif = new NeMgtNotification(11, ne);
                    notif.setParent(domainMoid);
                    handleNotification(notif, null);
                }
            } catch (Exception e) {
                String msg = "Failed removing "+ne+" from "+domainMoid;
                log.error(msg, e);
            }
        }
        addNE(ne);
    }

    /** Manages all NEs in this domain. Calls manage() on each NE MBean.
     */
    public void manageAll() {
        // A failure for one NE is logged and the remaining NEs are still managed.
        try {
            RelationResult[] rels = getChildrenRelations();
            for (int i=0; i<rels.length; i++) {
                RelationResult rr = rels[i];
                MOID neMoid = rr.getMOID();
                try {
                    GeneralNEMBean ne = (GeneralNEMBean)MBeanProxy.createInstance(
                        neMoid, context.getManagementServer());
                    ne.manage();
                } catch (Exception e) {
                    log.error("Failed managing "+neMoid, e);
                }
            }
        } catch (Exception e) {
            log.error("Failed manage all", e);
        }
    }
}
