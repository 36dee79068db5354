/*
 * Builds fixture maps that describe a connection path across network elements, each element stored
 * as an SNCNode keyed by its "Ne" MOID. Each node carries its A and Z ports, the links on either
 * side, the neighbouring elements (AOppositeNe / ZOppositeNe), any protection termination point,
 * link and side, and, on the two endpoints only, the total counts. The two static builders share
 * no state; within each, local references (orderedNodes, next, last, noFive, no43) point back at
 * nodes already built so that later nodes can reuse their MOIDs or fill in their neighbour fields.
 * A neighbour field is often written only when the following node is created, so a node's entry
 * can stay incomplete until its successor exists. main prints every node of the larger fixture in
 * build order.
 */
package no.dravivio.im.tplgy.util;

import java.util.Iterator;
import java.util.Map;

import no.dravivio.im.tplgy.link.TopologyLink;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.RID;

import org.apache.commons.collections.FastArrayList;
import org.apache.commons.collections.map.LinkedMap;

/**
 * Holds only static builders and one constant; nothing here is shared between calls.
 */
public class SNCStructureDataProvider {

    /**
     * Prepended to every equipment and port class name in the MOIDs below, e.g. PKG_PREFIX +
     * "AXXEDGE.AXXEDGE648" gives "no.dravivio.im.AXXEDGE.AXXEDGE648".
     */
    private final static String PKG_PREFIX = "no.dravivio.im.";

