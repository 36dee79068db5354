/*
 * Finds candidate links between SDH ports by matching path traces and reports progress through a
 * multi-status feedback object. query reads the required DiscoverByOSPF and DiscoverByPathTrace
 * flags, resolves the NEs to examine, registers feedback stages overall and per NE, collects the
 * ports already used by existing links, and chains one result iterator per enabled method.
 * Path-trace discovery reads the transmitted and received trace of each connected port and pairs a
 * port with the one that received what it sent, skipping used ports. Each result row is a
 * link-create attribute list; this code creates no link itself.
 */
package no.dravivio.im.tplgy.link.discovery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.common.ChainedAxxIterator;
import no.dravivio.common.EmptyIterator;
import no.dravivio.common.IStatusFeedback;
import no.dravivio.common.Logger;
import no.dravivio.common.expr.IWhere;
import no.dravivio.common.msg.ApplicationException;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxStringEnum;
import no.dravivio.coreim.domain.Domain;
import no.dravivio.im.IMLookup;
import no.dravivio.im.common.Constants;
import no.dravivio.im.common.fabric.AbstractTypeHandler;
import no.dravivio.im.common.feedback.FeedbackAttributes;
import no.dravivio.im.common.feedback.IMultiStatusFeedback;
import no.dravivio.im.common.feedback.MultiStatusFeedbackDrain;
import no.dravivio.im.tplgy.link.LinkCreateInfo;
import no.dravivio.im.tplgy.link.LinkManager;
import no.dravivio.im.util.IMUtil;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.relation.RelationResult;
import no.dravivio.mgt.relation.RelationService;

import org.apache.commons.collections.FastArrayList;

public class DiscoveryManager extends AbstractTypeHandler {

    /**
     * The logger is fetched once when the class loads and shared by all instances.
     */
    public static final Logger log = Logger.getLogger();
    
    public  static final String OP_OSPF_UPLOAD = "OSPF upload";
    public  static final String OP_PATHTRACE_UPLOAD = "PathTrace extraction";
    
    static final String OP_LOADING_DATA = "Loading data";
    static final String OP_CALCULATE_LINKS = "Calculating links";

    public AxxIterator query(String[] select, IWhere where) {
        AttributeList _where = (AttributeList)where;
        // Both flags and the NE list are read before the try block, so a missing flag throws
        // IllegalArgumentException without the error status below being set.
        IMultiStatusFeedback fb = extractFeedback(_where);
        
        Boolean doOspf = extractBoolean(_where, "DiscoverByOSPF");
        Boolean doPathTrace = extractBoolean(_where, "DiscoverByPathTrace");
        
        MOIDList nes = resolveNeMoids(_where);
        
        fb.registerFeedback(IMultiStatusFeedback.MOID_OVERALL_STATUS, new String[]{"Waiting...", OP_LOADING_DATA, OP_CALCULATE_LINKS, "Completed"});
        FeedbackAttributes fbAtts = new FeedbackAttributes();
        fbAtts.setId(IMultiStatusFeedback.MOID_OVERALL_STATUS);
        fbAtts.setOperation(OP_LOADING_DATA);
        // The integer division gives 33, the first of three stages.
        fbAtts.setProgress(100/3); // 1st of 3, in progress
        fb.updateFeedback(IMultiStatusFeedback.MOID_OVERALL_STATUS, fbAtts);
        
        try {
            ChainedAxxIterator rc = new ChainedAxxIterator();
            // The chain always holds this empty iterator, so with both flags false the caller
            // still gets an iterator that yields no rows.
            rc.add(new EmptyIterator());
            String[] ops = null;
            List l = new ArrayList();
            // Auto-unboxing the Boolean flags; extractBoolean has already rejected null.
            if(doOspf) l.add(OP_OSPF_UPLOAD);
            if(doPathTrace) l.add(OP_PATHTRACE_UPLOAD);
            
            ops = (String[])l.toArray(new String[l.size()]);
            
            Iterator iter = nes.iterator();
            while(iter.hasNext()) {
                MOID ne = (MOID)iter.next();
                // Each NE is registered with only the operations that will run, in the order OSPF
                // then path trace.
                fb.registerFeedback(ne, ops);
            }
            
            // Used ports are loaded once and shared by both discovery methods.
            Map usedPort = getUsedPorts();
            if (doOspf) {
                rc.add(getLinkablePortsByOSPF(nes,usedPort, fb));
            }
            if (doPathTrace) {
                rc.add(getLinkablePortsByPathTrace(nes, usedPort, fb));
            }
            return rc;
        } catch (Exception e) {
            fbAtts.setId(IMultiStatusFeedback.MOID_OVERALL_STATUS);
            fbAtts.setOperation("Error:");
            fbAtts.setText(e.getMessage());
            // A negative progress value is written together with the "Error:" operation and the
            // exception message before the exception is wrapped and thrown.
            fbAtts.setProgress(-666);
            fb.updateFeedback(IMultiStatusFeedback.MOID_OVERALL_STATUS, fbAtts);

            throw new ApplicationException("Failed to discover links", e);
        }
    }

