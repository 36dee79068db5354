/*
 * Quartz job that gathers OSPF-derived topology for one NE and merges it into the shared discovery
 * tables, reporting progress through a multi-status feedback object. execute takes the NE and
 * shared data from the job data map and picks a reader by equipment type. It then post-processes
 * the returned nodes, resolving each router IP to an NE and its bridge MAC and filing the node
 * under that MAC. AXXMETRO equipment is read from its DCN topology and point-to-point connection
 * subtables; other types use a bulk transfer. getNeBridgeIdTranslated produces the MAC strings
 * used as keys throughout, and GlobalDiscoveryData calls it as well.
 */
package no.dravivio.im.tplgy.link.discovery;

import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.Logger;
import no.dravivio.common.as.SubjectUtil;
import no.dravivio.common.msg.EnvironmentException;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.IMLookup;
import no.dravivio.im.common.ByteArray;
import no.dravivio.im.common.IPAddress;
import no.dravivio.im.common.MacAddress;
import no.dravivio.im.common.bulk.BulkTransferMBean;
import no.dravivio.im.common.bulk.SdhPort;
import no.dravivio.im.common.bulk.TopologyNode;
import no.dravivio.im.common.feedback.FeedbackAttributes;
import no.dravivio.im.common.feedback.IMultiStatusFeedback;
import no.dravivio.im.tplgy.link.LinkManager;
import no.dravivio.im.util.IMUtil;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AxxMBTable;
import no.dravivio.mgt.AxxMBTableMBean;
import no.dravivio.mgt.EquipmentCommunicationException;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanProxy;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.TableRef;