    /**
     * Builds a four-node path: .1 is the A endpoint, .2 is in the middle, .3 is the Z endpoint,
     * and .4 is joined to the protection links of .1 and .2. The result iterates in build order
     * .1, .2, .3, .4. The totals of 4 links, 2 point-to-point XCs and 2 WAN mappings are set on
     * the two endpoints only.
     */
    public static Map getBasaltSandstone_TwoHops_PartiallyProtected() {
        // Keeps nodes by build position so that later nodes can read an earlier node's Ne, ZLink
        // or ProtectionLink through get(0) and get(1); the list is never returned.
        FastArrayList orderedNodes = new FastArrayList();
        // LinkedMap keeps insertion order, so iterating the result follows the order in which
        // nodes were put; a second put with an equal key replaces the value but keeps its original
        // position.
        Map rc = new LinkedMap();

        SNCNode node = new SNCNode();
        RID rid;
        // Holds the Ne MOID created for the following node, so the same object serves as this
        // node's ZOppositeNe and as the next node's Ne.
        MOID next;
        {
            // The A endpoint faces outward with a WAN port as APort, faces .2 with an SDH ZPort,
            // and has a second SDH port as the protected termination point whose link leads to .4.
            rid = new RID("192.168.20.1");
            node.set("Ne", new MOID(PKG_PREFIX + "AXXEDGE.AXXEDGE648", "eqroot", rid));
            node.set("APort", new MOID(PKG_PREFIX + "AXXEDGE.ethernet.WANPort", "wan:4.13", rid));
            node.set("ZPort", new MOID(PKG_PREFIX + "AXXEDGE.sdh.SDHPort", "sdh:1.1", rid));
            node.set("ProtectedTp", new MOID(PKG_PREFIX + "AXXEDGE.sdh.SDHPort", "sdh:1.2", rid));
            node.set("ZLink", new MOID(TopologyLink.class.getName(), "TopologyLink:20.1[1/1]<->[1/1]20.2", new RID("DBResource")));
            node.set("ProtectionLink", new MOID(TopologyLink.class.getName(), "TopologyLink:20.1[1/2]<->[1/1]20.4", new RID("DBResource")));
            // .1 is marked as protection side "A" and .2 as side "Z"; .4 is wired between the
            // protection links of these two nodes.
            node.set("ProtectionSide", "A");
            node.set("IsAEndpoint", Boolean.TRUE);
            node.set("IsZEndpoint", Boolean.FALSE);
            node.set("TotalLinkCount", new Integer(4));
            node.set("TotalPointToPointXCs", new Integer(2));
            node.set("TotalWanMapping", new Integer(2));
            // rid is switched to .2 here and is still .2 in the next block, where the ports of
            // node .2 are built from it, so its value has to change only after .1's ports have
            // been created.
            rid = new RID("192.168.20.2");
            next = new MOID(PKG_PREFIX + "AXXEDGE.AXXEDGE648", "eqroot", rid);
            node.set("ZOppositeNe", next);
            orderedNodes.add(node);
            rc.put(node.getNe(), node);
            // A fresh node is needed because .1 is already stored in both collections, and further
            // set calls on it would overwrite its attributes.
            node = new SNCNode();
        }
        {
            node.set("Ne", next);
            // Reuses node 0's MOID objects, so the A side of .2 and the Z side of .1 refer to the
            // same link and element objects.
            node.set("AOppositeNe", ((SNCNode) orderedNodes.get(0)).getNe());
            node.set("ALink", ((SNCNode) orderedNodes.get(0)).getZLink());
            node.set("APort", new MOID(PKG_PREFIX + "AXXEDGE.sdh.SDHPort", "sdh:1.1", rid));
            node.set("ZPort", new MOID(PKG_PREFIX + "AXXEDGE.sdh.SDHPort", "sdh:1.2", rid));
            node.set("ZLink", new MOID(TopologyLink.class.getName(), "TopologyLink:20.2[1/2]<->[1/2]20.3", new RID("DBResource")));
            node.set("ProtectedTp", new MOID(PKG_PREFIX + "AXXEDGE.sdh.SDHPort", "sdh:1.3", rid));
            node.set("ProtectionLink", new MOID(TopologyLink.class.getName(), "TopologyLink:20.2[1/3]<->[1/2]20.4", new RID("DBResource")));
            node.set("ProtectionSide", "Z");
            node.set("IsAEndpoint", Boolean.FALSE);
            node.set("IsZEndpoint", Boolean.FALSE);
            // rid moves to .3 only after every port of .2 has been built, including its
            // ProtectedTp; moving this line earlier would give .2's ports the address of .3.
            rid = new RID("192.168.20.3");
            next = new MOID(PKG_PREFIX + "AXX155A.AXX155A", "eqroot", rid);
            node.set("ZOppositeNe", next);
            orderedNodes.add(node);
            rc.put(node.getNe(), node);

            //AXX155A
            node = new SNCNode();
            // The Z endpoint mirrors .1: SDH on the A side and WAN on the Z side; it has no ZLink
            // and no ZOppositeNe because the path ends here.
            node.set("Ne", next);
            node.set("AOppositeNe", ((SNCNode) orderedNodes.get(1)).getNe());
            node.set("ALink", ((SNCNode) orderedNodes.get(1)).getZLink());
            node.set("APort", new MOID(PKG_PREFIX + "AXX155A.sdh.SDHPort", "sdh:1.2", rid));
            node.set("ZPort", new MOID(PKG_PREFIX + "AXX155A.ethernet.WANPort", "wan:4.13", rid));
            node.set("TotalLinkCount", new Integer(4));
            node.set("TotalPointToPointXCs", new Integer(2));
            node.set("TotalWanMapping", new Integer(2));
            node.set("IsAEndpoint", Boolean.FALSE);
            node.set("IsZEndpoint", Boolean.TRUE);
            orderedNodes.add(node);
            rc.put(node.getNe(), node);

            //AXXCONNECT
            node = new SNCNode();
            // .4 has .1's ProtectionLink as its ALink and .2's ProtectionLink as its ZLink, giving
            // the route .1 to .4 to .2 beside the direct .1 to .2 link; it reads get(0) and
            // get(1), so it must be built after the first two adds.
            rid = new RID("192.168.20.4");
            node.set("Ne", new MOID(PKG_PREFIX + "AXXCONNECT.AXXCONNECT", "eqroot", rid));
            node.set("AOppositeNe", ((SNCNode) orderedNodes.get(0)).getNe());
            node.set("ALink", ((SNCNode) orderedNodes.get(0)).getProtectionLink());
            node.set("ZOppositeNe", ((SNCNode) orderedNodes.get(1)).getNe());
            node.set("ZLink", ((SNCNode) orderedNodes.get(1)).getProtectionLink());
            node.set("APort", new MOID(PKG_PREFIX + "AXXCONNECT.sdh.SDHPort", "sdh:1.1", rid));
            node.set("ZPort", new MOID(PKG_PREFIX + "AXXCONNECT.sdh.SDHPort", "sdh:1.2", rid));
            node.set("IsAEndpoint", Boolean.FALSE);
            node.set("IsZEndpoint", Boolean.FALSE);
            orderedNodes.add(node);
            rc.put(node.getNe(), node);
        }

        return rc;
    }

