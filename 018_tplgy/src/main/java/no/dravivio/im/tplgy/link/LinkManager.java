/*
 * Acts as the management bean for topological links and trunks: onCreate builds one handler per
 * kind and registers them with the base class, and create, delete and the query-info methods route
 * each request to the link or trunk handler by the Type attribute, the MOID class name or bit
 * flags in an int type. Trunk membership is kept as AXXRelation records with the trunk as parent
 * and the link as child, added by associate and removed by disassociate. Batch methods call the
 * single-item methods per element and stop at the first failure. Management and relation services
 * sit in static fields shared by all instances, set by setContext or looked up lazily.
 */
package no.dravivio.im.tplgy.link;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.IStatusFeedback;
import no.dravivio.common.Logger;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.as.SubjectUtil;
import no.dravivio.common.expr.IWhere;
import no.dravivio.common.val.AxxStringEnum;
import no.dravivio.im.common.Constants;
import no.dravivio.im.common.fabric.AbstractEntityDomainManager;
import no.dravivio.im.common.fabric.BatchResultIterator;
import no.dravivio.im.tplgy.link.discovery.DiscoveryManager;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AttributesOperationException;
import no.dravivio.mgt.MBeanAttributeInfo;
import no.dravivio.mgt.MBeanContext;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.MoAttributeList;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.relation.Relation;
import no.dravivio.mgt.relation.RelationNotFoundException;
import no.dravivio.mgt.relation.RelationResult;
import no.dravivio.mgt.relation.RelationService;
import no.dravivio.mgt.relation.RoleNotFoundException;

public class LinkManager extends AbstractEntityDomainManager implements LinkManagerMBean, Constants {

    private static final long serialVersionUID = 4561768504548630707L;

    /**
     * Static but assigned by every constructor, so it is null until a LinkManager has been
     * constructed.
     */
    private static Logger logger;

    /**
     * Shared by all instances: setContext overwrites it and getManagementServer fills it lazily
     * when still null; relSvc follows the same rule.
     */
    private static ManagementServer mgmtSvc = null;

    private static RelationService relSvc = null;

    /**
     * The handler fields stay null until onCreate runs, so the methods that delegate to them need
     * onCreate first.
     */
    private TopologyLinkManager linkManager;

    private TrunkManager trunkManager;

    private TestConfigManager testConfigManager;

    private DiscoveryManager discoveryManager;

    public LinkManager(MBeanInfo info) {
        super(info);
        logger = Logger.getLogger();
    }

    /**
     * The test config manager is given the fabric but not registered as a handler; in this class
     * it serves only getCreateStructure. Unknown kinds go to a RedirectHandler built on this
     * manager.
     */
    public void onCreate() {
        linkManager = new TopologyLinkManager();
        linkManager.setFabric(this);
        registerHandler(KIND_LINK, linkManager);
        trunkManager = new TrunkManager();
        trunkManager.setFabric(this);
        super.registerHandler(KIND_TRUNK, trunkManager);
        discoveryManager = new DiscoveryManager();
        discoveryManager.setFabric(this);
        super.registerHandler(KIND_DISCOVERY, discoveryManager);
        testConfigManager = new TestConfigManager();
        testConfigManager.setFabric(this);
        super.registerHandler(KIND_UNKNOWN, new RedirectHandler(this));        
    }
    
    public String getCreateStructure() {
        return testConfigManager.getCreateStructure();
    }    
    
    /**
     * If both TYPE_TRUNK and TYPE_LINK bits are set, the link handler's array replaces the trunk
     * one, so only link where-info is returned; the IS_FREE result is passed to whichever handler
     * runs.
     */
    public MBeanAttributeInfo[] getWhereInfo(int type) {
        MBeanAttributeInfo[] rc = null;
        boolean queryForFree = getFreeBitSet(type);
        boolean forTrunk = ((type & TYPE_TRUNK) != 0);
        boolean forLink = ((type & TYPE_LINK) != 0);
        if (forTrunk) {
            rc = trunkManager.getWhereInfo(queryForFree);
        }
        if (forLink) {
            rc = linkManager.getWhereInfo(queryForFree);
        }
        if (!forTrunk && !forLink) {
            // neither trunk nor links?
            throw new OperationException("Invalid type/combination: " + type);
        }
        return rc;
    }
    
