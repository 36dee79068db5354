/*
 * Management bean for a TMN node that creates named domains beneath itself and links them into the
 * relation tree. createDomain checks and trims the id, then creates a Domain instance on this
 * node's resource, or reuses one that already exists. It relates that domain to this node as a
 * child, then creates the matching unmanaged sub-domain and relates it to the first UnmanagedNe
 * node found. onCreate resets the shared "Domains" constraint so that it holds a single "none"
 * value. connect ignores its arguments and returns this bean's own id.
 */
package no.dravivio.im;

import no.dravivio.common.Logger;
import no.dravivio.common.val.AxxStringEnum;
import no.dravivio.common.val.AxxStringEnumConstraint;
import no.dravivio.common.val.ConstraintRepositoryImpl;
import no.dravivio.coreim.domain.Domain;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.InstanceAlreadyExistsException;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.relation.RelationException;
import no.dravivio.mgt.relation.RelationService;

public class AXXTMN extends DefaultDynamicMBean implements AXXTMNMBean {

    private static Logger log = Logger.getLogger();

    /**
     * The user, community and ip arguments are not used; every caller gets this node's own MOID
     * back.
     */
    public MOID connect(String user, String community, String ip) {
        return getId();
    }

    public AXXTMN(MBeanInfo info) {
        super(info);
    }

    public String getProdName() {
        return "AXXTMN";
    }

    public MOID createDomain(String domainId) throws OperationException, MBeanException {
        MOID result = null;
        // The check looks at the trimmed id, so an id of only spaces is refused here like an
        // empty string.
        if (domainId == null || "".equals(domainId.trim())) {
            throw new IllegalArgumentException("" + domainId + " not allowed for domain name");
        } else {
            domainId = domainId.trim();
        }
        // The reserved names are compared ignoring case, so "default" or "DEFAULT:unmanaged" also
        // go to the else branch, which only logs and returns null.
        if (!domainId.equalsIgnoreCase("Default") && !domainId.equalsIgnoreCase("Default:Unmanaged")) {
            boolean instance_exists = false;
            try {
                // The domain MOID takes this node's resource id, so the new domain is created on
                // the same resource as the TMN node.
                MOID domainMOID = new MOID(Domain.class.getName(), domainId, getId().getResourceId());
                try {
                    result = context.getManagementServer().create(domainMOID, null, null);
                } catch (InstanceAlreadyExistsException iaee) {
                    instance_exists = true;
                    result = domainMOID;
                }
                // Add the new domain instance to the TMN child relation
                // Relation id should be the inst number of tmn (from getId().getObjectId.getId()) add child instance id (domainID)
                RelationService rs = context.getRelationService();
                // Example: an object id of "7" and a domain "Core" give the relation id "7Core".
                // The same id is built again if createDomain is called twice with the same name.
                String relId = getId().getObjectId().getId() + domainId;
                rs.createRelation(relId, "AXXRelation", "parent", getId(), "child", domainMOID);

                // Create the unmanaged sub-domain and relate it to the UnmanagedNe node
                MOID query = new MOID("no.dravivio.coreim.tmn.UnmanagedNe", null, getId().getResourceId());
                MOIDList list = context.getManagementServer().queryMBeans(query);
                if (!list.isEmpty()) {
                    MOID unmNe = list.getMOID(0);
                    // The unmanaged sub-domain MOID is derived from result, so result must already
                    // hold the created or reused domain at this point.
                    MOID undomainMOID = Domain.getUnmanagedDomain(result);
                    undomainMOID = context.getManagementServer().create(undomainMOID, null, null);
                    relId = unmNe.getObjectId().getId() + domainId;
                    rs.createRelation(relId, "AXXRelation", "parent", unmNe, "child", undomainMOID);
                } else {
                    log.warn("Failed finding UnmanagedNe node");
                }

            } catch (RelationException re) {
                // When the domain already existed, a relation failure is reported as "Domain
                // allready exists" rather than as a creation failure.
                String message = instance_exists ? "Domain allready exists" : "Failed creating domain";
                throw new MBeanException(re, message);
            }
        } else {
            // don't allow the default domain!
            log.error("Not allowed to create default domain!");
        }
        return result;
    }

    /**
     * OnCreate event
     */
    public void onCreate() {
        super.onCreate();

        // reset the "Domains" constraint to only hold the "none" value
        ConstraintRepositoryImpl rep = (ConstraintRepositoryImpl) ConstraintRepositoryImpl.getInstance();
        AxxStringEnumConstraint con = new AxxStringEnumConstraint("Domains");
        con.addValue("none", "none", "No domain");
        con.setDefaultValue(new AxxStringEnum("none", con));
        // The old entry is removed by id before the new one is added. This leaves the repository
        // holding only the new single-value constraint under "Domains".
        rep.remove(con.getConstraintId());
        rep.addConstraint(con);

    }
}
