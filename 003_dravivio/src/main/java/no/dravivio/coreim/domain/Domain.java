package no.dravivio.coreim.domain;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import no.dravivio.common.Logger;
import no.dravivio.common.val.AxxStringEnum;
import no.dravivio.common.val.AxxStringEnumConstraint;
import no.dravivio.common.val.ConstraintRepositoryImpl;
import no.dravivio.im.GeneralNEMBean;
import no.dravivio.im.IMLookup;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MBeanProxy;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.relation.RelationException;
import no.dravivio.mgt.relation.RelationResult;
import no.dravivio.mgt.relation.RelationService;

/**
 * Domain for directly manageable NEs.
 */
public class Domain extends AbstractDomain implements DomainMBean {

    /** Constructor. Calls super.
     * @param info MBeanInfo
     */
    public Domain (MBeanInfo info) {
        super(info);
    }

    private static Logger log = Logger.getLogger();

    /** Returns the name of the unmanaged domain corresponding to the
     * given domain name.
     * @param managed String
     * @return String
     */
    public static String getUnmanagedName (String managed) {
        // "Default" becomes "Default:Unmanaged". A name that already ends with the postfix is
        // returned unchanged.
        String result = managed;
        if (! result.endsWith(UNMANAGED_POSTFIX)) {
            result = managed+UNMANAGED_POSTFIX;
        }
        return result;
    }

    /** Returns the name of the managed domain corresponding to the
     * given unmanaged domain name.
     * @param unmanaged String
     * @return String
     */
    public static String getManagedName (String unmanaged) {
        // "Default:Unmanaged" becomes "Default". A name without the postfix is returned unchanged.
        String result = unmanaged;
        if (unmanaged.endsWith(UNMANAGED_POSTFIX)) {
            result = unmanaged.substring(0, unmanaged.length() -
                UNMANAGED_POSTFIX.length());
        }
        return result;
    }

    /** Return the MOID of the UnmanagedDomain corresponding to the given MOID.
     * @param managed MOID
     * @return MOID
     */
    public static MOID getUnmanagedDomain (MOID managed) {
        String clname = UnmanagedDomain.class.getName();
        String oid = getUnmanagedName(managed.getObjectId().getId());
        // Only the class name and object id change. The resource id is kept from the given MOID.
        return new MOID(clname, oid, managed.getResourceId());
    }

    /** Return the MOID of the Domain corresponding to the given MOID.
     * @param unmanaged MOID
     * @return MOID
     */
    public static MOID getManagedDomain (MOID unmanaged) {
        String clname = Domain.class.getName();
        String oid = getManagedName(unmanaged.getObjectId().getId());
        return new MOID(clname, oid, unmanaged.getResourceId());
    }

    /** Unmanages all NEs in this domain.
     */
    public void unmanageAll() {
        try {
            RelationService rs = context.getRelationService();
            RelationResult[] rels = getChildrenRelations();
            for (int i=0; i<rels.length; i++) {
                RelationResult rr = rels[i];
                MOID eqrootMoid = rr.getMOID();
                // This walks two levels: the domain's children are eq roots, and each root's
                // children are the NEs that get unmanaged.
                RelationResult[] rels2 = rs.getReferencedMBeans(null, "parent",
                    eqrootMoid, "child", null);
                for (int ii=0; ii<rels2.length; ii++) {
                    // A bad MOID skips only that NE. Any other failure of one NE is logged and the
                    // walk goes on.
                    try {
                        MOID neMoid = rels2[ii].getMOID();
                        GeneralNEMBean ne = (GeneralNEMBean)MBeanProxy.createInstance(
                            neMoid, context.getManagementServer());
                        ne.unmanage();
                    } catch (ClassNotFoundException ex) {
                        // bad MOID in relation; ignore
                    } catch (ClassCastException ex) {
                        // bad MOID in relation; ignore
                    } catch (Exception ex) {
                        log.error("Failed unmanaging "+rels2[ii].getMOID(), ex);
                    }
                }
            }
        } catch (Exception e) {
            log.error("Failed unmanage all", e);
        }
    }

    /** Moves a managed NE to this domain. If the NE already belongs to a
     * domain, it is removed from that domain.
     * @param ne MOID
     */
    public void moveTo(MOID ne) {
        MOID lookup = IMLookup.getNeMoid(ne);
        // The argument must be the MOID that IMLookup reports as its own NE MOID, otherwise an
        // IllegalArgumentException is thrown.
        if (lookup == null || ! lookup.equals(ne)) {
            throw new IllegalArgumentException("Argument must be a managed eq root");
        }
        removeFromParents(ne);
        addNE(ne);
    }

