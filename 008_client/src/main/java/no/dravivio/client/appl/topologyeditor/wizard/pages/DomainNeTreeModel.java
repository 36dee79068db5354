package no.dravivio.client.appl.topologyeditor.wizard.pages;

import java.util.Enumeration;
import java.util.Iterator;

import no.dravivio.bs.BSLookup;
import no.dravivio.client.gui.tree.AxxTreeModel;
import no.dravivio.client.util.GUIMOID;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.ICleanUp;
import no.dravivio.common.Logger;
import no.dravivio.coreim.domain.Domain;
import no.dravivio.coreim.domain.UnmanagedDomain;
import no.dravivio.im.util.IMUtil;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.relation.RelationNotFoundException;
import no.dravivio.mgt.relation.RelationResult;
import no.dravivio.mgt.relation.RelationService;

@SuppressWarnings("unchecked")
class DomainNeTreeModel extends AxxTreeModel implements ICleanUp {
    private Logger log = Logger.getLogger(DomainNeTreeModel.class);
    /**
     * Every element is placed below this node, which is the only child of the real root.
     */
    private DomainNeNode tmnRoot = new DomainNeNode(new MOID("no.dravivio.im.AXXTMN", "tmn", new RID("DBResource")),
            -1);
    private String[] equipmentTypes;
    private boolean remoteModulesAccepted;
    /**
     * Counts nodes inserted through addSorted; the two roots are not counted.
     */
    int size = 0;

    public DomainNeTreeModel() {
        // A null type list turns off equipment type filtering.
        this(null);
    }

    public DomainNeTreeModel(String[] equipmentTypes) {
        this(equipmentTypes, true);
    }

    /**
     * Construct the tree model with all domains and NE roots.
     */

    public DomainNeTreeModel(String[] equipmentTypes, boolean remoteModulesAccepted) {
        super(new DomainNeNode(null, -1));
        ((DomainNeNode) getRoot()).add(tmnRoot);
        this.equipmentTypes = equipmentTypes;
        this.remoteModulesAccepted = remoteModulesAccepted;
        // add all managed Domains first
        MOIDList list = MgtUtil.getInstance().getAllDomains();

        // Domains must be in the tree before NEs: an NE whose accepted domain has no node yet is
        // not added at all.
        for (int i = 0; i < list.size(); i++) {
            MOID moid = list.getMOID(i);
            GUIMOID guiMoid = GUIMOID.getInstance(moid);
            addElement(guiMoid);
        }

        // add subnetwork roots next
        // (DomainNeNode findElement is slow and proportional to size)
        // (addSorted is also slower in subsequent addings)
        // => add higher level objects first in order to get good performance)
        // ne roots are top level objects (also)
        list = BSLookup.getNeRoots();

        for (int i = 0; i < list.size(); i++) {
            MOID moid = list.getMOID(i);
            GUIMOID guiMoid = GUIMOID.getInstance(moid);
            addElement(guiMoid);
        }
    }

    /**
     * Return the default root node in tree.
     */

    public DomainNeNode getTmnRoot() {
        return tmnRoot;
    }

    /**
     * Searches from the real root, so unlike findElement the TMN root itself can match. Returns
     * the first preorder match, or null.
     */
    public DomainNeNode findNe(MOID moid) {
        DomainNeNode node = (DomainNeNode) getRoot();

        if (node.getChildCount() > 0) {
            Enumeration enumerator = node.preorderEnumeration();
            enumerator.nextElement(); // Skip root

            while (enumerator.hasMoreElements()) {
                node = (DomainNeNode) enumerator.nextElement();

                if (node.getMOID().equals(moid))
                    return node;
            }
        }

        return null;
    }

    /**
     * Return all non-domain elements under a node.
     */

    public MOIDList getNEList(DomainNeNode fromNode) {
        // Collects fromNode and everything below it, leaving out domains and the TMN root
        // (compared by reference). Returns an empty list if fromNode is not in the tree.
        MOIDList list = new MOIDList();
        DomainNeNode node = (DomainNeNode) getRoot();

        if (node.getChildCount() > 0) {
            Enumeration enumerator = node.preorderEnumeration();
            enumerator.nextElement(); // Skip root

            while (enumerator.hasMoreElements()) {
                node = (DomainNeNode) enumerator.nextElement();

                if (node == fromNode) {
                    Enumeration subEnumerator = node.preorderEnumeration();

                    while (subEnumerator.hasMoreElements()) {
                        node = (DomainNeNode) subEnumerator.nextElement();

                        if ((node.getMOID() != tmnRoot.getMOID()) && !isDomain(node.getMOID())) {
                            list.add(node.getMOID());
                        }
                    }

                    break;
                }
            }
        }

        return list;
    }