import org.apache.log4j.NDC;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class TopologyUploadJob implements Job {
    
    public void execute(JobExecutionContext context) throws JobExecutionException {
        // Both entries must be stored under their class names by whoever schedules the job;
        // without a LocalDiscoveryData entry, loc is null and the next line throws
        // NullPointerException.
        JobDataMap jobData = context.getJobDetail().getJobDataMap();
        IMultiStatusFeedback fb = (IMultiStatusFeedback)jobData.get(IMultiStatusFeedback.class.getName());
        LocalDiscoveryData loc = (LocalDiscoveryData)jobData.get(LocalDiscoveryData.class.getName());
        MOID ne = loc.getNE();
        GlobalDiscoveryData glob = loc.getGlobalData();

        // Tags this thread's log output with the NE label; the finally block pops it on every exit
        // path.
        NDC.push(IMUtil.getInstance().getLabel(ne));
        try {

            FeedbackAttributes fbAtts = new FeedbackAttributes();
            fbAtts.setId(ne);
            fbAtts.setOperation("OSPF upload");
            // First of the progress updates: 25 here, 50 to 100 during post processing, and 100 at
            // the end.
            fbAtts.setProgress(25);
            fb.updateFeedback(ne, fbAtts);

            // A disconnected NE gets no read at all, only a single Not connected update.
            if (DiscoveryManager.isConnected(ne)) {
                String eqType = LinkManager.getManagementServer().getEquipmentType(ne.getResourceId());
                TopologyNode[] nodes = null;

                try {
                    // The type prefix decides the source: AXXMETRO equipment is read through its
                    // DCN tables, all others through bulk transfer. Either reader returns null
                    // when it has nothing to give.
                    if (eqType.startsWith("AXXMETRO")) {
                        nodes = readOspfTopologydata(glob.getNes(), ne, fb, fbAtts, glob);
                        if(null == nodes) {
                            fbAtts.set("Text", "No bulk OSPF data available");
                        }
                    } else {
                        nodes = loadOspfTopologyData(ne, fb, glob);
                        if (null == nodes) {
                            fbAtts.set("Text", "No bulk OSPF data to upload");
                        }
                    }
                } catch (Exception e) {
                    // Any failure of either reader is reported in the Text attribute and leaves
                    // nodes null, so the job still ends with a Completed update.
                    fbAtts.set("Text", "Exception while uploading (" + e.getClass().getName() + "): "+e.getMessage());
                    e.printStackTrace();
                } 

                if (null != nodes){
                    fbAtts.setOperation("Post processing");
                    fbAtts.setProgress(50);
                    fb.updateFeedback(fbAtts.getId(), fbAtts);
                    
                    // Spreads the remaining 50 progress points over the nodes. With 4 nodes, steps
                    // is 12.5 and the updates read 50, 62, 75 and 87 after the int cast. An empty
                    // array gives an infinite step, but the loop body never runs.
                    double steps = 50.0/(nodes.length*1.0);
                    
                    DiscoveryManager.log.debug("Post processing data");
                    for(int i = 0; i< nodes.length; i++) {
                        TopologyNode node = nodes[i];
                        if (DiscoveryManager.log.isDebugEnabled()) DiscoveryManager.log.debug("Considering "+node);
                        fbAtts.setProgress((int) (50.0+i*steps));
                        fb.updateFeedback(fbAtts.getId(), fbAtts);
                        // Goes from router IP to NE to bridge MAC. If the IP has no NE entry, the
                        // MOID is null, getNeBridgeIdTranslated returns null and the node is
                        // dropped.
                        String macId = getNeBridgeIdTranslated(glob.getIpToNeMoid(node.getRouterIp()));
                        if (DiscoveryManager.log.isDebugEnabled()) DiscoveryManager.log.debug("getNeBridgeIdTranslated: "+node.getRouterIp()+" | "+macId);
                        if (macId != null) {
                            if (DiscoveryManager.log.isDebugEnabled()) DiscoveryManager.log.debug("ipToId.add: "+node.getRouterIp()+" | "+macId);
                            glob.putIpToId(node.getRouterIp(), macId);
                            
                            // Falls back to a lookup by the equipment IPAddress property, taking
                            // the first match, only when no mapping exists yet.
                            if (!glob.hasIpToNeMoid(node.getRouterIp())) {
                                MOIDList ml = IMLookup.getEquipmentsWithProperty("IPAddress", node.getRouterIp());
                                if (!ml.isEmpty()) {
                                    glob.putIpToNeMoid(node.getRouterIp(), ml.getMOID(0));
                                    if (DiscoveryManager.log.isDebugEnabled()) DiscoveryManager.log.debug("ipToNeMoid.add: "+node.getRouterIp()+" | "+ml.get(0));
                                }
                            }
                            
                            glob.putIdToIp(macId, node.getRouterIp());
                            if (DiscoveryManager.log.isDebugEnabled()) DiscoveryManager.log.debug("idToIp.add: "+macId+" | "+node.getRouterIp());

                            // The returned list is the shared one held in the map, so adding to it
                            // files the node without a separate put.
                            List l = glob.getTopologyByRouterId(macId);
                            l.add(node);
                            if (DiscoveryManager.log.isDebugEnabled()) DiscoveryManager.log.debug("topologyByRouterId.add: "+macId+" | "+node);
                        }
                    }
                }


                // Sent whether or not nodes were found; the Text attribute set earlier is what
                // tells an empty or failed upload apart.
                fbAtts.setOperation("Completed");
                fbAtts.setProgress(100);
                fb.updateFeedback(ne, fbAtts);
            } else {
                fbAtts.set("Text", "Not connected");
                // Uses the same -666 progress value that the readers set on their failure paths.
                fbAtts.set("Progress", new Integer(-666));
                fb.updateFeedback(ne, fbAtts);
            }
        } finally {
            NDC.pop();
        }
    
    }
    
    /**
     * Bulk path. It publishes its own feedback object at 50 percent, registers the NE's IP in both
     * directions, then returns the node array of the bulk topology. Returns null when the NE has
     * no bulk transfer MBean.
     */
    private TopologyNode[] loadOspfTopologyData(MOID ne, IMultiStatusFeedback fb, GlobalDiscoveryData glob) 
            throws Exception {
        BulkTransferMBean bulk = (BulkTransferMBean)IMLookup.getBulkTransfer(ne);
        FeedbackAttributes fbAtts = new FeedbackAttributes();
        fbAtts.setId(ne);
        fbAtts.setOperation("Bulktransfer");
        fbAtts.set("Progress", new Integer(50));
        fb.updateFeedback(ne, fbAtts);

        if (null != bulk) {
            // Takes the first child of that class; an empty result throws
            // ArrayIndexOutOfBoundsException, which execute reports as an upload exception.
            MOID neObject = IMUtil.getInstance().getChildren(ne, "no.dravivio.im.NE")[0];
            String theIpString = (String)LinkManager.getManagementServer().getAttribute(neObject, "IPAddress");
            glob.putNeMoidToIp(ne, theIpString);
            glob.putIpToNeMoid(theIpString, ne);
            return bulk.bulkTopology().getNodes();
        }
        
        return null;
    }
    
    /**
     * Builds topology nodes keyed by router IP from the equipment's DCN Topology table. fab is the
     * caller's feedback object, so operations and progress set here stay on it until execute
     * overwrites them. Failures inside the try block become feedback updates and a null result.
     * Exceptions thrown earlier, such as from the MAC lookup, propagate to execute.
     */
    @SneakyThrows
    private TopologyNode[] readOspfTopologydata(MOIDList neScope, MOID ne, IMultiStatusFeedback fb, FeedbackAttributes fab, GlobalDiscoveryData glob) throws OperationException, MBeanException {
        // Keyed by router IP string and declared final so the anonymous action below can fill it.
        // HashMap also accepts a null key, which the PtpConnection step uses when an equipment has
        // no IP recorded.
        final Map routerIdToNodeMap = new HashMap();

        // First we need to map relevant input scope to Ethernet MAC addresses
        DiscoveryManager.log.debug("Mapping input scope to MAC address excerpts");
        Iterator iter = neScope.iterator();
        while(iter.hasNext()) {
            MOID eqroot = (MOID)iter.next();
            // Only connected equipment gets its MAC entry refreshed. An unreachable one keeps
            // whatever the constructor stored and gets a failure update against its own MOID.
            if (IMUtil.getInstance().isEquipmentConnected(eqroot)) {
                glob.putMac(eqroot, getNeBridgeIdTranslated(eqroot));
            } else {
                fab.setProgress(-666);
                fab.setOperation("Bridge MAC lookup failed - not connected");
                fb.updateFeedback(eqroot, fab);
                DiscoveryManager.log.info("Unable to get bridge MAC address - ne not connected: "+eqroot.getResourceId());
            }

        }

        // The NE's resource id string serves as its IP here. The result is seeded with a node for
        // this NE, so a successful read always includes it.
        glob.putNeMoidToIp(ne, ne.getResourceId().getId());
        glob.putIpToNeMoid(ne.getResourceId().getId(), ne);


        routerIdToNodeMap.put(
        ne.getResourceId().getId(),
        new TopologyNode(
        ne.getResourceId().getId(),
        ne.getResourceId().getId(),
        new HashMap(),
        new HashMap()
        )
        );

        try {
            // The table reads run inside SubjectUtil.doSystemAction; the action's return value is
            // unused, and results flow out through routerIdToNodeMap.
            SubjectUtil.doSystemAction(new PrivilegedExceptionAction() {
                public Object run() throws Exception  {
                    DiscoveryManager.log.debug("Reading dcn/TopologyTable on "+IMUtil.getInstance().getLabel(ne));
                    MOID dcnNode = new MOID("no.dravivio.im.AXXMETRO.dcn.DCN", "41", ne.getResourceId());
                    TableRef topTableRef = (TableRef)LinkManager.getManagementServer().getAttribute(dcnNode, "Topology");
                    String[] attrs = new String[] {
                            "RouterId",
                            "LanConnection",
                            "PtpConnection"
                    };
                    AxxMBTableMBean topTable = (AxxMBTableMBean)MBeanProxy.createInstance(topTableRef.getMoid(), LinkManager.getManagementServer());
                    // Rows come in batches of 25; rows carrying an exception are skipped without
                    // feedback.
                    AxxIterator it = topTable.getRowIterator(attrs);
                    try {

                    while(it.hasNext()) {
                        Object[] o = it.next_n(25);
                        for (int i = 0; i < o.length; i++) {
                            AttributeList row = (AttributeList)o[i];
                            if (!row.containsException()) {
                                IPAddress routerId = (IPAddress)row.getValue("RouterId");
                                DiscoveryManager.log.debug("Considering router: "+routerId);

                                MOID routerEqRoot = null;
                                // A router is used only if some equipment has that IPAddress
                                // property, taking the first match; routers with no match are
                                // reported as Unknown router further down.
                                MOIDList ml = IMLookup.getEquipmentsWithProperty("IPAddress", routerId.toString());
                                if (!ml.isEmpty()) routerEqRoot = ml.getMOID(0);
                                if (null != routerEqRoot) {
                                    // A router already seen keeps its existing node, so ports
                                    // accumulate on one object; this includes this NE when its
                                    // resource id equals the router IP.
                                    TopologyNode tn = (TopologyNode)routerIdToNodeMap.get(routerId.toString());
                                    if (null == tn) {
                                        if (null != routerEqRoot) {
                                            if (DiscoveryManager.log.isDebugEnabled()) DiscoveryManager.log.debug("IP "+routerId+" resolves to NE "+IMUtil.getInstance().getLabel(routerEqRoot));
                                            tn = new TopologyNode(
                                                    routerId.toString(),
                                                    routerId.toString(),
                                                    new HashMap(),
                                                    new HashMap()
                                                    );
                                            if (DiscoveryManager.log.isDebugEnabled()) DiscoveryManager.log.debug("routerIdToMap.add: "+routerId+" | "+tn.toString());
                                            routerIdToNodeMap.put(routerId.toString(), tn);
                                            if (null != routerEqRoot) glob.putNeMoidToIp(routerEqRoot, routerId.toString());
                                            if (null != routerEqRoot) glob.putIpToNeMoid(routerId.toString(), routerEqRoot);
                                            if (DiscoveryManager.log.isDebugEnabled()) DiscoveryManager.log.debug("neMoidToIp.add: "+routerEqRoot+" | "+routerId.toString()+"\n"+"ipToNeMoid.add: "+routerId.toString()+" | "+routerEqRoot);
                                        } else {
                                            fab.setOperation("Reverse lookup");
                                            fab.setText("Unable to locate equipment root for IP "+routerId);
                                            fb.updateFeedback(ne, fab);
                                        }
                                    }

                                    // Check this tables PtpConnections
                                    TableRef ptpConnectionTable = (TableRef)row.getValue("PtpConnection");
                                    String[] ptpAttrs = new String[] {
                                            "RemoteNodeId",
                                            "LocalNodeId",
                                            "AreaId",
                                            "LinkCapacity",
                                            "ProtectionStatus",
                                            "RemoteSlot",
                                            "RemotePort",
                                            "LocalSlot",
                                            "LocalPort",
                                            "Flags"
                                    };
                                    AxxMBTable.MBeanTableIterator ptpIt = new AxxMBTable.MBeanTableIterator(
                                            (AxxMBTableMBean)IMLookup.createProxy(ptpConnectionTable.getMoid()),
                                            LinkManager.getManagementServer(),
                                            ptpAttrs
                                            );
                                    DiscoveryManager.log.debug("Reading PtpConnection subtable");
                                    try {
                                        while(ptpIt.hasNext()) {
                                            // PtpConnection rows come in batches of 5, and the
                                            // iterator is closed in finally even when a row fails.
                                            Object[] ptpo = ptpIt.next_n(5);
                                            for (int j = 0; j < ptpo.length; j++) {
                                                AttributeList ptpRow = (AttributeList)ptpo[j];
                                                // Create port assuming LocalNodeId is in this table's overall scope
                                                String macId = ptpRow.getValue("LocalNodeId").toString().toUpperCase().replace(':',' ');
                                                MOID reggedMoid = glob.getEqByMac(macId);
                                                if (null != reggedMoid) {
                                                    // Nodes for local ends are found by the equipment's
                                                    // recorded IP. A new one takes the MAC string and
                                                    // resource id as its two identifiers, unlike router
                                                    // nodes, which use the IP for both.
                                                    TopologyNode sdhReceptor = (TopologyNode)routerIdToNodeMap.get(glob.getNeMoidToIp(reggedMoid));
                                                    if (null == sdhReceptor) {
                                                        sdhReceptor = new TopologyNode(macId, reggedMoid.getResourceId().getId(), new HashMap(), new HashMap());
                                                        routerIdToNodeMap.put(glob.getNeMoidToIp(reggedMoid), sdhReceptor);
                                                    }
                                                    // Port seen from the local end: remote node id,
                                                    // local slot and port, then remote slot and port,
                                                    // followed by capacity, flags and protection status.
                                                    SdhPort sdhPort = new SdhPort(
                                                            (ByteArray)ptpRow.getValue("RemoteNodeId"),
                                                            (Integer)ptpRow.getValue("LocalSlot"),
                                                            (Integer)ptpRow.getValue("LocalPort"),
                                                            (Integer)ptpRow.getValue("RemoteSlot"),
                                                            (Integer)ptpRow.getValue("RemotePort"),
                                                            (AxxEnum)ptpRow.getValue("LinkCapacity"),
                                                            (ByteArray)ptpRow.getValue("Flags"),
                                                            (AxxEnum)ptpRow.getValue("ProtectionStatus")
                                                            );
                                                    sdhReceptor.addSdhPort(sdhPort);
                                                    if (DiscoveryManager.log.isDebugEnabled()) DiscoveryManager.log.debug("Added " + sdhPort.toString() + " to: " + sdhReceptor.toString());

                                                    // Add the corresponding sdh port for my endpoint as well.
                                                    // Get the corresponding ne, translate the MAC address to equipment/ip
                                                    macId = ptpRow.getValue("RemoteNodeId").toString().toUpperCase().replace(':',' ');
                                                    // Mirrors the link on the far end so both nodes
                                                    // carry a port for it; this is skipped when the
                                                    // remote MAC is not in the scope table.
                                                    reggedMoid = glob.getEqByMac(macId);
                                                    if (null != reggedMoid) {
                                                        String _ip = glob.getNeMoidToIp(reggedMoid);
                                                        if (null == _ip) {
                                                            // With no cached IP, the equipment's CurrentIP
                                                            // attribute is read once and stored in both
                                                            // directions for later rows.
                                                            _ip = (String)LinkManager.getManagementServer().getAttribute(reggedMoid, "CurrentIP");
                                                            glob.putNeMoidToIp(reggedMoid, _ip);
                                                            glob.putIpToNeMoid(_ip, reggedMoid);
                                                        }
                                                        if (null != _ip) {
                                                            sdhReceptor = (TopologyNode)routerIdToNodeMap.get(_ip);
                                                            if (null == sdhReceptor) {
                                                                sdhReceptor = new TopologyNode(macId, _ip, new HashMap(), new HashMap());
                                                                routerIdToNodeMap.put(_ip, sdhReceptor);
                                                            }
                                                            // Same fields as the local port, with local and
                                                            // remote swapped, so the port is expressed from the
                                                            // far end.
                                                            sdhPort = new SdhPort(
                                                                    (ByteArray)ptpRow.getValue("LocalNodeId"),
                                                                    (Integer)ptpRow.getValue("RemoteSlot"),
                                                                    (Integer)ptpRow.getValue("RemotePort"),
                                                                    (Integer)ptpRow.getValue("LocalSlot"),
                                                                    (Integer)ptpRow.getValue("LocalPort"),
                                                                    (AxxEnum)ptpRow.getValue("LinkCapacity"),
                                                                    (ByteArray)ptpRow.getValue("Flags"),
                                                                    (AxxEnum)ptpRow.getValue("ProtectionStatus")
                                                                    );
                                                            sdhReceptor.addSdhPort(sdhPort);
                                                            if (DiscoveryManager.log.isDebugEnabled()) DiscoveryManager.log.debug("Added " + sdhPort.toString() + " to: " + sdhReceptor.toString());
                                                        }
                                                    }
                                                } else {
                                                    DiscoveryManager.log.debug("Found info regarding equipment not requested: "+ptpRow.getValue("LocalNodeId"));
                                                }
                                            }
                                        }
                                    } finally {
                                        if (null != ptpIt) ptpIt.close();
                                    }
                                } else {
                                    DiscoveryManager.log.debug("Found unresolvable routerId: "+routerId);
                                    fab.setOperation("Unknown router: "+routerId);
                                    fb.updateFeedback(ne, fab);
                                }
                            }
                        }
                    }
                    } finally {
                        it.close();
                    }
                    return null;
                }
            });
            // Copies the map values into an array; the order follows HashMap iteration and can
            // differ between runs.
            if (routerIdToNodeMap.isEmpty()) return null;
            TopologyNode[] _nodes = new TopologyNode[routerIdToNodeMap.size()];
            DiscoveryManager.log.debug("Creating TopologyNode array of length "+_nodes.length);
            routerIdToNodeMap.values().toArray(_nodes);
            return _nodes;
        } catch (EquipmentCommunicationException ece) {
            fab.setOperation("Error");
            fab.setText("Equipment not connected ("+ece.getMessage()+")");
            fab.setProgress(-666);
            fb.updateFeedback(ece.getRootMoid(), fab);
            return null;

        } catch (Throwable t) {
            fab.setOperation("Failed to read OSPF inferred topology data");
            fab.setText(t.getMessage());
            fab.setProgress(-666);
            fb.updateFeedback(ne, fab);

            Logger.getLogger().warn("Failed to perform discovery upload", t);

            return null;
        }
    }
    
    
    /**
     * Returns an equipment's bridge MAC in the key form used by the discovery tables. It returns
     * null for a null MOID, a missing bridge, a value that is not a MacAddress, or a communication
     * failure. An MBeanException is rethrown as EnvironmentException. It is package-private and
     * static so GlobalDiscoveryData can seed its table.
     */
    final static String getNeBridgeIdTranslated(MOID eqroot) {
        String rc = null;
        
        if (null != eqroot) {
            ManagementServer ms = LinkManager.getManagementServer();
            
            MOID bridge = null;
            // OMS846 equipment finds its bridge by querying an l1eth object under the same
            // resource; other types ask IMLookup for the bridge.
            if (eqroot.getClassname().indexOf("OMS846") != -1) {
                MOID query = new MOID(null, "l1eth", eqroot.getResourceId());
                bridge = IMLookup.queryOne(query);
            } else {
                bridge = IMLookup.getBridge(eqroot).getId();
            }
            if (null != bridge) {
                // The attribute name depends on the bridge class: SwitchMacAddress for AXXMETRO,
                // DeviceMacAddress for OMS846, and BridgeAddress otherwise.
                String macAtt = "BridgeAddress";
                if (-1<bridge.getClassname().indexOf("AXXMETRO")) {
                    macAtt = "SwitchMacAddress";
                } else if (-1<bridge.getClassname().indexOf("OMS846")) {
                    macAtt = "DeviceMacAddress";
                }
                try {
                    Object o = ms.getAttribute(bridge, macAtt);
                    if (o instanceof MacAddress) {
                        rc = ((MacAddress)o).toString();
                        
                        // Replaces colons with spaces and drops the first six characters before
                        // upper-casing. If the address prints as 00:1a:2b:3c:4d:5e, the result is
                        // 2B 3C 4D 5E.
                        rc = rc.replace(':', ' ');
                        rc = rc.substring(6).toUpperCase();
                    }
                } catch (EquipmentCommunicationException ece) {
                    // Unreachable equipment is only logged at debug level and yields null.
                    DiscoveryManager.log.debug("Communication failure to equipment "+eqroot, ece);
                } catch (MBeanException e) {
                    throw new EnvironmentException("Failed to get MAC address of bridge on "+IMUtil.getInstance().getLabel(eqroot), e);
                }
            }
        }
        
        if (DiscoveryManager.log.isDebugEnabled()) DiscoveryManager.log.debug("Converted BridgeMac for "+eqroot+"("+IMUtil.getInstance().getLabel(eqroot)+")"+"is "+rc);
        return rc;
    }
}