    private Map getUsedPorts() {
        Map rc = new HashMap();
        LinkManager mgr = (LinkManager)getFabric();
        AttributeList where = new AttributeList();
        where.set("QueryType", new Integer(Constants.TYPE_LINK));
        // Every existing link is read with only its two ports and its Id.
        AxxIterator it = mgr.query(LinkManager.KIND_LINK, new String[]{"APort", "ZPort", "Id"}, where);
        try {
            while(it.hasNext()) {
                // Rows come in batches of up to four from next_n.
                AttributeList[] atts = (AttributeList[])it.next_n(4);
                for(int i=0 ; i<atts.length ; i++) {
                    MOID a = (MOID)atts[i].getValue("APort");
                    MOID z = (MOID)atts[i].getValue("ZPort");
                    MOID id = (MOID)atts[i].getValue("Id");
                    rc.put(a, id);
                    // Both ends map to the link Id, so a port on any existing link counts as used;
                    // the finally block closes the iterator even when reading fails.
                    rc.put(z, id);
                }
            }
        } finally {
            if(null != it) it.close();
        }
        return rc;
    }

    private MOIDList resolveNeMoids(AttributeList _where) {
        MOIDList rc = null;
        MOIDList rootList = (MOIDList)_where.getValue("DiscoveryRoot");
        if(null == rootList || rootList.size() == 0 ) {
            // A missing or empty DiscoveryRoot means every NE root is examined.
            rc = IMLookup.getNeRoots();
        } else {
            rc = new MOIDList();
            Iterator it = rootList.iterator();
            while(it.hasNext()) {
                MOID moid = (MOID)it.next();
                if(moid.getClassname().equals(Domain.class.getName())) {
                    // A Domain entry expands to its NEs; any other MOID is taken as an NE as it
                    // stands.
                    rc.addAll(IMLookup.getNEs(moid));
                } else {
                    rc.add(moid);
                }
            }
        }
        
        return rc;
    }

    private Boolean extractBoolean(AttributeList _where, String attName) {
        Boolean rc = (Boolean)_where.getValue(attName);
        if(null == rc) throw new IllegalArgumentException("Missing required Boolean attribute '" + attName + "'");
        return rc;
    }

    private IMultiStatusFeedback extractFeedback(AttributeList _where) {
        Object value = (IMultiStatusFeedback)_where.getValue("StatusFeedback");
        // Without a StatusFeedback entry, progress goes to a drain that writes to standard output,
        // so callers never get a null feedback object.
        if(null == value) value = new MultiStatusFeedbackDrain(System.out);
        return (IMultiStatusFeedback)value;
    }
    
    public MOID create(AttributeList parameters, IStatusFeedback fb) throws MBeanException, IllegalArgumentException {
        throw new UnsupportedOperationException();
    }

    public AttributeList delete(MOID victim, Boolean cascade, IStatusFeedback fb) throws MBeanException, IllegalArgumentException {
        // All attributes are read before the delete so they can be returned after the MBean is
        // gone.
        AttributeList rc = LinkManager.getManagementServer().getAttributes(victim, null);
        LinkManager.getManagementServer().delete(victim);
        return rc;
    }

    public AttributeList setAttributes(MOID moid, AttributeList atts) throws MBeanException {
        LinkManager.getManagementServer().setAttributes(moid, atts);
        return atts;
    }

    public AttributeList getAttributes(MOID moid, String[] attributes) {
        AttributeList rc = null;
        try {
            // Any failure is swallowed and null is returned instead of a list.
            rc = LinkManager.getManagementServer().getAttributes(moid, attributes);
        } catch (Exception e) {
        }
        return rc;
    }

