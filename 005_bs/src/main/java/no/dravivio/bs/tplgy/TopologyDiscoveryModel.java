/*
 * Builds and commits a discovered network-link topology as a workflow model. The scope attribute
 * lists the network elements (NEs) with a support flag and tracks which ones the user selects. The
 * discovery table asks the link manager for links found from the connected, selected NEs and tags
 * each row with a suggested operation by checking its ports against the links already stored. It
 * also proposes deleting stored links in scope that touch an unmanaged NE. The result attribute
 * groups rows by operation, and commit applies the adds, updates, deletes and reassignments to the
 * link manager while reporting progress.
 */
package no.dravivio.bs.tplgy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import no.dravivio.bs.BSLookup;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.common.EmptyIterator;
import no.dravivio.common.IStatusFeedback;
import no.dravivio.common.feature.Feature;
import no.dravivio.common.util.Duration;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxEnumConstraint;
import no.dravivio.im.IMLookup;
import no.dravivio.im.common.Constants;
import no.dravivio.im.common.feedback.IMultiStatusFeedback;
import no.dravivio.im.common.feedback.MultiStatusFeedbackDrain;
import no.dravivio.im.common.wfm.oldimpl.AbstractWFTable;
import no.dravivio.im.common.wfm.oldimpl.Committable;
import no.dravivio.im.common.wfm.oldimpl.ModelAttribute;
import no.dravivio.im.common.wfm.oldimpl.ServiceModel;
import no.dravivio.im.tplgy.link.LinkManagerMBean;
import no.dravivio.im.util.IMUtil;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.RID;