    /** Deletes this domain. Unmanaged NEs will be moved to the parent of
     * the unmanaged domain.
     * @throws OperationException if the domain contains managed NEs
     * @throws MBeanException
     */
    public void delete () throws OperationException, MBeanException {
        try {
            MOID moid = getId();
            MOID unmDomain = getUnmanagedDomain(moid);
            ManagementServer ms = context.getManagementServer();
            ms.queryMBeans(unmDomain); // test if the unmanaged domain exists

            UnmanagedDomainMBean unbean = (UnmanagedDomainMBean) MBeanProxy.createInstance(unmDomain, ms);
            MOIDList nes = listNEs();
            MOIDList unNes = unbean.listNEs();
            // Deletion is refused while managed NEs remain. Unmanaged NEs are moved to the first
            // parent of the unmanaged domain.
            if (!nes.isEmpty()) {
                throw new OperationException("Domain contains managed network elements, cannot delete", getId());
            } else if (!unNes.isEmpty()) {
                try {
                    RelationService rs = context.getRelationService();
                    RelationResult[] rr = rs.getReferencedMBeans("AXXRelation",
                        "child", unmDomain, "parent", null);
                    MOID unmParent = rr[0].getMOID();
                    Iterator iter = unNes.iterator();
                    while (iter.hasNext()) {
                        MOID unMoid = (MOID)iter.next();
                        try {
                            // The old relations are collected before the new one is created, so
                            // removeRelation deletes only the old links and not the new parent.
                            Map toDelete = rs.findReferencingRelations(unMoid, null, null);
                            String relId = unmParent.getObjectId().getId()+"-"+
                                unMoid.toString();
                            rs.createRelation(relId, "TMN_EQ_RELATION",
                                              "parent", unmParent, "child", unMoid);
                            rs.removeRelation(toDelete);
                        } catch (RelationException re) {
                            log.warn("Failed when moving NE "+unMoid, re);
                        }
                    }
                } catch (RelationException re) {
                    // Relation failures are only warned about. Both domains are still deleted
                    // below.
                    log.warn("Failed when deleting domain "+getId(), re);
                }
            }
            // The domain and its unmanaged counterpart are deleted together.
            ms.delete(moid);
            ms.delete(unmDomain);
            // update constraint
            Set names = getDomainNames();
            // The name is removed explicitly, so the rebuilt constraint no longer offers this
            // domain.
            names.remove(getId().getObjectId().getId());
            setConstraint(names);
        } catch (ClassNotFoundException cnfe) {
            throw new MBeanException(cnfe);
        }
    }

    public void onCreate () {
        super.onCreate();
        // The constraint is updated on a separate lower-priority thread, so onCreate returns
        // before the new name is selectable. The name is added explicitly, so it appears even if
        // the lookup does not list it yet.
        Thread t = new Thread (new Runnable() {
            public void run () {
                Set names = getDomainNames();
                names.add(getId().getObjectId().getId());
                setConstraint(names);
            }
        }, "Update Domains");
        t.setPriority(Thread.NORM_PRIORITY-1);
        t.start();
    }

    public void onDelete() {
        super.onDelete();
    }

    /**
     * This replaces the whole "Domains" constraint. NO_DOMAIN is always added last and made the
     * default.
     */
    private void setConstraint(Set domainNames) {
        ConstraintRepositoryImpl rep =
                (ConstraintRepositoryImpl) ConstraintRepositoryImpl.getInstance();
        AxxStringEnumConstraint con = new AxxStringEnumConstraint("Domains");
        Iterator iter = domainNames.iterator();
        while (iter.hasNext()) {
            String name = (String)iter.next();
            con.addValue(name, name, null);
        }
        con.addValue(NO_DOMAIN, NO_DOMAIN, "No domain");
        con.setDefaultValue(new AxxStringEnum(NO_DOMAIN, con));
        rep.remove(con.getConstraintId());
        rep.addConstraint(con);
    }

    /**
     * Domain names are the object ids. Duplicates collapse into one entry.
     */
    private Set getDomainNames() {
        MOIDList list = IMLookup.getDomains();
        Set set = new HashSet();
        Iterator iter = list.iterator();
        while (iter.hasNext()) {
            MOID moid = (MOID)iter.next();
            String name = moid.getObjectId().getId();
            set.add(name);
        }
        return set;
    }

}
