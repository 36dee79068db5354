/*
 * Picks, per slot, which interface-statistics objects to collect from the slot's expected module
 * type, and maps each object to a statistics MOID keyed by interface index. getPMObjects branches
 * on the module type. For most types it calls builders that turn port ranges into LAN, WAN or DCC
 * ids. For the mapper types it asks the resource for a WANX count and LANX layers. createPMMoid
 * reads the index from a helper MOID that shares the node's object id, using a different attribute
 * for each node class. Module types with no case go to the inherited collector.
 */
package no.dravivio.im.AXXEDGE.pm;

import no.dravivio.im.AXXEDGE.IMC;
import no.dravivio.im.common.pm.PMDataCollectorResult;
import no.dravivio.im.common.pm.PMMOID;
import no.dravivio.im.common.pm.PMMOIDList;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.MOIDUtil;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.RID;

import org.apache.log4j.Category;

public class InterfaceStatisticsCollector 
    extends no.dravivio.im.common.pm.InterfaceStatisticsCollector 
    implements CollectorConstants, IMC {

    /**
     * log4j category used for the debug traces and for the warning on module types with no case.
     */
    private static Category cat = Category.getInstance("im.AXXEDGE.pm.InterfaceStatisticsCollector");
    /** Attribute name */
    protected static final String ATTR_EXPMOD = "ExpectedModule";
    /** Attribute name */
    private static final String ATTR_IFIDX = "IfIndex";
    /** Attribute name */
    private static final String ATTR_DCCMU = "DCC_MspUsage";
    /** Attribute name */
    private static final String ATTR_DCCIP = "DCC_IpEncap";
    /** Attribute name */
    private static final String ATTR_DCCMO = "DCC_Mode";
    /** Attribute name */
    private static final String ATTR_DCCIF = "DCC_IDX";
    /** Attribute name */
    private static final String ATTR_LANIF = "LAN_IDX";
    /** Attribute name */
    private static final String ATTR_WANIF = "WAN_IDX";
    /** Attribute name */
    protected static final String ATTR_LAYER = "Layer";

    // atributes needed to find the interface index used in the MOID
    private String DCC_IF_ATTS[] = {ATTR_DCCMU, ATTR_DCCIP, ATTR_DCCMO, ATTR_DCCIF};
    
    /**
     * A null ExpectedModule gives an empty array, and the types with a bare break also give none;
     * types with no case warn and use the parent's generic lookup. Example: type 0x03 yields DCC
     * objects for ports 1 to 8 followed by WAN ports 9 to 16.
     */
    @Override
    public PMMOID[] getPMObjects(MOID slot, ManagedResource resouce, PMDataCollectorResult res) {
        if (cat.isDebugEnabled())
            cat.debug("getPMObjects(" + slot + "," + resouce.getRID() + ")");
        PMMOIDList retval = new PMMOIDList();
        final Integer expMod = (Integer) resouce.getAttribute(slot, ATTR_EXPMOD);
        if (cat.isDebugEnabled())
            cat.debug("getPMObjects detected moduletype " + expMod);
        if (expMod != null) {
            switch (expMod.intValue()) {
                case 0x0b :
                case 0x0c :
                case 0x0e :
                case 0x0f :
                case 0x12 :
                case 0x19 :
                case 0x1a :
                case 0x1c :
                case 0x1d :
                case 0x1e :
                    break;
                case 0x02 :
                case 0x04 :
                case 0x11 :
                case 0x17 :
                case 0x18 :
                    retval.add(this.getPMObjectsFromSdh(slot, 1, 2));
                    break;
                case 0x03 :
                    retval.add(this.getPMObjectsFromSdh(slot, 1, 8));
                    retval.add(this.getPMObjectsFromWan(slot, 9, 16));
                    break;
                case 0x05 :
                case 0x20 :
                    retval.add(this.getPMObjectsFromSdh(slot, 1, 4));
                    break;
                case 0x06 :
                case 0x21 :
                    retval.add(this.getPMObjectsFromSdh(slot, 1, 1));
                    break;
                case 0x07 :
                    retval.add(this.getPMObjectsFromLan(slot, 1, 1));
                    break;
                case 0x08 :
                    retval.add(this.getPMObjectsFromLan(slot, 1, 2));
                    break;
                case 0x09 :
                    retval.add(this.getPMObjectsFromLan(slot, 1, 8));
                    break;
                case 0x0a :
                    retval.add(this.getPMObjectsFromLan(slot, 1, 4));
                    retval.add(this.getPMObjectsFromWan(slot, 5, 8));
                    break;
                case 0x10 :
                    retval.add(this.getPMObjectsFromWan(slot, 1, 8));
                    break;
                case 0x13 :
                case 0x14 :
                    retval.add(this.getPMObjectsFromMapper(slot, expMod.intValue(), resouce));
                    break;
                case 0x15 :
                case 0x1f :
                    retval.add(this.getPMObjectsFromSdh(slot, 1, 8));
                    break;
                case 0x1b :
                    retval.add(this.getPMObjectsFromConnectMapper(slot, expMod.intValue(), resouce));
                    break;
                default :
                    cat.warn("getPMObjects not optimized for module "+expMod);
                    retval.add(super.getPMObjects(slot, resouce, res));
                    break;
            }
        }
        return retval.toPMMOIDArray();
    }

    /** Returns the interface statistics MOID for the given node, keyed by its interface index.
     */
    protected MOID createPMMoid(MOID nodeMoid, ManagedResource resource) {
        final RID rid = nodeMoid.getResourceId();
        // The helper keeps the node's object id but uses the InterfaceStatistics class, and its
        // attributes hold the interface indices read below.
        MOID helper = new MOID("no.dravivio.im.AXXCOMMON.pm.InterfaceStatistics", nodeMoid.getObjectId().toString(), rid);
        final String classname = nodeMoid.getClassname();
        Integer ifIdx = null;
        if (classname.equals("no.dravivio.im.AXXEDGE.sdh.DCC")) {
            // All four DCC attributes come back from one call, so either branch below can use them
            // without another read.
            AttributeList list = resource.getAttributes(helper, DCC_IF_ATTS);
            final Integer mspu = (Integer) list.getAttribute(ATTR_DCCMU).getValue();
            final Integer ipen = (Integer) list.getAttribute(ATTR_DCCIP).getValue();
            final Integer mode = (Integer) list.getAttribute(ATTR_DCCMO).getValue();
            // Only MspUsage 3 together with IpEncap 2 and Mode 2 takes the index from the node
            // itself; any other combination uses the DCC_IDX already fetched.
            if ((mspu.intValue() == 3) && (ipen.intValue() == 2) && (mode.intValue() == 2)) {
                ifIdx = getWorkingIfIndex(nodeMoid, helper, resource);
            }
            else {
                ifIdx = (Integer) list.getAttribute(ATTR_DCCIF).getValue();
            }
        }
        else if (classname.equals("no.dravivio.im.AXXEDGE.ethernet.LANPort")) {
            ifIdx = (Integer) resource.getAttribute(helper, ATTR_LANIF);
        }
        else if (classname.equals("no.dravivio.im.AXXEDGE.ethernet.WANPort")) {
            ifIdx = (Integer) resource.getAttribute(helper, ATTR_WANIF);
        }
        else if (classname.equals("no.dravivio.im.AXXEDGE.ethernet.LANX")) {
            ifIdx = (Integer) resource.getAttribute(helper, "LANX_IDX");
            }
        else if (classname.equals("no.dravivio.im.AXXEDGE.ethernet.WANX")) {
            ifIdx = (Integer) resource.getAttribute(helper, "WANX_IDX");
        }
        // A classname matching none of the branches leaves ifIdx null, and string concatenation
        // then yields "ifidx:null".
        return new MOID("no.dravivio.im.AXXCOMMON.pm.InterfaceStatistics", "ifidx:" + ifIdx, rid);
    }

    /** Reads IfIndex from the node MOID, falling back to the helper's DCC index if that fails.
     */
    private Integer getWorkingIfIndex(MOID nodeMoid, MOID helper, ManagedResource resource){
        try{
            // Queries the MBean container with the node MOID rather than the helper; an
            // MBeanException there falls back to the helper's DCC_IDX.
            return (Integer) resource.getMBeanContainer().getAttribute(nodeMoid,ATTR_IFIDX);
        }
        catch(MBeanException ex){
            return (Integer) resource.getAttribute(helper,ATTR_DCCIF);
        }
    }

    /** Returns LAN moids according to first and last port number included in the range.
     */
    private PMMOIDList getPMObjectsFromLan(MOID slot, int first, int last) {
        PMMOIDList retval = new PMMOIDList();
        final RID rid = slot.getResourceId();
        // The slot MOID's index at position 1 supplies the slot prefix; slot 2 with ports 1 to 2
        // gives lan:2.1 and lan:2.2.
        final String slotNr = MOIDUtil.getIndexAt(slot, 1);
        for (int port = first; port <= last; port++) {
            retval.add(new PMMOID(new MOID("no.dravivio.im.AXXEDGE.ethernet.LANPort", "lan:"+slotNr+"."+port, rid)));
        }
        return retval;
    }

    /** Returns WAN moids according to first and last port number included in the range.
     */
    private PMMOIDList getPMObjectsFromWan(MOID slot, int first, int last) {
        PMMOIDList retval = new PMMOIDList();
        final RID rid = slot.getResourceId();
        // Same pattern as the LAN builder; slot 3 with ports 9 to 16 gives wan:3.9 through
        // wan:3.16.
        final String slotNr = MOIDUtil.getIndexAt(slot, 1);
        for (int port = first; port <= last; port++) {
            retval.add(new PMMOID(new MOID("no.dravivio.im.AXXEDGE.ethernet.WANPort", "wan:"+slotNr+"."+port, rid)));
        }
        return retval;
    }

    /** Returns DCC moids according to first and last port number included in the range.
     */
    private PMMOIDList getPMObjectsFromSdh(MOID slot, int first, int last) {
        PMMOIDList retval = new PMMOIDList();
        final RID rid = slot.getResourceId();
        final String slotNr = MOIDUtil.getIndexAt(slot, 1);
        // Each port yields two DCC objects, a regenerator one ending in .1 and a multiplex one
        // ending in .2; slot 2 with ports 1 to 2 gives dccR:2.1.1, dccM:2.1.2, dccR:2.2.1,
        // dccM:2.2.2.
        for (int port = first; port <= last; port++) {
            // add regenerator section
            retval.add(new PMMOID(new MOID("no.dravivio.im.AXXEDGE.sdh.DCC", "dccR:"+slotNr+"."+port+".1", rid))); 
            // add multiplex section
            retval.add(new PMMOID(new MOID("no.dravivio.im.AXXEDGE.sdh.DCC", "dccM:"+slotNr+"."+port+".2", rid)));
        }
        return retval;
    }

    /** Returns LANX and WANX moids according to the WANX count of the slot.
     */
    private PMMOIDList getPMObjectsFromMapper(MOID slot, int moduleType, 
            ManagedResource resource) {
        PMMOIDList retval = new PMMOIDList();
        final String slotNr = MOIDUtil.getIndexAt(slot, 1);
        final RID rid = slot.getResourceId();
        final String lanxOid = "lanx:"+slotNr+".";
        final String wanxOid = "wanx:"+slotNr+".";

        MOID helper = new MOID("no.dravivio.im.AXXCOMMON.pm.G826Commons", "helper:"+slotNr, rid);
        // WANX_COUNT on the slot-level helper picks the layout; a null value or any count other
        // than 0, 1, 8 or 14 returns an empty list.
        Integer mode = (Integer) resource.getAttribute(helper, "WANX_COUNT");
        MOID lanx = null;
        MOID wanx = null;
        Integer probe = null;
        if (mode != null) {
            switch(mode.intValue()) {
            case 0:
                // Count 0 adds LANX 1 and 2 without checking their layer.
                for (int i = 1; i <= 2; i++) {
                    lanx = new MOID("no.dravivio.im.AXXEDGE.ethernet.LANX", lanxOid+i, slot.getResourceId());
                    retval.add(new PMMOID(lanx));
                }
                break; 
            case 1:
                lanx = new MOID("no.dravivio.im.AXXEDGE.ethernet.LANX", lanxOid+"1", slot.getResourceId());
                // Count 1 adds LANX 1 and WANX 3 together, and only when LANX 1 reports Layer 2;
                // otherwise nothing is added.
                probe = (Integer) resource.getAttribute(lanx, ATTR_LAYER);
                if ((probe != null) && (probe.intValue() == 2)) {
                    retval.add(new PMMOID(lanx));
                    wanx = new MOID("no.dravivio.im.AXXEDGE.ethernet.WANX", wanxOid+"3", slot.getResourceId());
                    retval.add(new PMMOID(wanx));
                }
                break;
            case 8:
                // Count 8 keeps only the LANX ports that report Layer 2, while WANX 9 to 16 are
                // always added, eight in all.
                for (int i = 1; i <= 8; i++) {
                    lanx = new MOID("no.dravivio.im.AXXEDGE.ethernet.LANX", lanxOid+i, slot.getResourceId());
                    probe = (Integer) resource.getAttribute(lanx, ATTR_LAYER);
                    if ((probe != null) && (probe.intValue() == 2)) {
                        retval.add(new PMMOID(lanx));
                    }
                }
                for (int i = 9; i <= 16; i++) {
                    wanx = new MOID("no.dravivio.im.AXXEDGE.ethernet.WANX", wanxOid+i, slot.getResourceId());
                    retval.add(new PMMOID(wanx));
                }
                break;
            case 14:
                for (int i = 1; i <= 2; i++) {
                    lanx = new MOID("no.dravivio.im.AXXEDGE.ethernet.LANX", lanxOid+i, slot.getResourceId());
                    probe = (Integer) resource.getAttribute(lanx, ATTR_LAYER);
                    if ((probe != null) && (probe.intValue() == 2)) {
                        retval.add(new PMMOID(lanx));
                    }
                }
                for (int i = 9; i <= 16; i++) {
                    wanx = new MOID("no.dravivio.im.AXXEDGE.ethernet.WANX", wanxOid+i, slot.getResourceId());
                    retval.add(new PMMOID(wanx));
                }
                // Count 14 adds WANX 9 to 16 and then 19 to 24, fourteen WANX in all; the LANX
                // check covers only ports 1 and 2.
                for (int i = 19; i <= 24; i++) {
                    wanx = new MOID("no.dravivio.im.AXXEDGE.ethernet.WANX", wanxOid+i, slot.getResourceId());
                    retval.add(new PMMOID(wanx));
                }
                break;
            }
        }
        return retval;
    }

    /** Returns the layer 2 LANX moids and their WANX counterparts.
     */
    private PMMOIDList getPMObjectsFromConnectMapper(MOID slot, int moduleType, 
            ManagedResource resource) {
        PMMOIDList retval = new PMMOIDList();
        final String slotNr = MOIDUtil.getIndexAt(slot, 1);
        final String lanxOid = "lanx:"+slotNr+".";
        final String wanxOid = "wanx:"+slotNr+".";
        MOID lanx = null;
        Integer probe = null;
        // Each of LANX 1 to 4 that reports Layer 2 is added together with the WANX four positions
        // above it, so lanx:<slot>.2 brings wanx:<slot>.6; a null or other layer drops both.
        for (int i = 1; i <= 4; i++) {
            lanx = new MOID("no.dravivio.im.AXXEDGE.ethernet.LANX", lanxOid+i, slot.getResourceId());
            probe = (Integer) resource.getAttribute(lanx, ATTR_LAYER);
            if ((probe != null) && (probe.intValue() == 2)) {
                retval.add(new PMMOID(lanx));
                retval.add(new PMMOID(new MOID("no.dravivio.im.AXXEDGE.ethernet.WANX", 
                        wanxOid + (i + 4), 
                        slot.getResourceId())));
            }                
        }
        return retval;
    }
    
    /**
     * Returns slots 1 to 4 under the resource's RID as a fixed list, without asking the resource
     * which slots exist.
     */
    protected MOIDList querySlotMoids(ManagedResource resource) {
        MOIDList slotMoids = new MOIDList();
        slotMoids.add(new MOID("no.dravivio.im.AXXEDGE.slot.Slot", "slot:1", resource.getRID()));
        slotMoids.add(new MOID("no.dravivio.im.AXXEDGE.slot.Slot", "slot:2", resource.getRID()));
        slotMoids.add(new MOID("no.dravivio.im.AXXEDGE.slot.Slot", "slot:3", resource.getRID()));
        slotMoids.add(new MOID("no.dravivio.im.AXXEDGE.slot.Slot", "slot:4", resource.getRID()));
        return slotMoids;
    }
    
}