    /**
     * Get the element at a specified index.
     */

    public Object getElementAt(int index) {
        // Index is the preorder position below the TMN root, e.g. 0 is its first child. Linear in
        // tree size; null when out of range.
        DomainNeNode node = getTmnRoot();

        if (node.getChildCount() > 0) {
            Enumeration enumerator = node.preorderEnumeration();
            enumerator.nextElement(); // Skip root

            int cnt = 0;

            while (enumerator.hasMoreElements()) {
                node = (DomainNeNode) enumerator.nextElement();

                if (cnt == index)
                    return node;

                cnt++;
            }
        }

        return null;
    }

    /**
     * Get the number of elements in this list.
     * @return int
     */

    public int getSize() {
        // Equals the node count below the TMN root as long as nodes are only added through
        // addSorted and never removed.
        return size;
    }

    /**
     * Return specified Domain or NE node.
     */

    public DomainNeNode findElement(MOID ne) {
        // Linear preorder scan below the TMN root, which itself is never returned; ne must not be
        // null.
        DomainNeNode root = getTmnRoot();

        if (root.getChildCount() > 0) {
            Enumeration enumerator = root.preorderEnumeration();
            enumerator.nextElement(); // Skip root

            while (enumerator.hasMoreElements()) {
                DomainNeNode node = (DomainNeNode) enumerator.nextElement();

                if (ne.equals(node.getMOID())) {
                    return node;
                }
            }
        }

        return null;
    }

    /**
     * Inserts before the first sibling whose label compares greater, so equal labels keep
     * insertion order. Example: siblings "A", "C" and new "B" give index 1. Comparison is case
     * sensitive.
     */
    private void addSorted(DomainNeNode parent, DomainNeNode newNode, int parentIdx) {
        int i, ccnt = parent.getChildCount();
        GUIMOID newMoid = newNode.getMOID();

        for (i = 0; i < ccnt; i++) {
            DomainNeNode sibling = (DomainNeNode) parent.getChildAt(i);
            GUIMOID moid = sibling.getMOID();

            if (moid.getLabel().compareTo(newMoid.getLabel()) > 0)
                break;
        }

        parent.insert(newNode, i);
        fireTreeNodesInserted(parent, parent.getPath(), new int[] { i }, new Object[] { newNode });
        size++;
    }

    /**
     * Returns true if the specified Domain or NE passes the equipment type filter.
     */

    private boolean isAcceptedElement(MOID moid) {
        // With no type list everything passes, including remote modules whatever
        // remoteModulesAccepted says.
        if (equipmentTypes != null) {
            if (isRemoteModule(moid) && !remoteModulesAccepted) {
                return false;
            }

            if (!(moid instanceof GUIMOID)) {
                moid = GUIMOID.getInstance(moid);
            }

            // The element's equipment type must equal one of the listed types exactly.
            String eType = MgtUtil.getInstance().getMgtService().getEquipmentType(moid.getResourceId());

            for (int i = 0; i < equipmentTypes.length; i++) {
                String type = equipmentTypes[i];

                if (type.equals(eType)) {
                    return true;
                }
            }

            return false;
        }

        return true;
    }

    /**
     * Adds the specified element to the tree if it is accepted and not already present. Domains are
     * added under the TMN root, remote modules under the node with the same resource, and NEs under
     * their domain, or under the TMN root if they have no accepted domain.
     */

    private void addElement(MOID ne) {
        // getDomainFor(ne) is lookup heavy
        ne = GUIMOID.getInstance(ne);

        // The findElement check keeps each element in the tree once, at a cost linear in tree size
        // per add.
        if (isAcceptedElement(ne) && (findElement(ne) == null)) {
            if (isDomain(ne)) {
                DomainNeNode node = getTmnRoot();
                DomainNeNode newNode = new DomainNeNode(ne, 0);
                addSorted(node, newNode, 0);
            } else if (isRemoteModule(ne)) {
                DomainNeNode root = getTmnRoot();

                // A remote module goes under the first node in preorder with the same resource id;
                // with no such node, or an empty tree, it is not added.
                if (root.getChildCount() > 0) {
                    Enumeration enumerator = root.preorderEnumeration();
                    enumerator.nextElement(); // Skip root
                    int pos = 0;

                    while (enumerator.hasMoreElements()) {
                        DomainNeNode node = (DomainNeNode) enumerator.nextElement();

                        if (node.getMOID().getResourceId().equals(ne.getResourceId())) {
                            DomainNeNode newNode = new DomainNeNode(ne, 2);
                            addSorted(node, newNode, pos + 1);

                            return;
                        }

                        pos++;
                    }

                    return;
                }
            } else if (isNe(ne)) {
                // Relation lookup for every NE, which makes this branch the costly one.
                MOID domainMoid = getDomainFor(ne);
                DomainNeNode root = getTmnRoot();

                // NEs with no domain, or whose domain fails the filter, become top-level nodes.
                if ((domainMoid == null) || !isAcceptedElement(domainMoid)) {
                    DomainNeNode newNode = new DomainNeNode(ne, 0);
                    addSorted(root, newNode, 0);
                    // Sub-modules are added after the NE is inserted so their resource id search
                    // can find it.
                    addSubModules(newNode);
                } else {
                    // If the domain passes the filter but has no node yet, the NE is not added.
                    if (root.getChildCount() > 0) {
                        Enumeration enumerator = root.preorderEnumeration();
                        enumerator.nextElement(); // Skip root
                        int pos = 0;

                        while (enumerator.hasMoreElements()) {
                            DomainNeNode node = (DomainNeNode) enumerator.nextElement();

                            if (domainMoid.equals(node.getMOID())) {
                                DomainNeNode newNode = new DomainNeNode(ne, 1);
                                addSorted(node, newNode, pos + 1);
                                addSubModules(newNode);

                                return;
                            }

                            pos++;
                        }

                        return;
                    }
                }
            }
        }
    }