    private AxxIterator getLinkablePortsByOSPF(MOIDList nes, Map usedPorts, IMultiStatusFeedback fb) {
        return new EmptyIterator();
    }

    private AxxIterator getLinkablePortsByPathTrace(MOIDList nes, Map usedPorts, IMultiStatusFeedback fb) {
        List rc = new FastArrayList();
        
        MOIDList ports = new MOIDList();
        MOID qm = new MOID("no.dravivio.im.AXXEDGE.sdh.SDHPort", null, null);
        // Every SDHPort MBean on the server is examined; the nes list only picks who gets the
        // completion feedback further down.
        MOIDList ml = LinkManager.getManagementServer().queryMBeans(qm);
        ports.addAll(ml);
        
        Map portsBySentTrace = new HashMap();
        Map portsByReceivedTrace = new HashMap();
        Map attsByPort = new HashMap();
        Iterator it = ports.iterator();
        RelationService rs = LinkManager.getRelationService();
        while (it.hasNext()) {
            // isConnected throws ApplicationException when the Connected attribute can't be read,
            // and that call sits outside the per-port try, so one failing NE ends the whole query
            // through its catch block.
            MOID port = (MOID) it.next();
            
            AttributeList fbAtts = new AttributeList();
            fbAtts.set("Id", IMLookup.getNeMoid(port));
            fbAtts.set("Operation", OP_PATHTRACE_UPLOAD);
            fbAtts.set("Progress", new Integer(50));
            fbAtts.set("Text", "Examining " + IMUtil.getInstance().getLabel(port));
            fb.updateFeedback(IMLookup.getNeMoid(port), fbAtts);
  
            // Only interested in connected NEs.
            if (isConnected(IMLookup.getNeMoid(port))) {
                try {
                    RelationResult[] rels = rs.getReferencedMBeans("AXXRelation", 
                            "parent", 
                            port, 
                            "child", 
                            "*");
                    // Uses the first related child that has a path trace (the regenerator
                    // section). Any failure for a port, including having none, silently drops
                    // that port.
                    Object o = null;
                    for (int i = 0; o == null && i < rels.length; i++) {
                        try {
                            o = LinkManager.getManagementServer().getAttribute(rels[i].getMOID(), "PathTrace");
                        } catch (Exception e) {
                            // a child without a path trace
                        }
                    }
                    MOID ptrace = null;
                    if(o instanceof AttRef) {
                        // The PathTrace attribute may hold either an AttRef or a bare MOID; both
                        // give the MOID of the trace object.
                        ptrace = ((AttRef)o).getMoid();
                    } else {
                        ptrace = (MOID)o;
                    }
                    
                    AttributeList atts = LinkManager.getManagementServer().getAttributes(ptrace,
                            new String[] { "PathTraceTransmitted",
                                    "PathTraceReceived" });
                    portsByReceivedTrace.put(atts.getValue("PathTraceReceived"), port);
                    // Each trace value keeps only the last port seen with it, since a later put
                    // overwrites an earlier one.
                    portsBySentTrace.put(atts.getValue("PathTraceTransmitted"), port);
                    attsByPort.put(port, atts);
                } catch (Throwable t) {
                }
            }
        }
        it = portsBySentTrace.keySet().iterator();
        // The used set keeps each port in at most one proposed link within this run.
        Set used = new TreeSet();
        FeedbackAttributes fats = new FeedbackAttributes();
        Iterator iter = nes.iterator();
        while(iter.hasNext()) {
            MOID eqroot = (MOID)iter.next();
            fats.setId(eqroot);
            fats.setProgress(100);
            fats.setOperation("Completed");
            fb.updateFeedback(eqroot, fats);
        }

        fats.setId(IMultiStatusFeedback.MOID_OVERALL_STATUS);
        fats.setProgress(100 * 2 / 3); // last of 3 steps, still processing...
        fats.setOperation("Post processing");
        fb.updateFeedback(IMultiStatusFeedback.MOID_OVERALL_STATUS, fats);

        // Posts take the bar from 66 towards 99: with 3 sent traces the step is 11, giving 77, 88,
        // 99 and then 100 below; with none the step is infinite but the loop never runs.
        double step = 33.0 / (portsBySentTrace.size() * 1.0);
        double prog = 66.0;
        while (it.hasNext()) {
            prog += step;
            fats.setProgress((int)prog);
            fb.updateFeedback(fats.getId(), fats);
            Object sent = it.next();
            MOID aPort = (MOID) portsBySentTrace.get(sent);
            // Ports already on a link, or already paired in this run, are skipped as the A end.
            if (!used.contains(aPort) && !usedPorts.containsKey(aPort)) {
                // The far end is the port that received what this port sent.
                MOID zPort = (MOID) portsByReceivedTrace.get(sent);
                // Example: port P sends x and receives y, port Q sends y and receives x. At key x,
                // P becomes the A end and Q the Z end; at key y, Q is already used so no reverse
                // link is proposed.
                if (null != zPort && !zPort.equals(aPort) && !used.contains(zPort) && !usedPorts.containsKey(zPort)) {
                    AttributeList _rc = new AttributeList();
                    _rc.add("APort", aPort);
                    _rc.add("ZPort", zPort);
                    used.add(aPort);
                    used.add(zPort);
                    
                    try {
                        LinkCreateInfo lci = new LinkCreateInfo();
                        lci.setZPort(zPort);
                        lci.setAPort(aPort);
                        lci.setAdditionalInformation("Auto discovered.");
                        lci.setDirection(new AxxEnum(Constants.PTP_DIR_BIDIRECTIONAL.intValue(), "no.dravivio.im.tplgy.link.PTP:Direction"));
                        AxxEnum _layer = (AxxEnum)LinkManager.getManagementServer().getAttribute(aPort, "SdhRate");
                        AxxEnum layer = new AxxEnum("no.dravivio.im.AXXCOMMON.LayerRate");
                        // Rate values 1, 2 and 3 become 25, 26 and 27; any other value is copied
                        // unchanged.
                        switch(_layer.value()) {
                        case 1:
                            layer.setValue(25);
                            break;
                        case 2:
                            layer.setValue(26);
                            break;
                        case 3:
                            layer.setValue(27);
                            break;
                        default:
                            layer.setValue(_layer.value());
                            break;
                        }
                        lci.setLayerRate(layer);
                        AxxEnum _physMedia = (AxxEnum)LinkManager.getManagementServer().getAttribute(aPort, "SdhPhysicalInterface");
                        
                        AxxEnum physMedia = new AxxEnum("no.dravivio.im.tplgy.link.TopologyLink:PhysicalMedia");
                        // For any other interface value the media enum keeps the value it was
                        // given at construction.
                        switch(_physMedia.value()) {
                            case 1: // OPTICAL
                                physMedia.setValue(Constants.OPTICAL);
                                break;
                            case 2: // ELECTRICAL
                                physMedia.setValue(Constants.ELECTRICAL);
                                break;
                            case 3: // RADIO
                                physMedia.setValue(Constants.RADIO);
                                break;
                            default: 
                                break;
                        }
                        lci.setPhysicalMedia(physMedia);
                        lci.setUserLabel("Auto discovered");
                        _rc.setAll(lci);
                    } catch (Throwable iaee) {
                        // A failure while filling in link data keeps the row with its two ports
                        // and stores the exception under Exception instead of dropping it.
                        _rc.add("Exception", iaee);
                    }
                    _rc.set("Origin", new AxxStringEnum("discovery", "no.dravivio.im.tplgy.link.Origin"));
                    _rc.set("DiscoveredUsing", "PathTrace");
                    // These three entries are set on every row, including rows that carry an
                    // Exception.
                    _rc.set("Type", new Integer(0));
                    rc.add(_rc);
                }
            }
        }
        
        fats.setProgress(100);
        fats.setOperation("Completed");
        fb.updateFeedback(fats.getId(), fats);
        
        // The collected rows are wrapped as an iterator only after all ports have been matched.
        return new AxxIteratorWrapper(rc);
    }
    
    public static final boolean isConnected(MOID neMoid) {
        
        boolean rc = false;
        try {
            rc = ((Boolean) LinkManager.getManagementServer().getAttribute(neMoid,
                    "Connected")).booleanValue();
        } catch (MBeanException e) {
            // A read failure becomes an unchecked ApplicationException with a fixed code rather
            // than being treated as not connected.
            throw new ApplicationException(-999999999,
                    "Unable to get attribute 'Connected' from equipment root", e);
        }

        return rc;
    }

}
