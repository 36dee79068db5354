package no.dravivio.coreim.domain;


import no.dravivio.common.Logger;
import no.dravivio.im.GeneralNEMBean;
import no.dravivio.im.NE;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MBeanProxy;
import no.dravivio.mgt.MOID;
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
        removeFromParents(ne);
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
