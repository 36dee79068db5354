/*
 * Turns ordered routes of MOIDs into chains of SNCNode objects, one node per network element
 * crossed, and writes them out as XML. getNodes reads a route as a state machine: each node starts
 * at an A-port, gathers WAN or point-to-point cross-connects, takes a Z-port, and is closed by a
 * link, which also opens the next node. getNodesXml and toXml do this for the up, down and
 * protection routes; updateStructure adds new cross-connects to chains already built and checks
 * their links; massage adds link attributes and distinct NE nodes to the route map. The field
 * currentNode holds the node being built between getNodes and its add* helpers.
 */
package no.dravivio.im.tplgy.util;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.Logger;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.IMLookup;
import no.dravivio.im.common.Constants;
import no.dravivio.im.common.fabric.IEntityDomainManager;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.InstanceNotFoundException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.RID;

import org.apache.commons.collections.FastArrayList;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class SNCStructure {
    private static SNCStructure instance;

    /**
     * Creates the shared instance on the first call and returns that same object after that.
     */
    public static final SNCStructure getInstance() {
        if(null == instance) {
            instance = new SNCStructure();
        }

        return instance;
    }

    /**
     * Node under construction; getNodes and addZLink replace it, and the add* helpers fill it.
     */
    private SNCNode currentNode = null;

    /**
     * Worked example: for [port P1, PPXC, PPXC, port P2, link L, port P3, port P4], P1 opens a
     * node as A-port and sets the state to PPXCs. The two XCs raise xcCount to 2, P2 becomes the
     * Z-port, and L closes the node and opens the next one (linkCount 1). P3 is the next A-port
     * and P4 its Z-port. The result has two nodes, both carrying totals 1/2/0.
     */
    public List getNodes(List moids) {
        LinkedList rc = new LinkedList();
        int linkCount = 0;
        int xcCount = 0;
        int wanCount = 0;
        RID currentRid = null;
        Iterator moidIt = moids.iterator();
        String nextOp = null;
        while(moidIt.hasNext()) {
            MOID m = (MOID)moidIt.next();
            // This link test runs before the dispatch below, so a link forces the ZLink state
            // whatever state was expected.
            if(m.getClassname().equals("no.dravivio.im.tplgy.link.TopologyLink")
                || m.getClassname().equals("test.dravivio.im.tplgy.link.MockLink")) {
                
                // A link while still expecting XCs: the port recorded as A-port is the Z-port.
                if("PPXCs".equals(nextOp)) {
                    currentNode.set("ZPort", currentNode.getAPort());
                    currentNode.removeAttribute("APort");
                }
                nextOp = "ZLink";
            }

            // currentRid is never reset to null, so this branch runs only for the first MOID of
            // the list; it marks that first node as the A endpoint.
            if(null == currentRid) {
                currentRid = m.getResourceId();
                currentNode = new SNCNode();
                nextOp = "APort";
                currentNode.set("IsAEndpoint", Boolean.TRUE);
            }

            // Each branch ends with continue, so every MOID is handled by exactly one state.
            if("APort".equals(nextOp)) {
                currentRid = m.getResourceId();
                nextOp = addAPort(m);
                continue;
            }

            // wanCount rises only when the MOID was an XC; a non-XC MOID becomes the Z-port and
            // moves the state to ZLink.
            if("WanSdhXCs".equals(nextOp)) {
                nextOp = addWanSdhXC(m);
                if("WanSdhXCs".equals(nextOp)) {
                    wanCount++;
                }
                continue;
            }

            if("ZPort".equals(nextOp)) {
                nextOp = addZPort(m);
                continue;
            }

            if("ZLink".equals(nextOp)) {
                nextOp = addZLink(m, rc);
                linkCount++;
                continue;
            }

            // In the point-to-point state, a WAN MOID still switches to WAN handling: a WAN port
            // becomes the Z-port, and any other WAN MOID goes to the WAN XC list.
            if("PPXCs".equals(nextOp)) {
                if(isWan(m)) {
                    if(isWanPort(m)) {
                        nextOp = addZPort(m);
                    } else {
                        nextOp = addWanSdhXC(m);
                        if("WanSdhXCs".equals(nextOp)) {
                            wanCount++;
                        }
                    }
                } else {
                    nextOp = addPPXc(m);
                    if("PPXCs".equals(nextOp)) {
                        xcCount++;
                    }
                }
                continue;
            }
        }

        // The last open node is the Z endpoint. Its Ne can be null when the link before it
        // returned no row, so it is looked up from its A-port, or from its Z-port when there is no
        // A-port.
        if(null != currentNode) {
            currentNode.set("IsZEndpoint", Boolean.TRUE);
            if(null == currentNode.getNe()) {
                MOID tmp = currentNode.getAPort();
                if(null == tmp) {
                    tmp = currentNode.getZPort();
                }
                tmp = IMLookup.getNeMoid(tmp);
                currentNode.set("Ne", tmp);
            }
            rc.add(currentNode);
            // Totals go only on the first and last nodes; when the list has a single node, both
            // writes land on that node.
            SNCNode tmp = (SNCNode)rc.get(0);
            tmp.set("TotalLinkCount", new Integer(linkCount));
            tmp.set("TotalPointToPointXCs", new Integer(xcCount));
            tmp.set("TotalWanMapping", new Integer(wanCount));

            tmp = (SNCNode)rc.get(rc.size() - 1);
            tmp.set("TotalLinkCount", new Integer(linkCount));
            tmp.set("TotalPointToPointXCs", new Integer(xcCount));
            tmp.set("TotalWanMapping", new Integer(wanCount));
        }
        return rc;
    }

    /**
     * A case-insensitive substring test on the class name, so "WanPort" and "wanport" both match.
     */
    private boolean isWanPort(MOID m) {
        return -1 < m.getClassname().toUpperCase().indexOf("WANPORT");
    }

    /**
     * Records the port and its NE, then chooses the next state from the class name: WanSdhXCs if
     * it contains WAN, otherwise PPXCs.
     */
    private String addAPort(MOID m) {
        String rc = null;
        currentNode.set("APort", m);
        currentNode.set("Ne", IMLookup.getNeMoid(m));
        if(isWan(m)) {
            rc = "WanSdhXCs";
        } else {
            rc = "PPXCs";
        }
        return rc;
    }

    /**
     * Orients the link from the current node's NE: when the link's ANe is not that NE, ANe and ZNe
     * are swapped so that lZNe is always the far end. The current node is closed into rc, and a
     * new node starts with this link as ALink and the far NE as its Ne.
     */
    private String addZLink(MOID m, List rc) {
        AttributeList nes = getLinkNes(m);
        MOID lANe = (null == nes) ? null : (MOID)nes.getValue("ANe");
        MOID lZNe = null;
       
        if(null == nes) {
            // The link has no row, so neither NE is known.
        } else if(lANe.equals(currentNode.getNe())) {
            lZNe = (MOID)nes.getValue("ZNe");
        } else {
            lANe = (MOID)nes.getValue("ZNe");
            lZNe = (MOID)nes.getValue("ANe");
        }

        currentNode.set("ZLink", m);
        currentNode.set("ZOppositeNe", lZNe);
        rc.add(currentNode);

        currentNode = new SNCNode();
        currentNode.set("ALink", m);
        currentNode.set("AOppositeNe", lANe);
        currentNode.set("Ne", lZNe);

        return "APort";
    }

    /**
     * Asks the link manager (entity type 64) for the ANe and ZNe of this one link; returns the
     * first row found, or null if the query gives none.
     */
    private AttributeList getLinkNes(MOID linkMoid) {
        AttributeList rc = null;
        IEntityDomainManager linkManager = (IEntityDomainManager)IMLookup.getLinkManager();
        AttributeList criteria = new AttributeList();
        criteria.set("XcType", new Integer(64));
        criteria.set("Id", linkMoid);
        AxxIterator it = linkManager.query(64,
                new String[] {"ANe", "ZNe"},
                criteria);
        Object[] row = null;
        // The loop stops after the first row, because rc is then non-null.
        while(it.hasNext() && null == rc) {
            row = it.next_n(1);
            rc = (AttributeList)row[0];
        }
        return rc;
    }

    /**
     * An XC is added to the node's WAN list, and the list is stored again under the same key. Any
     * other MOID ends the XC run and becomes the Z-port.
     */
    private String addWanSdhXC(MOID m) {
        String rc = "WanSdhXCs";
        if(isXc(m)) {
            MOIDList ml = currentNode.getWanSdhXCs();
            ml.add(m);
            currentNode.removeAttribute("WanSdhXCs");
            currentNode.set("WanSdhXCs", ml);
        } else {
            rc = addZPort(m);
        }
        return rc;
    }

    /**
     * Same pattern as addWanSdhXC, but for the point-to-point XC list.
     */
    private String addPPXc(MOID m) {
        String rc = "PPXCs";
        if(isXc(m)) {
            MOIDList ml = currentNode.getPPXCs();
            ml.add(m);
            currentNode.removeAttribute("PPXCs");
            currentNode.set("PPXCs", ml);
        } else {
            rc = addZPort(m);
        }
        return rc;
    }

    /**
     * A Z-port always leads to the ZLink state; the next MOID is expected to be the outgoing link.
     */
    private String addZPort(MOID m) {
        currentNode.set("ZPort", m);
        return "ZLink";
    }

    private boolean isXc(MOID m) {
        return -1 < m.getClassname().toUpperCase().indexOf("XC");
    }

    private boolean isWan(MOID m) {
        return -1 < m.getClassname().toUpperCase().indexOf("WAN");
    }

    /**
     * ROUTE_UP is always processed. ROUTE_DOWN and ROUTE_PROT are optional; when they are absent,
     * no section is written for them.
     */
    public String getNodesXml(Map moids) {
        List upMoids = (List)moids.get("ROUTE_UP");
        List downMoids = (List)moids.get("ROUTE_DOWN");
        List protMoids = (List)moids.get("ROUTE_PROT");

        List upNodes = getNodes(upMoids);
        List downNodes = null;
        List protNodes = null;

        if(null != downMoids) {
            downNodes = getNodes(downMoids);
        }

        if(null != protMoids) {
            protNodes = getNodes(protMoids);
        }

        return toXml(upNodes, downNodes, protNodes);
    }

    public static final String LINKS_UP = "upLinks";
    public static final String LINKS_DOWN = "downLinks";
    public static final String LINKS_PROT = "protLinks";
    public static final String NE_OBJECTS = "ne-objects";

    public Map parse(String xml) throws SAXException {
        Map rc = new HashMap();

        XMLReader xmlReader = XMLReaderFactory.createXMLReader();
        // Switching off external general and parameter entities keeps the parser from loading
        // outside resources named in the XML.
        xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        ContentHandler parserHandler = null;
        xmlReader.setContentHandler(parserHandler);
        StringReader sr = new StringReader(xml);
        try {
            xmlReader.parse(new InputSource(sr));
        } catch(IOException ioe) {
            System.err.println("Un-happening exception...");
            ioe.printStackTrace();
        }

        return rc;
    }

    /**
     * Example: toXml([n1], null, [n2]) gives "<?xml version="1.0"?><SNCStructure><up>" +
     * n1.toXml() + "</up><prot>" + n2.toXml() + "</prot></SNCStructure>". The up section is always
     * written.
     */
    public String toXml(List upNodes, List downNodes, List protNodes) {
        StringBuffer sb = new StringBuffer();
        sb.append("<?xml version=\"1.0\"?><SNCStructure>");
        sb.append("<up>");
        Iterator it = upNodes.iterator();
        while(it.hasNext()) {
            SNCNode node = (SNCNode)it.next();
            sb.append(node.toXml());
        }
        sb.append("</up>");
        if(null != downNodes) {
            sb.append("<down>");
            it = downNodes.iterator();
            while(it.hasNext()) {
                SNCNode node = (SNCNode)it.next();
                sb.append(node.toXml());
            }
            sb.append("</down>");
        }

        if(null != protNodes) {
            sb.append("<prot>");
            it = protNodes.iterator();
            while(it.hasNext()) {
                SNCNode node = (SNCNode)it.next();
                sb.append(node.toXml());
            }
            sb.append("</prot>");
        }
        sb.append("</SNCStructure>");
        return sb.toString();
    }

    /**
     * Prints the pair only when the class name does not end in "WANPort".
     */
    public void insert(SNCNode node, MOID moid) {
        if(!moid.getClassname().endsWith("WANPort")) {
            System.out.println("Insert: " + moid + "\ninto: " + node);
        }
    }

    /**
     * Walks the nodes and the new MOIDs in step. For each node it takes every following MOID with
     * the same resource id as the node's A-port, adding WAN or point-to-point mappings. The MOID
     * after that run must be the node's Z-link, or that link reversed; otherwise a
     * RuntimeException is thrown. The next outer step then reads the MOID after the link, which
     * should be the next node's port.
     */
    public static void updateStructure(List struct, List newMoids) {
        if(null == newMoids) {
            return;
        }
        if(null == struct) {
            return;
        }

        Iterator structIt = struct.iterator();
        ListIterator moidIt = newMoids.listIterator();
        // Requires struct to be non-empty. The counts continue from the totals stored on its first
        // node.
        int inWanCount = ((SNCNode)struct.get(0)).getTotalWanSdhCount();
        int outWanCount = inWanCount;
        int inPPCount = ((SNCNode)struct.get(0)).getTotalXcCount();
        int outPPCount = inPPCount;

        while(structIt.hasNext()) {
            SNCNode node = (SNCNode)structIt.next();
            MOID m = (MOID)moidIt.next();
            RID current = node.getAPort().getResourceId();
 
            while(current.equals(m.getResourceId())) {

                if(isWanSdhMapping(m)) {
                    MOIDList ml = node.getWanSdhXCs();
                    ml.add(m);
                    outWanCount++;
                } else if(isPPSdhMapping(m)) {
                    MOIDList ml = node.getPPXCs();
                    ml.add(m);
                    outPPCount++;
                }

                // Breaking here leaves m on the last MOID, so the test below sees the same
                // resource id and skips the link check.
                if(!moidIt.hasNext()) {
                    break;
                }
                m = (MOID)moidIt.next();
            }
        
            if(current.equals(m.getResourceId())) {
                // We have run into the end of the new moid list.
            } else {
                // The link is accepted when it is the recorded one, or when isReversedLink
                // confirms the same link in the other direction.
                if(node.getZLink().equals(m) || isReversedLink(node.getZLink(), m)) {
                } else {
                    throw new RuntimeException("Difference in links\n"
                            + "Recorded as outgoing: " + node.getZLink()
                            + "\nNew outgoing: " + m);
                }
            }
        }

        // The new totals are written to the first and last nodes, the same places getNodes puts
        // them.
        SNCNode tmp = (SNCNode)struct.get(0);
        tmp.removeAttribute("TotalWanMapping");
        tmp.set("TotalWanMapping", new Integer(outWanCount));
        tmp.removeAttribute("TotalPointToPointXCs");
        tmp.set("TotalPointToPointXCs", new Integer(outPPCount));

        tmp = (SNCNode)struct.get(struct.size() - 1);
        tmp.removeAttribute("TotalWanMapping");
        tmp.set("TotalWanMapping", new Integer(outWanCount));
        tmp.removeAttribute("TotalPointToPointXCs");
        tmp.set("TotalPointToPointXCs", new Integer(outPPCount));
    }

    /**
     * True only when the A and Z ports are swapped between the two links, their Direction values
     * are equal, and that direction is unidirectional.
     */
    private static boolean isReversedLink(MOID link, MOID m) {
        boolean rc = false;
        String[] atts = new String[] {"APort", "ZPort", "Direction"};
        IEntityDomainManager linkManager = (IEntityDomainManager)IMLookup.getLinkManager();
        AttributeList linkAtts = linkManager.getAttributes(link, atts);
        AttributeList mAtts = linkManager.getAttributes(m, atts);
        rc = linkAtts.getValue(atts[0]).equals(mAtts.getValue(atts[1]))
            && linkAtts.getValue(atts[1]).equals(mAtts.getValue(atts[0]))
            && linkAtts.getValue(atts[2]).equals(mAtts.getValue(atts[2]))
            && ((AxxEnum)linkAtts.getValue(atts[2])).value() == Constants.PTP_DIR_UNIDIRECTIONAL.intValue();

        return rc;
    }

    /**
     * "3 <" counts a PPXC match only if it starts at index 4 or later, so a match at the very
     * start of the class name does not count. A MOID also counts when its object id contains
     * "XcEntry".
     */
    private static boolean isPPSdhMapping(MOID m) {
        boolean rc = false;
        rc = 3 < m.getClassname().toUpperCase().indexOf("PPXC")
            || -1 < m.getObjectId().getId().indexOf("XcEntry");
        return rc;
    }

    /**
     * Same rule as isPPSdhMapping, using WANXC in the class name and "WanEntry" in the object id.
     */
    private static boolean isWanSdhMapping(MOID m) {
        boolean rc = false;
        rc = 3 < m.getClassname().toUpperCase().indexOf("WANXC")
            || -1 < m.getObjectId().getId().indexOf("WanEntry");
        return rc;
    }

    public static void updateStructure(Map sncStructure, Map newList) {
        String[] keys = new String[] {
            "ROUTE_UP",
            "ROUTE_DOWN",
            "ROUTE_PROT"
            };

        // A key missing from either map gives null, and the list overload then returns without
        // doing anything.
        for(int i = 0; i < keys.length; i++) {
            List sl = (List)sncStructure.get(keys[i]);
            List nl = (List)newList.get(keys[i]);

            updateStructure(sl, nl);
        }
    }

    public Object toXml(Map map) {
        return toXml((List)map.get("ROUTE_UP"),
                (List)map.get("ROUTE_DOWN"),
                (List)map.get("ROUTE_PROT"));
    }

    /**
     * By creating additional data objects,
     * massage the data into a format that is better suited
     * for preparing the XML.
     */
    public void massage(Map map) {
        // The three routes are handled in the fixed order up, down, prot; the in and out arrays
        // keep the same index for each route.
        List up = (List)map.get("ROUTE_UP");
        List down = (List)map.get("ROUTE_DOWN");
        List prot = (List)map.get("ROUTE_PROT");

        List[] in = new List[] {up, down, prot};
        List nes = new ArrayList();
        List upLinks = new ArrayList();
        List downLinks = (down == null ? null : new ArrayList());
        List protLinks = (prot == null ? null : new ArrayList());
        List[] out = new List[] {
            upLinks,
            downLinks,
            protLinks
            };
        // checks records NEs already seen, so nes keeps only the first node for each NE across all
        // routes, in route order.
        List checks = new FastArrayList();

        IEntityDomainManager linkManager = (IEntityDomainManager)IMLookup.getLinkManager();
        for(int i = 0; i < out.length; i++) {
            List _in = in[i];
            List _out = out[i];

            // downLinks and protLinks are null exactly when their routes are missing, so those
            // routes are skipped; a missing up route is skipped too, leaving upLinks empty.
            if((null != _in) && (null != _out)) {
                Iterator iter = _in.iterator();
                while(iter.hasNext()) {
                    SNCNode n = (SNCNode)iter.next();
                    MOID m = n.getNe();

                    if(null != n.getZLink()) {
                        AttributeList atts = null;
                        try {
                            atts = linkManager.getAttributes(n.getZLink(), 
                                    new String[] {"Id", "ANe", "ZNe"});
                            // The row is inverted when needed so that ANe is always the NE of this
                            // node, matching the orientation used by addZLink.
                            if(!n.getNe().equals(atts.getValue("ANe"))) {
                                // Invert Link
                                atts.set("ZNe", atts.getValue("ANe"));
                                atts.set("ANe", n.getNe());
                            }
                        } catch(InstanceNotFoundException infe) {
                            // A deleted link still adds a row, with null NEs, so each node that
                            // has a Z-link keeps one entry in the output list.
                            Logger.getLogger().warn("Link deleted: " + n.getZLink(), infe);
                            atts = new AttributeList();
                            atts.set("Id", n.getZLink());
                            atts.set("ANe", null);
                            atts.set("ZNe", null);
                        }
                        _out.add(atts);
                    }
                    if(!checks.contains(m)) {
                        nes.add(n);
                        checks.add(m);
                    }
                }
            }
        }

        // The results are stored under new keys, and the route lists are left in the map.
        map.put(NE_OBJECTS, nes);
        map.put(LINKS_UP, upLinks);
        if(null != downLinks) {
            map.put(LINKS_DOWN, downLinks);
        }
        if(null != protLinks) {
            map.put(LINKS_PROT, protLinks);
        }
    }
}