    /**
     * Builds a long path from the A endpoint .1 to the Z endpoint .30 through chains of edge and
     * metro nodes, with side branches (.49 to .51, .43 with .52/.53 and .44 to .48, .54 to .56)
     * and a protection chain .31 to .42. One node is created for each address from .1 to .56 and
     * keyed by its Ne MOID in build order. Until about .11 each new node fills the previous node's
     * ZOppositeNe; from .12 on, most new nodes fill the previous node's AOppositeNe instead.
     */
    public static Map get30Elements_ComplexProtection() {
        Map rc = new LinkedMap();
        // The totals (64 links, 58 point-to-point XCs, 2 WAN mappings) are written only to the
        // endpoints .1 and .30.
        int linkCount = 64, xcCount=58, wanMap=2;
        // last is the node that gets a neighbour field once the next node exists; it is also
        // repointed by hand (to .49, .43, .54, .31) to start a branch.
        SNCNode node = new SNCNode(), last = null;
        RID rid;
        //a-end
        {
            rid = new RID("192.168.20.1");
            node.set("Ne", new MOID(PKG_PREFIX + "AXXCONNECT.AXXCONNECT", "eqroot", rid));
            node.set("APort", new MOID(PKG_PREFIX + "AXXCONNECT.ethernet.WANPort", "wan:4.13", rid));
            node.set("ZPort", new MOID(PKG_PREFIX + "AXXCONNECT.sdh.SDHPort", "sdh:1.2", rid));
            node.set("ProtectedTp", new MOID(PKG_PREFIX + "AXXCONNECT.sdh.SDHPort", "sdh:1.3", rid));
            node.set("ZLink", new MOID(TopologyLink.class.getName(), "TopologyLink:20.1[1/1]<->[1/1]20.2", new RID("DBResource")));
            node.set("ProtectionLink", new MOID(TopologyLink.class.getName(), "TopologyLink:20.1[1/2]<->[1/1]20.31", new RID("DBResource")));
            node.set("ProtectionSide", "A");
            node.set("IsAEndpoint", Boolean.TRUE);
            node.set("IsZEndpoint", Boolean.FALSE);
            node.set("TotalLinkCount", new Integer(linkCount));
            node.set("TotalPointToPointXCs", new Integer(xcCount));
            node.set("TotalWanMapping", new Integer(wanMap));
            rc.put(node.getNe(), node);
            last = node;
        }
        //topology: AXXEDGE .2, .3 ,.4
        for (int i = 2; i < 5; i++) {
            node = new SNCNode();
            rid = new RID("192.168.20." + i);
            node.set("Ne", new MOID(PKG_PREFIX + "AXXEDGE.AXXEDGE", "eqroot", rid));
            // Fills the previous node's forward neighbour: for i=2 this sets .1's ZOppositeNe to
            // .2, and for i=4 it sets .3's ZOppositeNe to .4; .4's own value waits for .5.
            last.set("ZOppositeNe", node.getNe());
            node.set("AOppositeNe", last.getNe());
            node.set("APort", new MOID(PKG_PREFIX + "AXXEDGE.sdh.SDHPort", "sdh:1.1", rid));
            node.set("ZPort", new MOID(PKG_PREFIX + "AXXEDGE.sdh.SDHPort", "sdh:1.2", rid));
            // Link ids come from i: for i=3, ALink is "TopologyLink:20.2[1/2]<->[1/1]20.3" and
            // ZLink is "TopologyLink:20.3[1/2]<->[1/1]20.4", so the ZLink of one node matches the
            // ALink of the next.
            node.set("ALink", new MOID(TopologyLink.class.getName(), "TopologyLink:20." + (i - 1) + "[1/2]<->[1/1]20." + i, new RID("DBResource")));
            node.set("ZLink", new MOID(TopologyLink.class.getName(), "TopologyLink:20." + i + "[1/2]<->[1/1]20." + (i + 1), new RID("DBResource")));
            rc.put(node.getNe(), node);
            last = node;
        }

        //.5
        node = new SNCNode();
        rid = new RID("192.168.20.5");
        node.set("Ne", new MOID(PKG_PREFIX + "AXXEDGE.AXXEDGE", "eqroot", rid));
        node.set("APort", new MOID(PKG_PREFIX + "AXXEDGE.sdh.SDHPort", "sdh:1.1", rid));
        node.set("ZPort", new MOID(PKG_PREFIX + "AXXEDGE.sdh.SDHPort", "sdh:1.2", rid));
        node.set("ProtectedTp", new MOID(PKG_PREFIX + "AXXEDGE.sdh.SDHPort", "sdh:1.3", rid));
        node.set("ALink", new MOID(TopologyLink.class.getName(), "TopologyLink:20.4[1/2]<->[1/1]20.5", new RID("DBResource")));
        node.set("ZLink", new MOID(TopologyLink.class.getName(), "TopologyLink:20.5[1/2]<->[1/1]20.6", new RID("DBResource")));
        // Completes .4's ZOppositeNe; .5 itself is given no AOppositeNe.
        last.set("ZOppositeNe", node.getNe());
        rc.put(node.getNe(), node);
        last = node;
        // Keeps .5 reachable after last moves on, because .43 is later attached to .5 and needs
        // its Ne.
        SNCNode noFive = node;

        // Metro nodes .6 to .11 get ports and a ZLink but no ALink; each iteration sets the
        // previous node's ZOppositeNe (.5 to .6, ... .10 to .11), and .11's own ZOppositeNe is not
        // set in this loop.
        for (int i = 6; i < 12; i++) {
            node = new SNCNode();
            rid = new RID("192.168.20." + i);
            node.set("Ne", new MOID(PKG_PREFIX + "AXXMETRO.AXXMETRO", "eqroot", rid));
            node.set("APort", new MOID(PKG_PREFIX + "AXXMETRO.sdh.SDHPort", "sdh:1.1", rid));
            node.set("ZPort", new MOID(PKG_PREFIX + "AXXMETRO.sdh.SDHPort", "sdh:1.2", rid));
            node.set("ZLink", new MOID(TopologyLink.class.getName(), "TopologyLink:20." + i + "[1/2]<->[1/1]20." + (i + 1), new RID("DBResource")));
            last.set("ZOppositeNe", node.getNe());
            last = node;
            rc.put(node.getNe(), node);
        }

        //topology: add an edge node between 49 and 6
        //49
        node = new SNCNode();
        rid = new RID("192.168.20.49");
        node.set("Ne", new MOID(PKG_PREFIX + "AXXEDGE.AXXEDGE", "eqroot", rid));
        node.set("APort", new MOID(PKG_PREFIX + "AXXEDGE.sdh.SDHPort", "sdh:1.1", rid));
        node.set("ZPort", new MOID(PKG_PREFIX + "AXXEDGE.sdh.SDHPort", "sdh:1.2", rid));
        // The branch leaves .6 through its third SDH slot, [1/3]; AOppositeNe is a newly built
        // MOID for .6 with the same class, id and RID, not the object stored for .6.
        node.set("ALink", new MOID(TopologyLink.class.getName(), "TopologyLink:20.6[1/3]<->[1/1]20.49", new RID("DBResource")));
        node.set("AOppositeNe", new MOID(PKG_PREFIX + "AXXMETRO.AXXMETRO", "eqroot", new RID("192.168.20.6")));
        // last jumps to .49 without changing .11, so .49, .50 and .51 form a separate chain.
        last = node;
        rc.put(node.getNe(), node);

        //50
        node = new SNCNode();
        rid = new RID("192.168.20.50");
        node.set("Ne", new MOID(PKG_PREFIX + "AXXEDGE.AXXEDGE", "eqroot", rid));
        node.set("APort", new MOID(PKG_PREFIX + "AXXEDGE.sdh.SDHPort", "sdh:1.1", rid));
        node.set("ZPort", new MOID(PKG_PREFIX + "AXXEDGE.sdh.SDHPort", "sdh:1.2", rid));
        node.set("ALink", new MOID(TopologyLink.class.getName(), "TopologyLink:20.49[1/1]<->[1/2]20.50", new RID("DBResource")));
        last.set("ZOppositeNe", node.getNe());
        last = node;
        rc.put(node.getNe(), node);

        //51
        node = new SNCNode();
        rid = new RID("192.168.20.51");
        node.set("Ne", new MOID(PKG_PREFIX + "AXXEDGE.AXXEDGE", "eqroot", rid));
        node.set("APort", new MOID(PKG_PREFIX + "AXXEDGE.sdh.SDHPort", "sdh:1.1", rid));
        node.set("ZPort", new MOID(PKG_PREFIX + "AXXEDGE.sdh.SDHPort", "sdh:1.2", rid));
        node.set("ALink", new MOID(TopologyLink.class.getName(), "TopologyLink:20.50[1/1]<->[1/2]20.51", new RID("DBResource")));
        last.set("ZOppositeNe", node.getNe());
        last = node;
        // .51's AOppositeNe names metro node .10, so the .49 to .51 chain is recorded between .6
        // and .10; .50 and .51 get no AOppositeNe pointing back along the chain.
        last.set("AOppositeNe", new MOID(PKG_PREFIX + "AXXMETRO.AXXMETRO", "eqroot", new RID("192.168.20.10")));
        rc.put(node.getNe(), node);


        // protect 43 with 52
        //43
        node = new SNCNode();
        rid = new RID("192.168.20.43");
        node.set("Ne", new MOID(PKG_PREFIX + "AXXEDGE.AXXEDGE", "eqroot", rid));
        node.set("APort", new MOID(PKG_PREFIX + "AXXEDGE.sdh.SDHPort", "sdh:1.1", rid));
        node.set("ZPort", new MOID(PKG_PREFIX + "AXXEDGE.sdh.SDHPort", "sdh:1.2", rid));
        node.set("ProtectedTp", new MOID(PKG_PREFIX + "AXXEDGE.sdh.SDHPort", "sdh:1.3", rid));
        // .43 is attached to .5 through [1/3] and opens a protected section: side "A", with a
        // ProtectionLink that leads to .52.
        node.set("ALink", new MOID(TopologyLink.class.getName(), "TopologyLink:20.5[1/3]<->[1/1]20.43", new RID("DBResource")));
        node.set("ProtectionLink", new MOID(TopologyLink.class.getName(), "TopologyLink:20.43[1/3]<->[1/1]20.52", new RID("DBResource")));
        node.set("ProtectionSide", "A");
        node.set("AOppositeNe", noFive.getNe());
        last = node;
        rc.put(node.getNe(), node);

        //52, only from EDGE to EDGE 43 <-> 53
        node = new SNCNode();
        rid = new RID("192.168.20.52");
        node.set("Ne", new MOID(PKG_PREFIX + "AXXEDGE.AXXEDGE", "eqroot", rid));
        node.set("APort", new MOID(PKG_PREFIX + "AXXEDGE.sdh.SDHPort", "sdh:1.1", rid));
        node.set("ZPort", new MOID(PKG_PREFIX + "AXXEDGE.sdh.SDHPort", "sdh:1.2", rid));
        // The ALink string is identical to .43's ProtectionLink, which ties .52 to the protection
        // side of .43.
        node.set("ALink", new MOID(TopologyLink.class.getName(), "TopologyLink:20.43[1/3]<->[1/1]20.52", new RID("DBResource")));
        node.set("AOppositeNe", last.getNe());
        // Saves .43 so that the working chain .44 to .48 can start from it again after the .52/.53
        // branch.
        SNCNode no43 = last;
        last = node;
        rc.put(node.getNe(), node);

        //53
        node = new SNCNode();
        rid = new RID("192.168.20.53");
        node.set("Ne", new MOID(PKG_PREFIX + "AXXEDGE.AXXEDGE", "eqroot", rid));
        node.set("APort", new MOID(PKG_PREFIX + "AXXEDGE.sdh.SDHPort", "sdh:1.1", rid));
        node.set("ZPort", new MOID(PKG_PREFIX + "AXXEDGE.sdh.SDHPort", "sdh:1.2", rid));
        node.set("ALink", new MOID(TopologyLink.class.getName(), "TopologyLink:20.52[1/3]<->[1/1]20.53", new RID("DBResource")));
        node.set("AOppositeNe", last.getNe());
        last = node;
        rc.put(node.getNe(), node);
        // Repoints last to .43, so the loop below attaches .44 to .43 rather than to .53, which
        // ends the protection branch.
        last = no43;

        //back from 53 to 43
        for (int i = 44; i < 48; i++) {
            node = new SNCNode();
            rid = new RID("192.168.20." + i);
            node.set("Ne", new MOID(PKG_PREFIX + "AXXMETRO.AXXMETRO", "eqroot", rid));
            node.set("APort", new MOID(PKG_PREFIX + "AXXMETRO.sdh.SDHPort", "sdh:1.1", rid));
            node.set("ZPort", new MOID(PKG_PREFIX + "AXXMETRO.sdh.SDHPort", "sdh:1.2", rid));
            node.set("ALink", new MOID(TopologyLink.class.getName(), "TopologyLink:20." + (i - 1) + "[1/2]<->[1/1]20." + i, new RID("DBResource")));
            node.set("AOppositeNe", last.getNe());
            last = node;
            rc.put(node.getNe(), node);
        }

        //back to 43, var node until last is defined in for loop
        node = new SNCNode();
        rid = new RID("192.168.20.48");
        node.set("Ne", new MOID(PKG_PREFIX + "AXXEDGE.AXXEDGE", "eqroot", rid));
        node.set("APort", new MOID(PKG_PREFIX + "AXXEDGE.sdh.SDHPort", "sdh:1.1", rid));
        node.set("ZPort", new MOID(PKG_PREFIX + "AXXEDGE.sdh.SDHPort", "sdh:1.2", rid));
        node.set("ProtectedTp", new MOID(PKG_PREFIX + "AXXEDGE.sdh.SDHPort", "sdh:1.3", rid));
        node.set("ALink", new MOID(TopologyLink.class.getName(), "TopologyLink:20.47[1/2]<->[1/1]20.48", new RID("DBResource")));
        // .48 closes the section opened at .43: side "Z" and a ProtectionLink naming .53 on [1/2].
        node.set("ProtectionLink", new MOID(TopologyLink.class.getName(), "TopologyLink:20.47[1/3]<->[1/2]20.53", new RID("DBResource")));
        node.set("ProtectionSide", "Z");
        node.set("AOppositeNe", last.getNe());
        last = node;
        rc.put(node.getNe(), node);

        //edge nodes 12 to 16
        boolean doneFirst = false;
        for (int i = 12; i < 17; i++) {
            node = new SNCNode();
            rid = new RID("192.168.20." + i);
            node.set("Ne", new MOID(PKG_PREFIX + "AXXEDGE.AXXEDGE", "eqroot", rid));
            node.set("APort", new MOID(PKG_PREFIX + "AXXEDGE.sdh.SDHPort", "sdh:1.1", rid));
            node.set("ZPort", new MOID(PKG_PREFIX + "AXXEDGE.sdh.SDHPort", "sdh:1.2", rid));
            node.set("ALink", new MOID(TopologyLink.class.getName(), "TopologyLink:20." + (i - 1) + "[1/2]<->[1/1]20." + i, new RID("DBResource")));
            node.set("ZLink", new MOID(TopologyLink.class.getName(), "TopologyLink:20." + i + "[1/2]<->[1/1]20." + (i + 1), new RID("DBResource")));
            if (!doneFirst) {
                node.set("ZOppositeNe", last.getNe());
                doneFirst = true;
            } else {
                // From .13 on, the earlier node gets the new node as its AOppositeNe and the new
                // node gets the earlier one as its ZOppositeNe, e.g. .12 gets AOppositeNe .13 and
                // .13 gets ZOppositeNe .12, while the link ids still count upward.
                last.set("AOppositeNe", node.getNe());
                node.set("ZOppositeNe", last.getNe());
            }
            last = node;
            rc.put(node.getNe(), node);
        }

        //17
        node = new SNCNode();
        rid = new RID("192.168.20.17");
        node.set("Ne", new MOID(PKG_PREFIX + "AXXEDGE.AXXEDGE", "eqroot", rid));
        node.set("APort", new MOID(PKG_PREFIX + "AXXEDGE.sdh.SDHPort", "sdh:1.1", rid));
        node.set("ZPort", new MOID(PKG_PREFIX + "AXXEDGE.sdh.SDHPort", "sdh:1.2", rid));
        node.set("ProtectedTp", new MOID(PKG_PREFIX + "AXXEDGE.sdh.SDHPort", "sdh:1.3", rid));
        node.set("ALink", new MOID(TopologyLink.class.getName(), "TopologyLink:20.16[1/2]<->[1/1]20.17", new RID("DBResource")));
        node.set("ZLink", new MOID(TopologyLink.class.getName(), "TopologyLink:20.17[1/2]<->[1/1]20.18", new RID("DBResource")));
        // .17 opens another protected section, side "A", with a ProtectionLink toward 20.57; like
        // the loop before it, it sets .16's AOppositeNe and its own ZOppositeNe.
        node.set("ProtectionLink", new MOID(TopologyLink.class.getName(), "TopologyLink:20.17[1/3]<->[1/1]20.57", new RID("DBResource")));
        node.set("ProtectionSide", "A");
        last.set("AOppositeNe", node.getNe());
        node.set("ZOppositeNe", last.getNe());
        last = node;
        rc.put(node.getNe(), node);

        //metro nodes
        doneFirst = false;
        // Metro nodes .18 to .22 get only a ZLink. Each pass sets the previous node's AOppositeNe
        // (.17 to .18 ... .21 to .22). Only .18 gets a ZOppositeNe (.17), and .22's AOppositeNe
        // stays unset here.
        for (int i = 18; i < 23; i++) {
            node = new SNCNode();
            rid = new RID("192.168.20." + i);
            node.set("Ne", new MOID(PKG_PREFIX + "AXXMETRO.AXXMETRO", "eqroot", rid));
            node.set("APort", new MOID(PKG_PREFIX + "AXXMETRO.sdh.SDHPort", "sdh:1.1", rid));
            node.set("ZPort", new MOID(PKG_PREFIX + "AXXMETRO.sdh.SDHPort", "sdh:1.2", rid));
            node.set("ZLink", new MOID(TopologyLink.class.getName(), "TopologyLink:20." + i + "[1/2]<->[1/1]20." + (i + 1), new RID("DBResource")));
            if (!doneFirst) {
                last.set("AOppositeNe", node.getNe());
                node.set("ZOppositeNe", last.getNe());
                last = node;
                doneFirst = true;
            } else {
                last.set("AOppositeNe", node.getNe());
                last = node;
            }
            rc.put(node.getNe(), node);
        }
        //54
        node = new SNCNode();
        rid = new RID("192.168.20.54");
        node.set("Ne", new MOID(PKG_PREFIX + "AXXMETRO.AXXMETRO", "eqroot", rid));
        node.set("APort", new MOID(PKG_PREFIX + "AXXMETRO.sdh.SDHPort", "sdh:1.1", rid));
        node.set("ZPort", new MOID(PKG_PREFIX + "AXXMETRO.sdh.SDHPort", "sdh:1.2", rid));
        node.set("ALink", new MOID(TopologyLink.class.getName(), "TopologyLink:20.18[1/2]<->[1/1]20.54", new RID("DBResource")));
        // .54 branches off .18 through a newly built MOID for .18; last switches to .54 so that
        // .55 and .56 hang from it.
        node.set("AOppositeNe", new MOID(PKG_PREFIX + "AXXMETRO.AXXMETRO", "eqroot", new RID("192.168.20.18")));
        last = node;
        rc.put(node.getNe(), node);

        //55, 56
        for (int i = 55; i < 57; i++) {
            node = new SNCNode();
            rid = new RID("192.168.20." + i);
            node.set("Ne", new MOID(PKG_PREFIX + "AXXMETRO.AXXMETRO", "eqroot", rid));
            node.set("APort", new MOID(PKG_PREFIX + "AXXMETRO.sdh.SDHPort", "sdh:1.1", rid));
            node.set("ZPort", new MOID(PKG_PREFIX + "AXXMETRO.sdh.SDHPort", "sdh:1.2", rid));
            node.set("ALink", new MOID(TopologyLink.class.getName(), "TopologyLink:20." + (i - 1) + "[1/2]<->[1/1]20." + i, new RID("DBResource")));
            node.set("AOppositeNe", last.getNe());
            last = node;
            rc.put(node.getNe(), node);
        }

        //edge: end of metro nodes (is name 57!), now 23, 24, 25
        doneFirst = false;
        // Runs for i=23 and 24 only; .25 is built on its own below because it carries protection
        // data.
        for (int i = 23; i < 25; i++) {
            node = new SNCNode();
            rid = new RID("192.168.20." + i);
            node.set("Ne", new MOID(PKG_PREFIX + "AXXEDGE.AXXEDGE", "eqroot", rid));
            node.set("APort", new MOID(PKG_PREFIX + "AXXEDGE.sdh.SDHPort", "sdh:1.1", rid));
            node.set("ZPort", new MOID(PKG_PREFIX + "AXXEDGE.sdh.SDHPort", "sdh:1.2", rid));
            node.set("ALink", new MOID(TopologyLink.class.getName(), "TopologyLink:20." + (i - 1) + "[1/2]<->[1/1]20." + i, new RID("DBResource")));
            node.set("ZLink", new MOID(TopologyLink.class.getName(), "TopologyLink:20." + i + "[1/2]<->[1/1]20." + (i + 1), new RID("DBResource")));
            if (!doneFirst) {
                // .23's Z neighbour is a newly built MOID for .56, which joins the .54 to .56
                // branch to this edge chain; no field of .56 is changed.
                node.set("ZOppositeNe", new MOID(PKG_PREFIX + "AXXMETRO.AXXMETRO", "eqroot", new RID("192.168.20.56")));
                doneFirst = true;
            } else {
                last.set("AOppositeNe", node.getNe());
                node.set("ZOppositeNe", last.getNe());
            }
            last = node;
            rc.put(node.getNe(), node);
        }

        //25
        node = new SNCNode();
        rid = new RID("192.168.20.25");
        node.set("Ne", new MOID(PKG_PREFIX + "AXXEDGE.AXXEDGE", "eqroot", rid));
        node.set("APort", new MOID(PKG_PREFIX + "AXXEDGE.sdh.SDHPort", "sdh:1.1", rid));
        node.set("ZPort", new MOID(PKG_PREFIX + "AXXEDGE.sdh.SDHPort", "sdh:1.2", rid));
        node.set("ProtectedTp", new MOID(PKG_PREFIX + "AXXEDGE.sdh.SDHPort", "sdh:1.3", rid));
        node.set("ALink", new MOID(TopologyLink.class.getName(), "TopologyLink:20.24[1/2]<->[1/1]20.25", new RID("DBResource")));
        node.set("ZLink", new MOID(TopologyLink.class.getName(), "TopologyLink:20.25[1/2]<->[1/1]20.26", new RID("DBResource")));
        // Side "Z" closes the section opened at .17; the ProtectionLink is named with 20.59 on
        // [1/2].
        node.set("ProtectionLink", new MOID(TopologyLink.class.getName(), "TopologyLink:20.25[1/3]<->[1/2]20.59", new RID("DBResource")));
        node.set("ProtectionSide", "Z");
        last.set("AOppositeNe", node.getNe());
        node.set("ZOppositeNe", last.getNe());
        last = node;
        rc.put(node.getNe(), node);

        //26,27,28,29
        for (int i = 26; i < 30; i++) {
            node = new SNCNode();
            rid = new RID("192.168.20." + i);
            node.set("Ne", new MOID(PKG_PREFIX + "AXXEDGE.AXXEDGE", "eqroot", rid));
            node.set("APort", new MOID(PKG_PREFIX + "AXXEDGE.sdh.SDHPort", "sdh:1.1", rid));
            node.set("ZPort", new MOID(PKG_PREFIX + "AXXEDGE.sdh.SDHPort", "sdh:1.2", rid));
            node.set("ALink", new MOID(TopologyLink.class.getName(), "TopologyLink:20." + (i - 1) + "[1/2]<->[1/1]20." + i, new RID("DBResource")));
            node.set("ZLink", new MOID(TopologyLink.class.getName(), "TopologyLink:20." + i + "[1/2]<->[1/1]20." + (i + 1), new RID("DBResource")));
            last.set("AOppositeNe", node.getNe());
            node.set("ZOppositeNe", last.getNe());
            last = node;
            rc.put(node.getNe(), node);
        }

        //30
        node = new SNCNode();
        {
            //destination (30 is last!)
            rid = new RID("192.168.20.30");
            // The Z endpoint puts its WAN port on the Z side and has no ZLink; it carries the same
            // totals as .1 and is the only node here with IsZEndpoint TRUE.
            node.set("Ne", new MOID(PKG_PREFIX + "AXXCONNECT.AXXCONNECT", "eqroot", rid));
            node.set("ZPort", new MOID(PKG_PREFIX + "AXXCONNECT.ethernet.WANPort", "wan:4.13", rid));
            node.set("APort", new MOID(PKG_PREFIX + "AXXCONNECT.sdh.SDHPort", "sdh:1.1", rid));
            node.set("ProtectedTp", new MOID(PKG_PREFIX + "AXXCONNECT.sdh.SDHPort", "sdh:1.3", rid));
            node.set("ALink", new MOID(TopologyLink.class.getName(), "TopologyLink:20.29[1/2]<->[1/1]20.30", new RID("DBResource")));
            // The ProtectionLink id is built from .21 and .42, not from .30.
            node.set("ProtectionLink", new MOID(TopologyLink.class.getName(), "TopologyLink:20.21[1/2]<->[1/1]20.42", new RID("DBResource")));
            node.set("ProtectionSide", "Z");
            node.set("IsAEndpoint", Boolean.FALSE);
            node.set("IsZEndpoint", Boolean.TRUE);
            last.set("AOppositeNe", node.getNe());
            node.set("ZOppositeNe", last.getNe());
            last = node;
            node.set("TotalLinkCount", new Integer(linkCount));
            node.set("TotalPointToPointXCs", new Integer(xcCount));
            node.set("TotalWanMapping", new Integer(wanMap));
            rc.put(node.getNe(), node);
        }

        //A-end protection section
        //a-end: .31, topology: AXXEDGE .31 ,.32, AXXEDGE .32 to .41 
        node = new SNCNode();
        // Starts the protection chain .31 to .42, which runs beside the working path between the
        // two endpoints.
        rid = new RID("192.168.20.31");
        {
            node.set("Ne", new MOID(PKG_PREFIX + "AXXEDGE.AXXEDGE", "eqroot", rid));
            node.set("ZPort", new MOID(PKG_PREFIX + "AXXEDGE.sdh.SDHPort", "sdh:1.2", rid));
            node.set("APort", new MOID(PKG_PREFIX + "AXXEDGE.sdh.SDHPort", "sdh:1.1", rid));
            node.set("ALink", new MOID(TopologyLink.class.getName(), "TopologyLink:20.1[1/3]<->[1/1]20.31", new RID("DBResource")));
            node.set("ZLink", new MOID(TopologyLink.class.getName(), "TopologyLink:20.31[1/2]<->[1/1]20.32", new RID("DBResource")));
            // The Z neighbour of .31 is a newly built MOID for .1, while .31's ALink comes from
            // .1's [1/3] slot.
            node.set("ZOppositeNe", new MOID(PKG_PREFIX + "AXXCONNECT.AXXCONNECT", "eqroot", new RID("192.168.20.1")));
            last = node;
            rc.put(node.getNe(), node);
        }
        //from 32 to 41
        for (int i = 32; i < 42; i++) {
            node = new SNCNode();
            rid = new RID("192.168.20." + i);
            node.set("Ne", new MOID(PKG_PREFIX + "AXXEDGE.AXXEDGE", "eqroot", rid));
            node.set("ZPort", new MOID(PKG_PREFIX + "AXXEDGE.sdh.SDHPort", "sdh:1.2", rid));
            node.set("APort", new MOID(PKG_PREFIX + "AXXEDGE.sdh.SDHPort", "sdh:1.1", rid));
            node.set("ALink", new MOID(TopologyLink.class.getName(), "TopologyLink:20." + (i - 1) + "[1/2]<->[1/1]20." + i, new RID("DBResource")));
            node.set("ZLink", new MOID(TopologyLink.class.getName(), "TopologyLink:20." + i + "[1/2]<->[1/3]20." + (i + 1), new RID("DBResource")));
            last.set("AOppositeNe", node.getNe());
            node.set("ZOppositeNe", last.getNe());
            last = node;
            rc.put(node.getNe(), node);
        }
        //to 42
        rid = new RID("192.168.20.42");
        node = new SNCNode();
        {
            node.set("Ne", new MOID(PKG_PREFIX + "AXXEDGE.AXXEDGE", "eqroot", rid));
            node.set("ZPort", new MOID(PKG_PREFIX + "AXXEDGE.sdh.SDHPort", "sdh:1.2", rid));
            node.set("APort", new MOID(PKG_PREFIX + "AXXEDGE.sdh.SDHPort", "sdh:1.1", rid));
            node.set("ALink", new MOID(TopologyLink.class.getName(), "TopologyLink:20.41[1/2]<->[1/1]20.42", new RID("DBResource")));
            // The ZLink reaches .30's [1/3] slot and the ZOppositeNe is a newly built MOID for
            // .30; .42 gets no AOppositeNe, and last is not advanced because nothing follows.
            node.set("ZLink", new MOID(TopologyLink.class.getName(), "TopologyLink:20.42[1/2]<->[1/3]20.30", new RID("DBResource")));
            last.set("AOppositeNe", node.getNe());
            node.set("ZOppositeNe", new MOID(PKG_PREFIX + "AXXCONNECT.AXXCONNECT", "eqroot", new RID("192.168.20.30")));
            rc.put(node.getNe(), node);
        }

        return rc;
    }


    /**
     * Prints every node of the larger fixture in map order, each after a line of '#'; every value
     * is cast to AttributeList, so a value of any other type would throw ClassCastException.
     */
    public static final void main(String args[]) {
        Map nodes = get30Elements_ComplexProtection();
        for (Iterator iter = nodes.values().iterator(); iter.hasNext();) {
            AttributeList attributes = (AttributeList)iter.next();
            System.out.println("##########################################\n" + attributes.toColumnString());
        }
    }
}