public class TopologyDiscoveryModel extends ServiceModel implements
        Constants {

    /**
     * Key of the per-NE Boolean in scope rows that says whether the NE can take part in the chosen
     * discovery type.
     */
    public static final String ATTR_SUPPORTED = "Supported";
    
    // Add operation
    public static AxxEnumConstraint addConstraint = new AxxEnumConstraint();

    // Delete operation
    public static AxxEnumConstraint deleteConstraint = new AxxEnumConstraint();

    // Ignore operation
    public static AxxEnumConstraint ignoreConstraint = new AxxEnumConstraint();

    // Update operation
    public static AxxEnumConstraint updateConstraint = new AxxEnumConstraint();

    // Reassign operation
    public static AxxEnumConstraint reassignConstraint = new AxxEnumConstraint();

    /**
     * Fills the shared constraints so that each one offers its own operation plus Ignore, except
     * the ignore constraint, which offers only Ignore; setOperation picks one of them for each
     * row.
     */
    public TopologyDiscoveryModel() throws MBeanException {
        super();
        addConstraint.addValue(1, "Add","Add a link to link repository");
        addConstraint.addValue(0, "Ignore","Ignore discovered link");
        
        deleteConstraint.addValue(0, "Ignore", "Ignores deletion link");
        deleteConstraint.addValue(4,"Delete", "Deletes a link from the link repository");
        
        ignoreConstraint.addValue(0, "Ignore","Ignore discovered link");
        
        updateConstraint.addValue(2, "Update","Update current link");
        updateConstraint.addValue(0, "Ignore","Ignore discovered link");
        
        reassignConstraint.addValue(3, "Reassign", "Reassign ports");
        reassignConstraint.addValue(0, "Ignore","Ignore discovered link");
    }

    /**
     * Reports the model as modified whatever its state.
     */
    public boolean isModified() {
        return true;
    }

    /**
     * Writes an "Operation" enum into the row, bound to the constraint for that code, so the user
     * can only choose between that operation and Ignore. Code 4 is the exception: the value is set
     * to 0 (Ignore) but bound to the delete constraint, so a delete row stays ignored until the
     * user picks Delete. An unknown code leaves the constraint null.
     */
    public static void setOperation(int operation, AttributeList dl) {
        AxxEnum op = new AxxEnum(operation);
        AxxEnumConstraint c = null;
        switch (operation) {
        case 1:
            c = addConstraint;
            break;

        case 0:
            c = ignoreConstraint;
            break;

        case 2:
            c = updateConstraint;
            break;

        case 3:
            c = reassignConstraint;
            break;

        case 4:
            op = new AxxEnum(0);
            c = deleteConstraint;
            break;
        }
        op.setDynamicConstraint(c);
        dl.add("Operation", op);
    }

    /**
     * Registers the attributes in workflow order: tech-support flag, discovery type, scope,
     * completion flag, discovery table, result. Each later attribute holds references to earlier
     * ones, so this order must be kept.
     */
    protected void initAttributes() throws MBeanException {
        final MOID tmn = new MOID("no.dravivio.im.AXXTMN",
                "tmn", new RID("DBResource"));
        // The tech-support flag is read from the "techsup" feature on the DBResource TMN object
        // and added read-only for display.
        Feature techSup = getManagementServer().getFeature(tmn, "techsup");
        Boolean techSupEnabled = new Boolean(techSup.isEnabled());
        add(new ModelAttribute("TechSuppEnabled", "WELCOME", techSupEnabled,
                true));
        AxxEnumConstraint discoveryTypeConstraint = new AxxEnumConstraint();
        discoveryTypeConstraint.addValue(1, "OSPF",
                "Discovery by OSPF");
        discoveryTypeConstraint.addValue(2, "Path Trace",
                "Discovery by Path Trace");
        // The default discovery type is 1 (OSPF); DiscoveryScope and Discovery both read this
        // value to decide how to act.
        AxxEnum discoveryType = new AxxEnum(1);
        discoveryType.setDynamicConstraint(discoveryTypeConstraint);
        final ModelAttribute discoveryTypeAtt = new ModelAttribute("DiscoveryType", "DISCOVERY_TYPE", discoveryType);
        add(discoveryTypeAtt);

        final DiscoveryScope scope = new DiscoveryScope("DiscoveryScope",
                "START_SCOPE");
        add(scope);

        final ModelAttribute discoveryComplete = 
            new Committable("DataCollectionComplete", "DATA_COLLECTION",
                Boolean.FALSE, true);
        add(discoveryComplete);
        
        // Discovery reads the scope's selection and the type, and sets the completion flag when it
        // finishes.
        final Discovery discovery = new Discovery("Discovery", "DATA_COLLECTION", scope, discoveryComplete, discoveryTypeAtt);
        add(discovery);
        
        add(new DiscoveryResult("DiscoveryResult", "EDIT_TOPOLOGY", discovery));
    }

    /**
     * Holds the list of candidate NEs as its raw value, plus the set of row ids the user has
     * ticked. getValue rebuilds the list and clears the selection, so the Selected toggles sent to
     * setValue must come after the latest getValue. getOspfNeList then turns the ticked rows into
     * NEs.
     */
    protected class DiscoveryScope extends ModelAttribute {
        private Set selectedSet = new HashSet();

        public DiscoveryScope(String name, String act) {
            super(name, act, null, true);
        }

        /**
         * Takes one row update with "Id" and "Selected"; FALSE removes the id from the selection
         * and any other value adds it, so repeated selects of the same id have no extra effect.
         */
        public void setValue(Object data) {
            AttributeList l = (AttributeList) data;
            MOID id = (MOID) l.getValue("Id");
            Boolean s = (Boolean) l.getValue("Selected");
            if (s.equals(Boolean.FALSE)) {
                selectedSet.remove(id);
            } else {
                selectedSet.add(id);
            }
        }

        /**
         * The scope counts as valid once at least one row is selected.
         */
        public boolean isValid() {
            return selectedSet.size() > 0;
        }

        public Object getValue(IStatusFeedback fb) {
            return getValue();
        }

        public Object getValue() {
            // The selection is cleared because the row ids are about to be regenerated, and old
            // ids would no longer match.
            selectedSet.clear();
            List resList = new ArrayList();
            ManagementServer server = getManagementServer();
            MOIDList nes = BSLookup.getNeRoots();
            boolean alwaysSupported = false;
            AxxEnum discoveryType = (AxxEnum) getModel().getValue("DiscoveryType");
            // Path Trace (type 2) marks every NE as supported; only OSPF discovery checks NE
            // features.
            if (discoveryType.value() == 2) {
                alwaysSupported = true;
            }
            int i = 0;
            // The counter advances even when a row fails, so row ids match each NE's position in
            // the root list; for example, the third NE always gets "link:2".
            for (Iterator it = nes.iterator(); it.hasNext(); i++) {
                MOID ne = (MOID) it.next();
                try {
                    AttributeList atts = new AttributeList(4);
                    atts.add("Id", new MOID("Link", "link:" + i, new RID(
                            "DBResource")));
                    atts.add("NE", ne);
                    atts.add("Selected", Boolean.FALSE);
                    if (!alwaysSupported) {
                        // Check if NE supports OSPF
                        if (server.isEnabled(ne, "axxmetro")) {
                            atts.add(ATTR_SUPPORTED, Boolean.TRUE);
                        } else if (server.isEnabled(ne, "ipun")) {
                            atts.add(ATTR_SUPPORTED, Boolean.TRUE);
                        } else {
                            atts.add(ATTR_SUPPORTED, Boolean.FALSE);
                        }
                    } else {
                        atts.add(ATTR_SUPPORTED, Boolean.TRUE);
                    }
                    resList.add(atts);
                } catch (Exception e) {
                    // A failure while reading one NE is logged and that NE is left out of the
                    // list; the other NEs are still listed.
                    log.error(
                            "Failed reading OSPF information from "
                                    + IMUtil.getInstance().getLabel(ne), e);
                }
            }
            // The row list is stored as the raw value so that getOspfNeList can match selected ids
            // against it later.
            super.setValue(resList);
            return new AxxIteratorWrapper(resList.iterator());
        }

        /**
         * Maps each selected row id back to its NE through the stored row list; the hash set drops
         * duplicate NEs. The result's order follows the hash set, not the order of the rows.
         */
        public MOIDList getOspfNeList() {
            List l = (List) super.getValue();
            Set neSet = new HashSet();
            for (Iterator it = l.iterator(); it.hasNext();) {
                AttributeList atts = (AttributeList) it.next();
                MOID id = (MOID) atts.getValue("Id");
                if (selectedSet.contains(id)) {
                    MOID ne = (MOID) atts.getValue("NE");
                    neSet.add(ne);
                }
            }
            MOIDList ml = new MOIDList();
            for (Iterator it = neSet.iterator(); it.hasNext();) {
                MOID ne = (MOID) it.next();
                ml.add(ne);
            }
            return ml;
        }
    }

    /**
     * Workflow table of discovered links: getValue fills it with rows that each carry a suggested
     * operation, and DiscoveryResult later reads them through getAddMap.
     */
    public class Discovery extends AbstractWFTable {
        /**
         * Key of the column holding the explanation shown for each row's suggested operation.
         */
        private final String CONFLICT_DESCR = "Conflict Description";

        /**
         * The scope, completion flag and type attributes are shared with the enclosing model and
         * are set once in the constructor.
         */
        private DiscoveryScope scope = null;
        private ModelAttribute discoveryComplete = null;
        private ModelAttribute discoveryTypeAtt = null;
        public Discovery(String name, String actGroup, DiscoveryScope scope, ModelAttribute discoveryComplete, ModelAttribute discoveryTypeAtt) {
            super(name, actGroup, new MultiStatusFeedbackDrain());
            this.scope = scope;
            this.discoveryComplete = discoveryComplete;
            this.discoveryTypeAtt = discoveryTypeAtt;
        }

        /**
         * Reads every stored link in preferred-size batches and builds two indexes: port to link
         * (both A and Z ports, so a port used by any link is found) and A-side NE to list of
         * links. Links are indexed only under their A-side NE.
         */
        private void indexCurrentLinks(Map curLinkByPortMap, Map curLinkByNeMap) {
            final LinkManagerMBean fab = (LinkManagerMBean) IMLookup
                    .getLinkManager();
            AxxIterator it = fab.query(1, null,
                    new AttributeList());
            int batchSize = it.getPreferredBatchSize();
            while (it.hasNext()) {
                Object o[] = it.next_n(batchSize);
                for (int i = 0; i < o.length; i++) {
                    AttributeList curLinkAtts = (AttributeList) o[i];
                    MOID aNe = (MOID) curLinkAtts.getValue("ANe");
                    curLinkByPortMap.put(curLinkAtts.getValue("APort"), curLinkAtts);
                    curLinkByPortMap.put(curLinkAtts.getValue("ZPort"), curLinkAtts);
                    List neLinkList = (List) curLinkByNeMap.get(aNe);
                    if (neLinkList == null) {
                        neLinkList = new ArrayList();
                        curLinkByNeMap.put(aNe, neLinkList);
                    }
                    neLinkList.add(curLinkAtts);
                }
            }
            it.close();
        }

        public Object getValue(IMultiStatusFeedback fb) {
            // Each run starts from an empty table, so rows from an earlier discovery never mix
            // with this one.
            clear();
            Map curLinkByPortMap = new HashMap();
            Map curLinkByNeMap = new HashMap();
            indexCurrentLinks(curLinkByPortMap, curLinkByNeMap);
            AttributeList where = new AttributeList();
            // The scope keeps the full selection for the in-scope test of stored links further
            // down, while discovery itself is rooted only at NEs that report being connected.
            MOIDList orginalScopeList = scope.getOspfNeList();
            MOIDList connectedScopeList = getConnectedNEsOnly(orginalScopeList);
            where.set("DiscoveryRoot", connectedScopeList);
            AxxEnum discoveryType = (AxxEnum) discoveryTypeAtt.getValue();
            // Type 1 turns on OSPF discovery only; any other value turns on path trace only.
            if (discoveryType.value() == 1) {
                where.set("DiscoverByOSPF", Boolean.TRUE);
                where.set("DiscoverByPathTrace", Boolean.FALSE);                
            } else {
                where.set("DiscoverByOSPF", Boolean.FALSE);
                where.set("DiscoverByPathTrace", Boolean.TRUE);
            }
            where.set("StatusFeedback", fb);
            final LinkManagerMBean fab = (LinkManagerMBean) IMLookup
                    .getLinkManager();
            // Query type 3 runs the discovery with the filter built above and returns the
            // discovered links in batches.
            AxxIterator it = fab.query(3, null, where);
            int batchSize = it.getPreferredBatchSize();
            while (it.hasNext()) {
                Object o[] = it.next_n(batchSize);
                for (int i = 0; i < o.length; i++) {
                    AttributeList linkAtts = (AttributeList) o[i];
                    // Each discovered row gets a default Direction enum, and its Operation,
                    // UserLabel and description are set before it is added to the table.
                    linkAtts.add("Direction", new AxxEnum(
                            "no.dravivio.im.tplgy.link.PTP:Direction"));
                    setPreferredOperation(curLinkByPortMap, linkAtts);
                    addRow(linkAtts);
                }
            }
            it.close();
            // Second pass over stored links, to propose deleting those whose scope NE is linked to
            // an unmanaged NE.
            for (Iterator iter = curLinkByNeMap.entrySet().iterator(); iter
                    .hasNext();) {
                Map.Entry entry = (Map.Entry) iter.next();
                MOID aNe = (MOID) entry.getKey();
                List links = (List) entry.getValue();
                for (Iterator iterator = links.iterator(); iterator.hasNext();) {
                    AttributeList linkAtts = (AttributeList) iterator.next();
                    MOID zNe = (MOID) linkAtts.getValue("ZNe");
                    // A stored link is considered only if its A or Z NE is in the original
                    // selection, whether or not that NE was connected.
                    if (!orginalScopeList.contains(aNe)
                            && !orginalScopeList.contains(zNe)) {
                        continue;
                    }
                    // If either end is unmanaged, the stored link is added as a delete row.
                    // setOperation(4) leaves it at Ignore with Delete on offer, so nothing is
                    // deleted unless the user chooses it.
                    if (!(BSLookup.isManaged(aNe) && BSLookup.isManaged(zNe))) {
                        TopologyDiscoveryModel.setOperation(4,
                                linkAtts);
                        linkAtts.set("UserLabel", "");
                        linkAtts.set(CONFLICT_DESCR, "Link to un-managed NE");
                        addRow(linkAtts);
                    }
                }
            }
            curLinkByPortMap.clear();
            curLinkByNeMap.clear();
            // Marks data collection complete and dirty, then announces the change under the flag's
            // name.
            discoveryComplete.setValue(Boolean.TRUE);
            discoveryComplete.setDirty(true);
            TopologyDiscoveryModel.this.fireModelChanged(discoveryComplete.getName());
            // Results are delivered through the table rows, not through the return value.
            return new EmptyIterator();
        }

        /**
         * Keeps only NEs whose "Connected" attribute equals TRUE, in their original order. A
         * failed read, or a null or non-Boolean value (which fails in the cast or equals call), is
         * logged and the NE is dropped.
         */
        private MOIDList getConnectedNEsOnly(MOIDList scopeList) {
            MOIDList result = new MOIDList(scopeList.size());
            for (Iterator it = scopeList.iterator(); it.hasNext();) {
                MOID ne = (MOID) it.next();
                try {
                    Boolean connected = (Boolean) getManagementServer()
                            .getAttribute(ne, "Connected");
                    if (connected.equals(Boolean.TRUE)) {
                        result.add(ne);
                    }
                } catch (Exception e) {
                    log
                            .warn("Could not evaluate connection state for NE "
                                    + ne.getResourceId().toString(), e);
                }
            }
            return result;
        }

        /**
         * Adds ANe and ZNe to the row and chooses an operation by looking up both ports in the
         * stored-link index. Both ports unused gives Add. Both ports used by the same link gives
         * Ignore or Update, depending on the attribute comparison. Any other mix gives Reassign.
         */
        private void setPreferredOperation(Map curLinkByPortMap,
                AttributeList linkAtts) {
            final MOID aPort = (MOID) linkAtts.getValue("APort");
            MOID aNe = BSLookup.getNeMoid(aPort);
            linkAtts.add("ANe", aNe);
            final MOID zPort = (MOID) linkAtts.getValue("ZPort");
            MOID zNe = BSLookup.getNeMoid(zPort);
            linkAtts.add("ZNe", zNe);
            AttributeList curAPortList = (AttributeList) curLinkByPortMap
                    .get(aPort);
            AttributeList curZPortList = (AttributeList) curLinkByPortMap
                    .get(zPort);
            // Neither port is in use: a new link, so propose Add with a generated label.
            if (curAPortList == null && curZPortList == null) {
                TopologyDiscoveryModel.setOperation(1, linkAtts);
                linkAtts.set("UserLabel", getDefaultUserLabel(linkAtts));
                linkAtts.set(CONFLICT_DESCR, "");
            } else if (curAPortList != null
                    && curZPortList != null
                    && curAPortList.getValue("Id").equals(
                            curZPortList.getValue("Id"))) {
                // Both ports belong to one stored link, so the row takes that link's Id; an update
                // then targets the existing link.
                linkAtts.set("Id", curAPortList.getValue("Id"));
                if (isAllAttributesEqual(curAPortList, linkAtts)) {
                    TopologyDiscoveryModel.setOperation(0,
                            linkAtts);
                    linkAtts.set(CONFLICT_DESCR, "Already exists");
                } else {
                    TopologyDiscoveryModel.setOperation(2,
                            linkAtts);
                    String dcr = (String) linkAtts.getValue(CONFLICT_DESCR);
                    // The description becomes "Attribute mismatch:" followed by the newline and
                    // detail that isAllAttributesEqual just wrote.
                    linkAtts.set(CONFLICT_DESCR, "Attribute mismatch:" + dcr);
                }
                // Known links keep their stored user label instead of a generated one.
                linkAtts.set("UserLabel", curAPortList.getValue("UserLabel"));
            } else if (curAPortList == null && curZPortList == null) {
                TopologyDiscoveryModel.setOperation(1, linkAtts);
                linkAtts.set(CONFLICT_DESCR, "Maybe a conflict.");
                linkAtts.set("UserLabel", getDefaultUserLabel(linkAtts));
            } else {
                // One port is free and the other used, or both are used by different links; for
                // example, A in L1 and Z in L2 gives LinksToDelete [L1, L2]. Commit deletes those
                // links before it creates this one.
                IMUtil imu = IMUtil.getInstance();
                TopologyDiscoveryModel.setOperation(3,
                        linkAtts);
                StringBuffer sb = new StringBuffer();
                sb.append("Port conflict:\n");
                MOID curAPort = null;
                MOID curZPort = null;
                if (curAPortList != null) {
                    curAPort = aPort;
                }
                if (curZPortList != null) {
                    curZPort = zPort;
                }
                MOIDList deleteLinkList = new MOIDList();
                MOID linkA = null;
                MOID linkZ = null;
                if (curAPortList != null) {
                    linkA = (MOID) curAPortList.getValue("Id");
                    deleteLinkList.add(linkA);
                }
                if (curZPortList != null) {
                    linkZ = (MOID) curZPortList.getValue("Id");
                    deleteLinkList.add(linkZ);
                }
                linkAtts.add("LinksToDelete", deleteLinkList);
                if (linkA != null) {
                    sb.append("Port " + imu.getLabel(curAPort)
                            + " is used by link " + imu.getLabel(linkA));
                }
                if (linkZ != null) {
                    sb.append("Port " + imu.getLabel(curZPort)
                            + " is used by link " + imu.getLabel(linkZ));
                }
                linkAtts.set(CONFLICT_DESCR, sb.toString());
                linkAtts.set("UserLabel", getDefaultUserLabel(linkAtts));
            }
        }

        /**
         * Compares PhysicalMedia first and then LayerRate; at the first mismatch it appends a line
         * such as "LayerRate:<discovered>!=<stored>" to the discovered row's description and
         * returns false, so at most one mismatch is recorded.
         */
        private boolean isAllAttributesEqual(AttributeList curAtts,
                AttributeList discAtts) {
            String dcr = (String) discAtts.getValue(CONFLICT_DESCR);
            if (dcr == null) {
                dcr = "";
            }
            if (!curAtts.getValue("PhysicalMedia").equals(
                    discAtts.getValue("PhysicalMedia"))) {
                AxxEnum disc = (AxxEnum) discAtts.getValue("PhysicalMedia");
                AxxEnum cur = (AxxEnum) curAtts.getValue("PhysicalMedia");
                discAtts.set(CONFLICT_DESCR, dcr + '\n' + "PhysicalMedia"
                        + ':' + disc.getLabel() + "!=" + cur.getLabel());
                return false;
            }
            if (!curAtts.getValue("LayerRate").equals(
                    discAtts.getValue("LayerRate"))) {
                AxxEnum disc = (AxxEnum) discAtts.getValue("LayerRate");
                AxxEnum cur = (AxxEnum) curAtts.getValue("LayerRate");
                discAtts.set(CONFLICT_DESCR, dcr + '\n' + "LayerRate"
                        + ':' + disc.getLabel() + "!=" + cur.getLabel());
                return false;
            }
            return true;
        }

        /**
         * Row ids are TopologyLink objects on DBResource, numbered by the sequence number supplied
         * by the caller.
         */
        public MOID createRowId(AttributeList row, int seqNum) {
            MOID moid = new MOID("no.dravivio.im.tplgy.link.TopologyLink",
                    "TopologyLink:" + seqNum, new RID("DBResource"));
            return moid;
        }

        /**
         * Returns a fresh empty list on each call.
         */
        public List getAllColumnNames() {
            return new ArrayList();
        }
    }

    /**
     * Committable view of the discovery table: it forwards edits to the table and exposes the rows
     * grouped by their chosen Operation code for commit.
     */
    protected class DiscoveryResult extends Committable {

        private Discovery discovery = null;

        public DiscoveryResult(String name, String act, Discovery discovery) {
            super(name, act, null, true);
            this.discovery = discovery;
        }

        /**
         * Row edits, such as the user changing a row's Operation, are handed straight to the
         * discovery table.
         */
        public void setValue(Object data) {
            discovery.setValue(data);
        }

        public Object getValue() {
            final Map m = discovery.getAddMap();
            final Iterator it = m.values().iterator();
            return new AxxIteratorWrapper(it);
        }

        /**
         * Returns the rows whose current Operation value equals op; a delete row only matches 4
         * once the user has changed it from Ignore.
         */
        private List getLinks(int op) {
            List res = new ArrayList();
            Map m = discovery.getAddMap();
            Collection links = m.values();
            for (Iterator iter = links.iterator(); iter.hasNext();) {
                AttributeList linkAtts = (AttributeList) iter.next();
                AxxEnum opEnum = (AxxEnum) linkAtts.getValue("Operation");
                if (opEnum.value() == op) {
                    res.add(linkAtts);
                }
            }
            return res;
        }

        /**
         * Valid only when the table has rows and at least one row is set to something other than
         * Ignore (0).
         */
        public boolean isValid() {
            Map m = discovery.getAddMap();
            Collection links = m.values();
            if (links.size() == 0) {
                return false;
            }
            for (Iterator iter = links.iterator(); iter.hasNext();) {
                AttributeList linkAtts = (AttributeList) iter.next();
                AxxEnum opEnum = (AxxEnum) linkAtts.getValue("Operation");
                if (opEnum.value() != 0) {
                    return true;
                }
            }
            return false;
        }

        public List getCreateableLinks() {
            return getLinks(1);
        }

        public List getUpdateableLinks() {
            return getLinks(2);
        }

        public List getReassignableLinks() {
            return getLinks(3);
        }

        public List getDeleteableLinks() {
            return getLinks(4);
        }
    }

    /**
     * Builds a new list containing only Id plus PhysicalMedia, LayerRate and Origin where present;
     * these are the attributes an update sends to the link manager.
     */
    private AttributeList removeAllAttributesThatAreNotModifyable(
            AttributeList l) {
        AttributeList nl = new AttributeList();
        nl.add(l.getAttribute("Id"));
        Attribute media = l.getAttribute("PhysicalMedia");
        if (media != null) {
            nl.add(media);
        }
        Attribute layerRate = l.getAttribute("LayerRate");
        if (layerRate != null) {
            nl.add(layerRate);
        }
        Attribute origin = l.getAttribute("Origin");
        if (origin != null) {
            nl.add(origin);
        }
        return nl;
    }

    /**
     * Applies the chosen rows in a fixed order: creates, updates, deletes, then reassignments.
     * Reassignments first delete every conflicting link and then create the new ones, so their
     * ports are free before creation. Any exception stops the run, resets progress to 0, stores
     * the exception and returns false; this method makes no attempt to undo steps already done.
     */
    public boolean commit(IStatusFeedback fb) {
        setCommitException(null);
        boolean res = true;

        try {
            IMUtil imu = IMUtil.getInstance();
            LinkManagerMBean fab = (LinkManagerMBean) IMLookup
                    .getLinkManager();
            DiscoveryResult discResAtt = (DiscoveryResult) getAttribute("DiscoveryResult");
            long start = System.currentTimeMillis();
            List cl = discResAtt.getCreateableLinks();
            List ul = discResAtt.getUpdateableLinks();
            List rl = discResAtt.getReassignableLinks();
            List dl = discResAtt.getDeleteableLinks();
            double cur = 0;
            double incr = 0;
            // Each operation row adds an equal share of 100; for example, 3 creates and 1 update
            // give totOp 4 and incr 25. Reassign deletions add no progress, and with no rows incr
            // stays 0.
            int totOp = cl.size() + ul.size() + rl.size() + dl.size();
            if (totOp > 0) {
                incr = 100.0 / totOp;
            }
            for (Iterator it = cl.iterator(); it.hasNext();) {
                AttributeList linkAtts = (AttributeList) it.next();
                // Id is removed before create so that the row id is not passed to the link manager
                // together with the link's attributes.
                linkAtts.removeAttribute("Id");
                fb.setStatusText("Adding link, " + toLinkString(linkAtts));
                fab.create(1, linkAtts, fb);
                fb.setStatusProgress((int) (cur += incr));
            }
            for (Iterator it = ul.iterator(); it.hasNext();) {
                AttributeList linkAtts = (AttributeList) it.next();
                MOID id = (MOID) linkAtts.getValue("Id");
                fb.setStatusText("Updating link " + imu.getLabel(id) + ", "
                        + toLinkString(linkAtts));
                // An update sends only the reduced attribute set to the existing link's Id.
                AttributeList updateableAtts = removeAllAttributesThatAreNotModifyable(linkAtts);
                fab.setAttributes(id, updateableAtts);
                fb.setStatusProgress((int) (cur += incr));
            }
            for (Iterator it = dl.iterator(); it.hasNext();) {
                AttributeList linkAtts = (AttributeList) it.next();
                MOID link = (MOID) linkAtts.getValue("Id");
                fab.delete(link, Boolean.FALSE, fb);
                fb.setStatusProgress((int) (cur += incr));
            }
            if (rl.size() > 0) {
                // A set is used so a link named by several reassign rows, such as two discovered
                // links each taking one port of the same stored link, is deleted only once.
                Set linksToDelete = new HashSet();
                for (Iterator it = rl.iterator(); it.hasNext();) {
                    AttributeList linkAtts = (AttributeList) it.next();
                    MOIDList deleteList = (MOIDList) linkAtts
                            .getValue("LinksToDelete");
                    if (deleteList != null && deleteList.size() > 0) {
                        for (Iterator deleteIt = deleteList.iterator(); deleteIt
                                .hasNext();) {
                            MOID link = (MOID) deleteIt.next();
                            linksToDelete.add(link);
                        }
                    }
                }
                // Delete first
                for (Iterator iter = linksToDelete.iterator(); iter.hasNext();) {
                    MOID link = (MOID) iter.next();
                    fb.setStatusText("Deleting link " + imu.getLabel(link));
                    fab.delete(link, Boolean.FALSE, fb);
                }
                for (Iterator it = rl.iterator(); it.hasNext();) {
                    AttributeList linkAtts = (AttributeList) it.next();
                    linkAtts.removeAttribute("Id");
                    fb.setStatusText("Adding link " + toLinkString(linkAtts));
                    fab.create(1, linkAtts, fb);
                    fb.setStatusProgress((int) (cur += incr));
                }
            }
            long end = System.currentTimeMillis();
            // Progress is forced to 100 at the end, since summing rounded shares may fall short.
            fb.setStatusProgress(100);
            fb.setStatusText("\n" + "Commit was executed successfully in "
                    + new Duration(end - start).toString());
        } catch (Exception e) {
            fb.setStatusProgress(0);
            setCommitException(e);
            res = false;
        }
        return res;
    }

    private String getDefaultUserLabel(AttributeList linkAtts) {
        return toLinkString(linkAtts);
    }

    /**
     * Builds a label such as "<rate>:<A NE>/<A port><->,<Z port>/<Z NE>" from LayerRate and the
     * port and NE labels; it is used both as the default user label and in commit status text.
     */
    private String toLinkString(AttributeList list) {
        StringBuffer sb = new StringBuffer();
        IMUtil imu = IMUtil.getInstance();

        sb.append(((AxxEnum) list.getValue("LayerRate")).getLabel());
        sb.append(":");
        sb.append(imu.getLabel(IMLookup.getNeMoid((MOID) list.getValue("APort"))));
        sb.append("/");
        sb.append(imu.getLabel((MOID) list.getValue("APort")));
        sb.append("<->");
        sb.append(imu.getLabel((MOID) list.getValue("ZPort")));
        sb.append("/");
        sb.append(imu.getLabel(IMLookup.getNeMoid((MOID) list.getValue("ZPort"))));
        return sb.toString();
    }
}