    private void addSubModules(DomainNeNode node) {
        // A null list means no modules; each one goes through addElement, so filtering and
        // duplicate checks apply.
        MOIDList list = IMUtil.getInstance().getRemoteModules(node.getMOID());

        if (list != null) {
            Iterator i = list.iterator();

            while (i.hasNext()) {
                MOID remoteModule = (MOID) i.next();
                addElement(remoteModule);
            }
        }
    }

    /**
     * Returns true if specified moid is a Domain moid else false.
     */

    public boolean isDomain(MOID ne) {
        // Suffix match only; class names ending in ".Domain" or ".UnmanagedDomain" match.
        return ne.getClassname().endsWith(".Domain") || ne.getClassname().endsWith(".UnmanagedDomain");
    }

    /**
     * Returns true if specified moid is a remote module moid else false.
     */

    public boolean isRemoteModule(MOID ne) {
        // Any one of these makes the moid a remote module: an object id starting "remModule:" or
        // an AXX10 or AXX11 class.
        return ne.getObjectId().getId().startsWith("remModule:") || ne.getClassname().endsWith(".AXX10")
                || ne.getClassname().endsWith(".AXX11");
    }

    /**
     * Returns true if specified moid is neither a Domain moid nor a remote module moid else false.
     */

    public boolean isNe(MOID ne) {
        return !isDomain(ne) && !isRemoteModule(ne);
    }

    /**
     * Return domain for specified NE.
     */

    public MOID getDomainFor(MOID moid) {
        MOID result = null;
        String moidClass = moid.getClassname();

        // Domain and UnmanagedDomain moids are their own domain.
        if (moidClass.equals(Domain.class.getName()) || moidClass.equals(UnmanagedDomain.class.getName())) {
            result = moid;
        } else {
            MOID neMoid = MgtUtil.getInstance().getNe(moid);

            if (neMoid != null) {
                try {
                    RelationService relService = MgtUtil.getInstance().getRelationService();
                    // Follows the NE's "parent" relations; the first parent with a domain class
                    // wins. Result stays null if none matches or the lookup fails, which is
                    // logged.
                    RelationResult[] rels = relService.getReferencedMBeans(null, "child", neMoid, "parent", null);

                    for (int i = 0; i < rels.length; i++) {
                        RelationResult relation = rels[i];
                        MOID parent = relation.getMOID();
                        String parentClass = parent.getClassname();

                        if (parentClass.equals(Domain.class.getName())
                                || parentClass.equals(UnmanagedDomain.class.getName())) {
                            result = parent;

                            break;
                        }
                    }
                } catch (RelationNotFoundException e) {
                    log.error("Failed looking up domain for " + moid, e);
                }
            }
        }

        return result;
    }

    /**
     * Return all NE elements and optionally the Domain elements in a list.
     */

    public MOIDList getCompleteList(boolean excludeDomains) {
        // Preorder below the TMN root, so each domain comes before the NEs under it.
        MOIDList list = new MOIDList();
        DomainNeNode root = getTmnRoot();

        if (root.getChildCount() > 0) {
            Enumeration enumerator = root.preorderEnumeration();
            enumerator.nextElement(); // Skip root

            while (enumerator.hasMoreElements()) {
                DomainNeNode node = (DomainNeNode) enumerator.nextElement();

                if (excludeDomains && isDomain(node.getMOID())) {
                    /* ignore this one */
                } else {
                    list.add(node.getMOID());
                }
            }
        }

        return list;
    }

    public void cleanUp() {
    }

}