    /**
     * Concatenates trunk select-info, then link select-info; e.g. 3 trunk entries and 2 link
     * entries give 5, with trunk at indexes 0 to 2 and link at 3 to 4.
     */
    public MBeanAttributeInfo[] getSelectInfo(int type) {
        MBeanAttributeInfo[] rc = new MBeanAttributeInfo[] {};
        ArrayList list = new ArrayList(); // Collection<MBeanAttributeInfo[]>
                                            
        boolean queryForFree = getFreeBitSet(type);

        boolean forTrunk = ((type & TYPE_TRUNK) != 0);
        boolean forLink = ((type & TYPE_LINK) != 0);

        if (forTrunk) {
            rc = trunkManager.getSelectInfo(queryForFree);
            list.add(rc);
        }

        if (forLink) {
            rc = linkManager.getSelectInfo(queryForFree);
            list.add(rc);
        }
        // With neither bit set, nothing is collected, so it only logs a warning and returns the
        // empty array made above.
        if (list.size() == 0) {
            logger.warn("No select info available for type " + type);
        } else {
            rc = new MBeanAttributeInfo[] {};
            int cur = 0;
            for (Iterator it = list.iterator(); it.hasNext();) {
                MBeanAttributeInfo[] infos = (MBeanAttributeInfo[]) it
                        .next();
                // The result is regrown to exactly cur + infos.length. It starts empty, so the first
                // array always triggers a copy.
                if (rc.length < cur + infos.length) {
                    MBeanAttributeInfo[] copyTemp = new MBeanAttributeInfo[cur
                            + infos.length];
                    System.arraycopy(rc, 0, copyTemp, 0, rc.length);
                    rc = copyTemp;
                }
                System.arraycopy(infos, 0, rc, cur, infos.length);
                cur += infos.length;
            }
        }
        return rc;
    }

    @Override
    public AxxIterator query(int type, String[] selectArg, IWhere _where) {
        return super.query(type, selectArg, _where);
    }

    /**
     * Returns the context's server if setContext ran; otherwise it looks the server up by name
     * through ServiceLocator once and caches it in the shared static field.
     */
    public static ManagementServer getManagementServer() {
        if (null == mgmtSvc) {
            ServiceLocator loc = ServiceLocator.getInstance();
            mgmtSvc = (ManagementServer) loc.lookup("ManagementServer", true);
        }
        return mgmtSvc;
    }

    public static RelationService getRelationService() {
        if (null == relSvc) {
            ServiceLocator loc = ServiceLocator.getInstance();
            relSvc = (RelationService) loc.lookup("RelationService", true);
        }
        return relSvc;
    }

    /**
     * Builds one debug line such as LinkManager query: Select[ a, b] - where [ ... ]; a null
     * select prints {empty}, while where must be non-null because toString is called on it.
     */
    private void printQuery(String[] select, AttributeList where) {
        StringBuffer sb = new StringBuffer();
        sb.append("LinkManager query: Select[ ");
        if (null != select) {
            for (int i = 0; i < select.length; i++) {
                sb.append(select[i]);
                if (i + 1 < select.length) {
                    sb.append(", ");
                }
            }
        } else {
            sb.append("{empty}");
        }
        sb.append("] - where [ ");
        sb.append(where.toString());
        sb.append("]");
        logger.debug(sb.toString());
    }

    /**
     * True only when every bit of IS_FREE is set in type, not just some of them.
     */
    public static boolean getFreeBitSet(int type) {
        return (IS_FREE == (type & IS_FREE));
    }

    private MOID createLink(LinkCreateInfo setupInfo)
            throws MBeanException, IllegalArgumentException {
        return linkManager.create(setupInfo);
    }

    /**
     * The origin check runs before the handler delete, and cascade is always FALSE for a single
     * link, whatever the caller passed to delete.
     */
    private void deleteLink(MOID moid) throws MBeanException,
            IllegalArgumentException {
        validateLinkDeletion(moid);
        linkManager.delete(moid, Boolean.FALSE);
    }

    private void validateLinkDeletion(MOID lnk) throws MBeanException {
        // Links with origin 'system' may only be deleted by the system subject

        AxxStringEnum origin = (AxxStringEnum) this.context.getManagementServer()
                .getAttribute(lnk, "Origin");
        // Origin must be present as an AxxStringEnum, since it is cast and value() is called
        // without a null check; it is read through the context's server, not the static one.
        if ("system".equals(origin.value())) {
            Subject sub = SubjectUtil.getSubject();
            boolean isRemote = SubjectUtil.getSystemSubject().equals(sub);
            if (!isRemote) {
                throw new OperationException(
                        "System defined topological links cannot be deleted by users!");
            }
        }

    }

    /**
     * Scans relations where trunk is parent of a TopologyLink child and removes the first whose
     * child role equals link, returning TRUE; no match returns FALSE, and relations lacking a
     * child role are skipped.
     */
    private Boolean disassociateSingle(MOID trunk, MOID link)
            throws RelationNotFoundException {
        Boolean rc = Boolean.FALSE;
        if (logger.isDebugEnabled()) {
            logger.debug("disassociate trunk and link: " + trunk + ";" + link);
        }
        // This IllegalArgumentException is not caught by disassociate, so one wrong MOID ends its
        // loop and the remaining links are not tried.
        if (!"no.dravivio.im.tplgy.link.TopologyLink".equals(link
                .getClassname())) {
            throw new IllegalArgumentException(
                    "'link' MOID must be of class no.dravivio.im.tplgy.link.TopologyLink, was "
                            + link.getClassname());
        }
        RelationService rs = this.context.getRelationService();
        RelationResult[] res = rs.getReferencedMBeans("AXXRelation", "parent",
                trunk, "child", TopologyLink.class.getName());
        if (0 < res.length) {
            boolean deleted = false;
            for (int i = 0; i < res.length && !deleted; i++) {
                RelationResult result = res[i];
                Relation rel = result.getRelation();

                try {
                    MOID childLink = rel.getRole("child");
                    if (childLink.equals(link)) {
                        // removeRelation takes a map keyed by relation id, so the single match is
                        // wrapped in a one-entry map.
                        Map remRels = new HashMap();
                        remRels.put(rel.getId(), rel);
                        rs.removeRelation(remRels);
                        deleted = true;

                        rc = Boolean.TRUE;
                    }

                } catch (RoleNotFoundException e) {
                }
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("disassociate: " + rc);
        }
        return rc;
    }

    /**
     * Returns TRUE without creating anything when link is already the child of any AXXRelation,
     * whatever its parent, so a link under another trunk also counts as associated; FALSE comes
     * only from a failed createRelation.
     */
    private Boolean associateSingle(MOID trunk, MOID link)
            throws MBeanException, IllegalArgumentException {
        Boolean rc = Boolean.FALSE;
        if (logger.isDebugEnabled()) {
            logger.debug("associate trunk and link: " + trunk + ";" + link);
        }
        if (!"no.dravivio.im.tplgy.link.TopologyLink".equals(link
                .getClassname())) {
            throw new IllegalArgumentException(
                    "'link' MOID must be of class no.dravivio.im.tplgy.link.TopologyLink, was "
                            + link.getClassname());
        }
        RelationService rs = this.context.getRelationService();
        Map rels = rs.findReferencingRelations(link, "AXXRelation", "child");
        if (rels.size() == 0) {
            // No relations where the link is set as child => ok
            try {
                // The id joins both object ids with an underscore, so ids 12 and 3 give
                // TrunkLinks_12_3. A creation failure is logged and reported as false instead of
                // thrown.
                String id = rs.createRelation("TrunkLinks_"
                        + trunk.getObjectId() + "_" + link.getObjectId(),
                        "AXXRelation", "parent", trunk, "child", link);
                if (logger.isDebugEnabled()) {
                    logger.debug("Created relation: " + id);
                }
                rc = Boolean.TRUE;
            } catch (Exception e) {
                logger.error(
                        "Exception occurred whilst creating the relation "
                                + trunk + " -> " + link, e);
            }
        } else {
            // link is already associated
            rc = Boolean.TRUE;
            if (logger.isDebugEnabled()) {
                logger
                        .debug("Relations found where " + link
                                + " has child role: " + rels.size());
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("associate: " + rc);
        }
        return rc;
    }

    private MOID createTrunk(TrunkCreateInfo setupInfo)
            throws MBeanException, IllegalArgumentException {
        return trunkManager.create(setupInfo);
    }

    private void deleteTrunk(MOID trunk, Boolean includingLinks)
            throws MBeanException, IllegalArgumentException {
        trunkManager.delete(trunk, includingLinks);
    }

    /**
     * Falls back to TYPE_ALL when the list has no QueryType attribute.
     */
    public static int extractType(AttributeList where) {
        int rc = TYPE_ALL;
        Attribute attr = where.getAttribute("QueryType");
        if (null != attr) {
            rc = attr.getIntValue();
        }
        return rc;
    }

    /**
     * otype is not consulted; the kind comes from the Type attribute, 0 for a link and 1 for a
     * trunk. Type is removed from the caller's list before wrapping, so that list changes even if
     * creation later fails.
     */
    public MOID create(int otype, AttributeList parameters, IStatusFeedback fb)
            throws MBeanException, IllegalArgumentException {
        MOID rc = null;
        int type = -1;
        Attribute att = parameters.getAttribute("Type");
        if (null != att) {
            type = att.getIntValue();
            parameters.removeAttribute("Type");
            switch (type) {
            case 0:
                LinkCreateInfo lci = new LinkCreateInfo(parameters);
                rc = createLink(lci);
                break;
            case 1:
                TrunkCreateInfo tci = new TrunkCreateInfo(parameters);
                rc = createTrunk(tci);
                break;
            // Any other Type value lands here; e.g. Type 2 throws after Type was already removed
            // from parameters.
            default:
                throw new IllegalArgumentException(
                        "Cannot handle AttributeLists of class "
                                + parameters.getClass().getName() + ", only "
                                + "instances of "
                                + LinkCreateInfo.class.getName() + " and "
                                + TrunkCreateInfo.class.getName() + " is "
                                + "supported.");
            }
        } else {
            throw new IllegalArgumentException(
                    "Unable to determine construct type: " + parameters);
        }
        return rc;
    }

    /**
     * A null victim does nothing, and the result is always null, so batchDelete wraps a null
     * attribute list for each success. cascade reaches only trunk deletion.
     */
    @Override
    public AttributeList delete(MOID victim, Boolean cascade, IStatusFeedback fb)
            throws MBeanException, IllegalArgumentException {

        if (null != victim) {
            if ("no.dravivio.im.tplgy.link.Trunk".equals(victim.getClassname())) {
                deleteTrunk(victim, cascade);
            } else if ("no.dravivio.im.tplgy.link.TopologyLink".equals(victim.getClassname())) {
                deleteLink(victim);
            } else {
                throw new IllegalArgumentException("Invalid victim '" + victim
                        + "' - only support " + "no.dravivio.im.tplgy.link.TopologyLink" + " and "
                        + "no.dravivio.im.tplgy.link.Trunk");
            }

        }
        return null;
    }

    /**
     * Associates the supplied links with the trunk by inserting a relation
     * record in the repository.
     * 
     * @param trunk
     *            the trunk instance.
     * @param links
     *            the links to associate with the trunk.
     * @return true if every attempt to associate succeeded, otherwise false.
     * @throws MBeanException
     *             if anything goes boom.
     */
    public Boolean associate(MOID trunk, MOIDList links) throws MBeanException,
            IllegalArgumentException {
        Boolean rc = Boolean.FALSE;
        int failures = 0;
        // A null trunk counts as one failure, so the result is FALSE without touching links; a
        // valid trunk with an empty list gives TRUE.
        if (null != trunk) {
            if (!"no.dravivio.im.tplgy.link.Trunk".equals(trunk.getClassname())) {
                throw new IllegalArgumentException(
                        "'trunk' MOID must be of class "
                                + "no.dravivio.im.tplgy.link.Trunk" + ", was "
                                + trunk.getClassname());
            }
            // iterate through all links and associate them with the trunk
            for (Iterator it = links.iterator(); it.hasNext();) {
                MOID link = (MOID) it.next();
                // An IllegalArgumentException from associateSingle for a non-TopologyLink MOID
                // propagates out of this loop; links handled before it stay associated.
                Boolean associated = associateSingle(trunk, link);
                if (!associated) {
                    failures++;
                }
            }

        } else {
            // there was no trunk => all links failed to associate
            failures++;
        }
        // e.g. 4 links with 1 failed association give FALSE, though the other 3 remain associated.
        rc = new Boolean(0 == failures);
        return rc;
    }

    public Boolean disassociate(MOID trunk, MOIDList links)
            throws MBeanException, IllegalArgumentException {
        Boolean rc = Boolean.FALSE;
        int failures = 0;
        // Unlike associate, there is no null branch for trunk, so a null trunk fails here with
        // NullPointerException.
        if (!"no.dravivio.im.tplgy.link.Trunk".equals(trunk.getClassname())) {
            throw new IllegalArgumentException(
                    "'trunk' MOID must be of class "
                            + "no.dravivio.im.tplgy.link.Trunk" + ", was "
                            + trunk.getClassname());
        }

        // iterate through all links to disassociate them from the trunk
        for (Iterator it = links.iterator(); it.hasNext();) {
            MOID link = (MOID) it.next();
            try {
                Boolean disassociated = disassociateSingle(trunk, link);
                if (!disassociated) {
                    failures++;
                }
            } catch (RelationNotFoundException e) {
                failures++;
            }
        }

        rc = new Boolean(0 == failures);
        return rc;
    }

    /**
     * An MBeanException is logged and null is returned instead of thrown, so callers must handle a
     * null list.
     */
    public AttributeList getAttributes(MOID moid, String[] attributes) {
        AttributeList rc = null;
        ManagementServer mgt = getManagementServer();
        try {
            rc = mgt.getAttributes(moid, attributes);
        } catch (MBeanException e) {
            logger.error("Exception occurred", e);
        }
        return rc;
    }

    /**
     * After setting, it reads back the same attribute names, so the result shows the server's
     * stored values rather than the input; a null moid skips both steps and returns null.
     */
    public AttributeList setAttributes(MOID moid, AttributeList atts)
            throws MBeanException {
        AttributeList rc = null;
        if (null != moid) {
            ManagementServer mgmt = getManagementServer();
            mgmt.setAttributes(moid, atts);
            String[] arr = atts.getNames();
            rc = mgmt.getAttributes(moid, arr);
        }
        return rc;
    }

    public Integer getPreferredBatchSize() {
        return new Integer(1);
    }

    /**
     * Items are created one at a time. The first exception ends the batch: it is appended as an
     * AttributesOperationException and later items are not tried. E.g. with 5 lists where the
     * third fails, the result holds 2 MoAttributeLists, then 1 exception.
     */
    public AxxIterator batchCreate(int type, AttributeList[] parameters,
            IStatusFeedback fb) throws MBeanException, IllegalArgumentException {
        List /* <AttributeList> */res = new ArrayList();
        for (int i = 0; i < parameters.length; i++) {
            try {
                AttributeList attList = parameters[i];
                MOID moid = create(type, attList, fb);
                // Select info comes from the batch type bits, not each list's Type attribute, and
                // is rebuilt per item to name the attributes read back for the new MOID.
                MBeanAttributeInfo[] attInfos = getSelectInfo(type);
                String[] attNames = new String[attInfos.length];
                for (int j = 0; j < attInfos.length; j++) {
                    attNames[j] = attInfos[j].getName();
                }
                AttributeList createdAttList = getManagementServer().getAttributes(moid, attNames);
                MoAttributeList moList = new MoAttributeList(moid,
                        createdAttList);
                res.add(moList);
            } catch (Exception e) {
                AttributesOperationException e2 = new AttributesOperationException(
                        getId(), e.getMessage());
                res.add(e2);
                break;
            }
        }

        return new BatchResultIterator(res.iterator(), getPreferredBatchSize());
    }

    /**
     * Same stop-at-first-failure rule as batchCreate; each success pairs the MOID with the values
     * read back by setAttributes.
     */
    public AxxIterator batchSet(MoAttributeList[] moAtts, IStatusFeedback fb)
            throws MBeanException, IllegalArgumentException {
        List /* <MoAttributeList> */res = new ArrayList();
        for (int i = 0; i < moAtts.length; i++) {
            try {
                MoAttributeList moList = moAtts[i];
                AttributeList resList = setAttributes(moList.getMOID(),
                        moList.getAttributeList());
                MoAttributeList moResList = new MoAttributeList(moList
                        .getMOID(), resList);
                res.add(moResList);
            } catch (Exception e) {
                AttributesOperationException e2 = new AttributesOperationException(
                        getId(), e.getMessage());
                res.add(e2);
                break;
            }
        }
        return new BatchResultIterator(res.iterator(), getPreferredBatchSize());
    }

    /**
     * Same stop-at-first-failure rule; cascade is passed to every delete but only affects trunks.
     */
    public AxxIterator batchDelete(MOIDList victims, Boolean cascade,
            IStatusFeedback fb) throws MBeanException, IllegalArgumentException {
        List /* <MoAttributeList> */res = new ArrayList();
        for (int i = 0; i < victims.size(); i++) {
            try {
                MOID moid = victims.getMOID(i);
                AttributeList resAttList = delete(moid, cascade, fb);
                MoAttributeList moAttList = new MoAttributeList(moid,
                        resAttList);
                res.add(moAttList);
            } catch (Exception e) {
                AttributesOperationException e2 = new AttributesOperationException(
                        getId(), e.getMessage());
                res.add(e2);
                break;
            }
        }
        return new BatchResultIterator(res.iterator(), getPreferredBatchSize());
    }

    /**
     * Overwrites the static services shared by all instances with this context's, so the last
     * context set is the one every LinkManager uses.
     */
    @Override
    public void setContext(MBeanContext context) {
        super.setContext(context);
        mgmtSvc = context.getManagementServer();
        relSvc = context.getRelationService();
    }
}
