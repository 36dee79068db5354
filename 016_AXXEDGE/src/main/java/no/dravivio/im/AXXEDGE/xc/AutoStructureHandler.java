/*
 * Automatically adds and removes SDH structuring (TUG3, AUG1 and AUG4 levels) around the
 * termination points of a cross-connect, and puts the ports of the involved slots into AdminStatus
 * 1. On create, the TPs are taken from the cross-connect's attribute list; each TP is turned into
 * a TP MOID, and the code climbs the SP_INFO chain until it reaches an existing structuring point.
 * It then writes the pending Structure values top-down. On delete, each TP side is parsed from the
 * cross-connect index, and the code climbs upward writing Structure 1 on each structuring point
 * and its siblings. A wildcard query then runs under the highest level reached. Both SP_INFO and
 * SO_MAP are static but filled by the constructor, which every instance method depends on.
 */
package no.dravivio.im.AXXEDGE.xc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import no.dravivio.common.Logger;
import no.dravivio.common.feature.FeatureList;
import no.dravivio.common.msg.RemoteException;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.il.snmp.SnmpResource;
import no.dravivio.im.AXXEDGE.IMC;
import no.dravivio.im.AXXEDGE.slot.ShelfUtil;
import no.dravivio.im.common.CBKLM;
import no.dravivio.im.common.SPCBKLM;
import no.dravivio.im.common.xc.XcConstants;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanContext;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDUtil;
import no.dravivio.mgt.query.AnyElement;
import no.dravivio.mgt.query.QueryPath;
import no.dravivio.mgt.query.QueryPathElement;

/**
 * Class AutoStructureHandler
 * A utility class for XCHandler.
 */
public class AutoStructureHandler implements XcConstants, IMC {
    private static Logger log = no.dravivio.common.Logger.getLogger();

    /**
     * Compared with the raw SdhRate value from getStmRate. STMRATE_STM1 stops the climb below AUG4
     * and suppresses AUG1 siblings, and only STMRATE_STM16 yields AUG4 siblings.
     */
    private static final int STMRATE_STM1 = 1;
    private static final int STMRATE_STM16 = 3;
    /**
     * Constructor AutoStructureHandler
     */
    public AutoStructureHandler() {
        // Repopulates the shared static maps on every construction with the same keys, so repeated
        // construction leaves them unchanged. The SP_INFO chain is TU12/TUG2/TU3 to TUG3,
        // TUG3/VC4/AU4 to AUG1, and AUG1/AU4_4c to AUG4; the second element is the OID prefix of
        // the parent.
        SP_INFO.put("no.dravivio.im.AXXEDGE.sdh.TU12", new String[]{"no.dravivio.im.AXXEDGE.sdh.TUG3", "tug3:"});
        SP_INFO.put("no.dravivio.im.AXXEDGE.sdh.TUG2", new String[]{"no.dravivio.im.AXXEDGE.sdh.TUG3", "tug3:"});
        SP_INFO.put("no.dravivio.im.AXXEDGE.sdh.TU3", new String[]{"no.dravivio.im.AXXEDGE.sdh.TUG3", "tug3:"});

        SP_INFO.put("no.dravivio.im.AXXEDGE.sdh.TUG3", new String[]{"no.dravivio.im.AXXEDGE.sdh.AUG1", "aug1:"});
        SP_INFO.put("no.dravivio.im.AXXEDGE.sdh.VC4", new String[]{"no.dravivio.im.AXXEDGE.sdh.AUG1", "aug1:"});
        SP_INFO.put("no.dravivio.im.AXXEDGE.sdh.AU4", new String[]{"no.dravivio.im.AXXEDGE.sdh.AUG1", "aug1:"});

        SP_INFO.put("no.dravivio.im.AXXEDGE.sdh.AUG1", new String[]{"no.dravivio.im.AXXEDGE.sdh.AUG4", "aug4:"});
        SP_INFO.put("no.dravivio.im.AXXEDGE.sdh.AU4_4c", new String[]{"no.dravivio.im.AXXEDGE.sdh.AUG4", "aug4:"});

        // SO_MAP holds, keyed by child class, the value written into the parent's Structure
        // attribute so that the child can exist. For example, a TU12 requires Structure 3 on its
        // TUG3.
        SO_MAP.put("no.dravivio.im.AXXEDGE.sdh.TU12", new Integer(3));
        SO_MAP.put("no.dravivio.im.AXXEDGE.sdh.TUG2", new Integer(3));
        SO_MAP.put("no.dravivio.im.AXXEDGE.sdh.TU3", new Integer(2));
        SO_MAP.put("no.dravivio.im.AXXEDGE.sdh.TUG3", new Integer(3));
        SO_MAP.put("no.dravivio.im.AXXEDGE.sdh.VC4", new Integer(3));
        SO_MAP.put("no.dravivio.im.AXXEDGE.sdh.AU4", new Integer(2));
        SO_MAP.put("no.dravivio.im.AXXEDGE.sdh.AUG1", new Integer(6));
        SO_MAP.put("no.dravivio.im.AXXEDGE.sdh.AU4_4c", new Integer(2));
    }

    /**
     * Method ensureStructured
     */
    public void ensureStructured(MBeanContext context, int xcType, AttributeList list) {
        // All TPs are structured before any port's admin status is touched, so the ports are
        // enabled only after their structuring has been written.
        SPCBKLM[] tpList = getTPsToCheck(xcType, list);
        for (int i=0; i<tpList.length; i++) ensureStructured(context, tpList[i]);
        ensureAdminStatusInService(context, tpList);
    }

    /**
     * call by ensureStructured
     */
    private void ensureAdminStatusInService(MBeanContext context, SPCBKLM[] tpList) {
        // Skips empty TPs. For each remaining TP it finds the slot class, reads the slot's
        // ExpectedModule, and uses ShelfUtil to decide whether the port is an SDHPort or a
        // PDHPort. A port whose type matches neither, or a slot with no expected module, is left
        // alone.
        for (int i=0; i<tpList.length; i++) {
            if (!tpList[i].isEmpty()) {
                try {
                    SnmpResource snmpRes = (SnmpResource)context.getResource();
                    Integer slotNr = tpList[i].getSlot(); //slot
                    Integer portNr = tpList[i].getPort(); //port 
                    String slotOid = "slot:" + slotNr;
                    String slotCls = getSlotClass(snmpRes, slotNr.intValue()); //only slotNr needed
		    MOID slot = new MOID(slotCls, slotOid, snmpRes.getRID());
		    try {
                        // A RemoteException here silently moves on to the next TP, while any other
                        // exception (for example a failed cast) is caught by the outer handler and
                        // logged.
                        Integer expMod = (Integer)snmpRes.getAttribute(slot, "ExpectedModule");
                        if (expMod != null) {
                            MOID port = null;
                            if (ShelfUtil.isSDHPort(expMod, portNr)) {
                                //sdh:SlotNumber.PortNumber
                                String oid = "sdh:" + tpList[i].getSlot() + "." + portNr;
                                port = new MOID("no.dravivio.im.AXXEDGE.sdh.SDHPort", oid, snmpRes.getRID());
                            } else if (ShelfUtil.isPDHPort(expMod, portNr)) {
                                //pdh:SlotNumber.PortNumber
                                String oid = "pdh:" + tpList[i].getSlot() + "." + portNr;
                                port = new MOID("no.dravivio.im.AXXEDGE.pdh.PDHPort", oid, snmpRes.getRID());
                            }
                            if (port != null) { //found port, check whether it needs to be adminstatued...
                                Integer current_status = (Integer)snmpRes.getAttribute(port, "AdminStatus");
                                // Writes only when the current value is readable and differs from
                                // 1, so a port already at 1 causes no set.
                                if (current_status != null && current_status.intValue() != 1) {
                                    snmpRes.setAttribute(port, "AdminStatus", new Integer(1));
                                }
                            }
                        }
                    } catch (RemoteException re) { 
                        // ignore exception, cont checking next tplist item. 
                    }
                } catch (Exception ex) {
                    log.error("ensurePortsEnabled failed for " + tpList[i], ex);
                }
            }
        }
    }

    /**
     * forms and returns (String) class name for corresponding slot number
     */
    private String getSlotClass(SnmpResource snmpRes, int slotNr) {
        // The axxconnect feature takes precedence over the equipment type. Under it, slot 1 maps
        // to AggregateModule, slot 2 to E1Module, and any other number to the generic slot class.
        String slotCls = null;
	FeatureList features = snmpRes.getFeatures(true);
	if (features.isEnabled("axxconnect")) { //depending on the feature
            switch (slotNr) { //based on slotNr 
                case 1: slotCls = "no.dravivio.im.AXXCONNECT.slot.AggregateModule"; break;
                case 2: slotCls = "no.dravivio.im.AXXCONNECT.slot.E1Module"; break;
                default: slotCls = "no.dravivio.im.AXXCONNECT.slot.Slot"; break;
            }            
        } else if (snmpRes.getEquipmentType().startsWith("OMS846")) {
            slotCls = "no.dravivio.im.OMS846.slot.Slot";
        } else { // standard axxedge
            slotCls = "no.dravivio.im.AXXEDGE.slot.Slot";
        }
        return slotCls;
    }

    /**
     * Does nothing when auto-unstructuring is off or the list is null. A class name ending in
     * DownWANXC gives direction 2 and any other WANXC gives 1, which getTPsToCheck uses to keep
     * only the A side or only the B side.
     */
    public void unstructureFree(MBeanContext context, MOID xcMoid, AttributeList list) {
        if (autoUnstructureEnabled(context)) {
            if (list != null) {
                boolean isWan = false;
                int dir = -1;
                if (xcMoid != null && xcMoid.getClassname().endsWith("WANXC")) {
                    isWan = true;
                    dir = xcMoid.getClassname().endsWith("DownWANXC") ? 2 : 1;
                }
                SPCBKLM[] tpList = getTPsToCheck(isWan, dir, xcMoid, list);
                for (int i=0; i<tpList.length; i++) unstructureFree(context, tpList[i]);
            }
        }
    }

    public boolean autoUnstructureEnabled(MBeanContext ctx) {
        // The presence of the axx155e feature disables auto-unstructuring regardless of the device
        // attribute.
        if (ctx.getResource().getFeatures(true).get("axx155e") != null) return false;
        try {
            MOID devMoid = new MOID("no.dravivio.im.AXXEDGE.device.Device", "device", ctx.getResource().getRID());
            AxxEnum enabled = (AxxEnum)ctx.getManagementServer().getAttribute(devMoid, "AutoUnstructureOnXcDelete");
            if (enabled == null) return false;
            // A null value, the value 2, or any exception while reading gives false; every other
            // value enables auto-unstructuring.
            return enabled.value() != 2;
        } catch (Exception ex) {
            log.warn("autoUnstructureEnabled-method failed.", ex);
            return false;
        }
    }

    /**
     * Ensures that the specified aggregate/contiguous concatenated path under specified tp is present and structured.
     */
    private void ensureStructured(MBeanContext context, SPCBKLM tp) {
        // Returns early for an empty TP, an unknown STM rate, or a TP whose SourceXcUsage is
        // already readable, meaning the TP exists.
        if (tp.isEmpty()) return;
        int stm_rate = getStmRate(context, tp);
        if (stm_rate == -1) return; // unable to determine STM-rate, break here.

        MOID tpToCreate = convertToTp(context, tp);
        if (tpExists(context, tpToCreate, "SourceXcUsage")) return;

        // Collect required entities to be structured.
        Stack applyQueue = new Stack();
        boolean stop = false;
        // Climbs one level at a time. A missing TU12 pushes Structure 3 for its TUG3; if that TUG3
        // has no readable Structure, the TUG3 becomes the TP to create and its AUG1 is examined
        // next. The climb stops at the first existing structuring point or when no higher point
        // exists.
        MOID structPnt = getStructuringPoint(tpToCreate, stm_rate);
        while (!stop) {
            StructureOperation so = findStructureOperation(structPnt, tpToCreate);
            if (so == null) {
                stop = true;
                continue;
            }
            applyQueue.push(so);   // structuring needs to be applied for tpToCreate (but first higher order)
            if (!tpExists(context, structPnt, "Structure")) {
                tpToCreate = structPnt;  // structuring for structPnt required?
                structPnt = getStructuringPoint(tpToCreate, stm_rate); // find higher structuring point.
            } else {
                stop = true;  // this structuring exists, break here (to apply pending structures).
            }
        }
        // Apply pending structure operations.
        while (!applyQueue.isEmpty()) {
            StructureOperation so = (StructureOperation)applyQueue.pop();
            if (((Integer)so.value).intValue() != ((Integer)context.getResource().getAttribute(so.moid, so.attName)).intValue()) {
                context.getResource().setAttribute(so.moid, so.attName, so.value);
            }
        }
    }

    /**
     * Find structure operation to be applied.
     */
    private StructureOperation findStructureOperation(MOID structPnt, MOID tpToCreate) {
        // A class missing from SO_MAP is logged, but an operation carrying a null value is still
        // returned.
        if (structPnt == null) return null;
        Object value = SO_MAP.get(tpToCreate.getClassname());
        if (value == null) log.error("Unable to find SO for " + tpToCreate);
        return new StructureOperation(structPnt, "Structure", value);
    }

    /**
     * Returns true if specified (container) TP exists. Return false if cannot verify it.
     */
    private boolean tpExists(MBeanContext context, MOID tpToCreate, String attName) {
        try {
            // Any Throwable is treated as non-existence, so an unreadable point is handled as
            // absent and the structuring climb continues above it.
            Object val = context.getResource().getAttribute(tpToCreate, attName, true);
            if (val == null) return false;
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Returns MOID (TP) to structure based on specified SPCBKLM.
     */
    private MOID convertToTp(MBeanContext ctx, SPCBKLM tp) {
        // Maps CBKLM layers 1 to 4 to TU12, TU3, AU4 and AU4_4c. The MOID index is the slot, the
        // port and the CBKLM text joined by dots.
        Integer slot = tp.getSlot();
        Integer port = tp.getPort();
        CBKLM cbklm = tp.getCbklm();
        String cn = null;
        String oid = null;
        int layer = cbklm.getLayer();  // TBD: ignoring N??
        switch (layer) {
            case 1: cn = "no.dravivio.im.AXXEDGE.sdh.TU12"; oid = "tu12:"; break;
            case 2: cn = "no.dravivio.im.AXXEDGE.sdh.TU3"; oid = "tu3:"; break;
            case 3: cn = "no.dravivio.im.AXXEDGE.sdh.AU4"; oid = "au4:"; break;
            case 4: cn = "no.dravivio.im.AXXEDGE.sdh.AU4_4c"; oid = "au44c:"; break;
        }
        return new MOID(cn, oid + slot + "." + port + "." + cbklm, ctx.getResource().getRID());
    }

    /**
     * Remove unnecessary sructure parts from specified tp.
     */
    public void unstructureFree(MBeanContext context, SPCBKLM tp) {
        // Climbs from the TP, writing Structure 1 (the forced set) on each structuring point and
        // on all its siblings. The climb stops when there is no higher point, when a level has no
        // siblings, or when any write throws.
        if (tp.isEmpty()) return;
        SnmpResource snmpRes = (SnmpResource)context.getResource();

        int stm_rate = getStmRate(context, tp);
        if (stm_rate == -1) return; // unable to determine STM-rate, break here.

        List<MOID> unstructured_roots = new ArrayList<MOID>();
        MOID startPoint = convertToTp(context, tp);
        boolean stop = false;
        while (!stop) {
            // 0. Get structuring point for startPoint.
            MOID structurePoint = getStructuringPoint(startPoint, stm_rate);
            if (structurePoint == null) {  // no structuring points available
                stop = true;
                continue;
            }
            try {
                // 1a. Remove structuring of structurePoint.
                snmpRes.setAttribute(structurePoint, "Structure", new Integer(1), true);
                // 1b. Add as root for unstructure audit.
                unstructured_roots.clear();
                unstructured_roots.add(structurePoint);

                // 2. Remove structuring for sibling structuring points (if any).
                MOID[] siblings = getSiblings(structurePoint, stm_rate);
                if (siblings.length == 0) stop = true; // no need to loop for structuring points above this point - break here ignore next iteration.
                for (int i=0; i<siblings.length; i++) {
                    snmpRes.setAttribute(siblings[i], "Structure", new Integer(1), true);
                    unstructured_roots.add(siblings[i]);
                }
                startPoint = structurePoint;
            } catch (Throwable t) {
                stop = true;
            }  
        } // while estructuring
        // Each root is queried with a wildcard child element. The result is discarded, so only the
        // query's effect on the resource matters.
        for (int i=0; i<unstructured_roots.size(); i++) {
            MOID next = unstructured_roots.get(i);
            snmpRes.queryMBeans(new QueryPath(new QueryPathElement[] {new QueryPathElement(null, null, null, next, null), new AnyElement()}));
        }
    }

    /**
     * Returns STM rate (STMRATE_STM1, STMRATE_STM4 or STMRATE_STM16).
     * Returns -1 if unable to determine rate.
     */
    private int getStmRate(MBeanContext context, SPCBKLM tp) {
        // Reads SdhRate from the SDHPort at slot.port with the forced-read flag. A RemoteException
        // or a non-Integer value gives -1, and the callers then skip the TP.
        SnmpResource snmpRes = (SnmpResource)context.getResource();
        MOID sdhGhost = new MOID("no.dravivio.im.AXXEDGE.sdh.SDHPort", "sdh:" + tp.getSlot() + "." + tp.getPort(), context.getResource().getRID());
        Object test = null;
        try {
            test = snmpRes.getAttribute(sdhGhost, "SdhRate", true);
        } catch (RemoteException re) {}
        if (test != null && test instanceof Integer) return ((Integer)test).intValue();
        return -1;
    }

    /**
     * Returns next structuring point from startPoint.
     * Returns null if unable to do so.
     */
    private MOID getStructuringPoint(MOID startPoint, int stm_rate) {
        MOID rc = null;
        // Classes without an SP_INFO entry (such as AUG4) have no higher point, which ends both
        // climbs. On STM-1 the climb also ends at AUG1, because AUG4 is not used.
        String[] spInfo = (String[])SP_INFO.get(startPoint.getClassname());
        if (spInfo == null) {
            log.debug("getStructuringPoint. No SP for TP " + startPoint);
            return null;
        }
        if (stm_rate == STMRATE_STM1 && spInfo[0].endsWith("AUG4")) return null;  // cont. looking for sp?
        int split_idx = 0;
        String prefix = null;
        if (spInfo[0].endsWith("TUG3")) {
            split_idx = 9;
            prefix = ".0.0";
        } else if (spInfo[0].endsWith("AUG1")) {
            split_idx = 7;
            prefix = ".0.0.0";
        } else if (spInfo[0].endsWith("AUG4")) {
            split_idx = 5;
            prefix = ".0.0.0.0";
        }
        String spOid = MOIDUtil.getIndexPart(startPoint);
        // Keeps a fixed number of leading characters of the index and pads the rest with zeros.
        // For example, index 3.1.1.2.3.1.1 of a TU12 becomes tug3:3.1.1.2.3.0.0, and its TUG3
        // index cut at 7 characters becomes aug1:3.1.1.2.0.0.0.
        spOid = spInfo[1] + spOid.substring(0, split_idx) + prefix;
        rc = new MOID(spInfo[0], spOid, startPoint.getResourceId());
        return rc;
    }

    /**
     * Returns siblings (i.e. same structuring point, different k-value) for specified structuring point.
     */
    private MOID[] getSiblings(MOID structPnt, int stm_rate) {
        // Locates the varying digit by its distance from the end of the index and substitutes
        // every other value. TUG3 siblings are built for every rate, AUG1 siblings except on
        // STM-1, and AUG4 siblings only on STM-16; in all other cases an empty array is returned.
        ArrayList holder = new ArrayList();
        String clName = structPnt.getClassname();
        String clOid = MOIDUtil.getOidWithoutIndex(structPnt);
        String spIdx = MOIDUtil.getIndexPart(structPnt);

        if (clName.endsWith("TUG3")) {
            // For tug3:3.1.1.2.3.0.0 the index is 13 characters long, so kPos is 8, k is 3, and
            // the siblings are ...2.1.0.0 and ...2.2.0.0.
            int kPos = spIdx.length() - 5;
            int kVal = Integer.parseInt(spIdx.substring(kPos, kPos+1));
            for (int i=1; i<=3; i++) {
                if (kVal == i) continue;
                String sibIdx = spIdx.substring(0, kPos) + i + ".0.0";
                MOID m = new MOID(clName, clOid + sibIdx, structPnt.getResourceId());
                holder.add(m);
            }
        } else if (clName.endsWith("AUG1") && stm_rate != STMRATE_STM1) {
            // For aug1:3.1.1.2.0.0.0, bPos is 6 and b is 2, giving siblings with b equal to 1, 3
            // and 4.
            int bPos = spIdx.length() - 7;
            int bVal = Integer.parseInt(spIdx.substring(bPos, bPos+1));
            for (int i=1; i<=4; i++) {
                if (bVal == i) continue;
                String sibIdx = spIdx.substring(0, bPos) + i + ".0.0.0";
                MOID m = new MOID(clName, clOid + sibIdx, structPnt.getResourceId());
                holder.add(m);
            }
        } else if (clName.endsWith("AUG4") && stm_rate == STMRATE_STM16) {
            // For aug4:3.1.1.0.0.0.0, cPos is 4 and c is 1, giving siblings with c equal to 2, 3
            // and 4.
            int cPos = spIdx.length() - 9;
            int cVal = Integer.parseInt(spIdx.substring(cPos, cPos+1));
            for (int i=1; i<=4; i++) {
                if (cVal == i) continue;
                String sibIdx = spIdx.substring(0, cPos) + i + ".0.0.0.0";
                MOID m = new MOID(clName, clOid + sibIdx, structPnt.getResourceId());
                holder.add(m);
            }
        }
        MOID[] rc = new MOID[holder.size()];
        rc = (MOID[])holder.toArray(rc);
        return rc;
    }

    /**
     * Returns array of SPCBKLM objects to perform the auto structuring (for).
     */
    private SPCBKLM[] getTPsToCheck(int xcType, AttributeList list) {
        // The TPs to check depend on the cross-connect type: type 68 reads A, Protection and the B
        // of each leg, type 72 reads only B and Protection, and every other type reads A2, B2, A,
        // B and Protection.
        ArrayList<SPCBKLM> holder = new ArrayList<SPCBKLM>();
        SPCBKLM tpAVal = null;
        SPCBKLM tpBVal = null;
        SPCBKLM tpPVal = null;
        switch (xcType) {
            case 68:
                tpAVal = (SPCBKLM)list.getValue("A");
                if (tpAVal != null) holder.add(tpAVal);
                tpPVal = (SPCBKLM)list.getValue("Protection");
                if (tpPVal != null) holder.add(tpPVal);
                List<AttributeList> legs = (List<AttributeList>)list.getValue("Legs");
                if (legs != null) {
                    for (AttributeList leg : legs) {
                        SPCBKLM tpLeg = (SPCBKLM)leg.getValue("B");
                        holder.add(tpLeg);
                    }
                }
                break;
            case 72:
                Integer sB = (Integer)list.getValue("SlotB");
                Integer pB = (Integer)list.getValue("PortB");
                CBKLM cB = (CBKLM) list.getValue("CBKLMB");
                // Builds B from separate slot, port and CBKLM attributes in slash form; B is added
                // only when CBKLMB is present.
                if (cB != null) tpBVal = new SPCBKLM(sB + "/" + pB + "/" + cB.toString());
                Integer sP = (Integer)list.getValue("SlotProtection");
                Integer pP = (Integer)list.getValue("PortProtection");
                CBKLM cP = (CBKLM) list.getValue("CBKLMProtection");
                if (cP != null) tpPVal = new SPCBKLM(sP + "/" + pP + "/" + cP.toString());
                // Falls back to a ready-made Protection value when the separate protection
                // attributes give none.
                if (tpPVal == null) tpPVal = (SPCBKLM)list.getValue("Protection");
                if (tpBVal != null) holder.add(tpBVal);
                if (tpPVal != null) holder.add(tpPVal); 
                break;
            default:
                tpAVal = (SPCBKLM)list.getValue("A");
                tpBVal = (SPCBKLM)list.getValue("B");
                SPCBKLM tpA2Val = (SPCBKLM)list.getValue("A2");
                if (tpA2Val != null) holder.add(tpA2Val); 
                SPCBKLM tpB2Val = (SPCBKLM)list.getValue("B2");
                if (tpB2Val != null) holder.add(tpB2Val); 
                tpPVal = (SPCBKLM)list.getValue("Protection");
                if (tpAVal != null) holder.add(tpAVal); 
                if (tpBVal != null) holder.add(tpBVal);
                if (tpPVal != null) holder.add(tpPVal);
                break;
        }
        return holder.toArray(new SPCBKLM[holder.size()]);
    }

    /**
     * Returns array of SPCBKLM objects (for specifed xcMoid incl. corresponding protection info).
     */
    private SPCBKLM[] getTPsToCheck(boolean isWan, int dir, MOID xcMoid, AttributeList list) {
        String xcOid = MOIDUtil.getIndexPart(xcMoid);
        int split_idx = 0;
        // Finds the seventh dot of the cross-connect index. For example,
        // 3.1.1.2.3.1.1.4.2.1.1.1.1.1 splits at position 13 into A 3.1.1.2.3.1.1 and B
        // 4.2.1.1.1.1.1.
        for (int i=0; i<7; i++) split_idx = xcOid.indexOf(".", split_idx+1);
        String a_xc = xcOid.substring(0, split_idx);
        String b_xc = xcOid.substring(split_idx+1);
        String p_xc = null;
        if (list != null) {
            try {
                Integer slotTest = (Integer)list.getValue("SlotProtection");
                Integer portTest = (Integer)list.getValue("PortProtection");
                CBKLM cbklmTest = (CBKLM)list.getValue("CBKLMProtection");
                if (slotTest != null && portTest != null && cbklmTest != null) {
                    p_xc = slotTest + "." + portTest + "." + cbklmTest.toString();
                }
            } catch (Exception ex) {}
        }
        ArrayList holder = new ArrayList();
        boolean includeA = true;
        boolean includeB = true;
        if (isWan) {  // only the A or B side is included, depending on direction; the other side remains intact.
            includeA = (dir == 2);
            includeB = (dir == 1);
        }
        if (includeA) holder.add(stringToSPCBKLM(a_xc));
        if (includeB) holder.add(stringToSPCBKLM(b_xc));
        // The protection TP is added whenever all three protection attributes are present,
        // regardless of the WAN direction.
        if (p_xc != null) holder.add(stringToSPCBKLM(p_xc));
        SPCBKLM[] rc = new SPCBKLM[holder.size()];
        rc = (SPCBKLM[])holder.toArray(rc);
        return rc;
    }

    /**
     * Takes the slot from the text before the first dot and the port from the text between the
     * first two dots, and builds the CBKLM from the remainder. For example, 3.1.1.2.3.1.1 gives
     * slot 3, port 1 and CBKLM 1.2.3.1.1. Any piece that fails to parse keeps its default of 0 or
     * an empty CBKLM, and a null string gives an empty SPCBKLM.
     */
    public SPCBKLM stringToSPCBKLM(String str) {
        // 1.0.1.1.1.1 OR 12.1.1.1.1 OR 1/1/1/1/1 OR 1.1.1.0.0
        int slot = 0;
        int port = 0;
        CBKLM cbklm = new CBKLM();
        if (str != null) {
            int dot1 = 1;
            int dot2 = 3;
            // SLOT
            try {
                dot1 = str.indexOf('.');
                slot = Integer.parseInt(str.substring(0, dot1));
            } catch (Exception e) {}
            // PORT
            try {
                dot2 = str.indexOf('.', dot1+1);
                port = Integer.parseInt(str.substring(dot1+1, dot2));
            } catch (Exception e) {}
            // CBKLM
            try {
                cbklm = new CBKLM(str.substring(dot2+1));
            } catch (Exception e) {}
            return new SPCBKLM(slot, port, cbklm);
        }
        return new SPCBKLM();
    }

    /**
     * Shared by all instances and keyed by the TP class name. Each value is a two-element array
     * holding the parent structuring-point class and that parent's OID prefix.
     */
    private static final HashMap SP_INFO = new HashMap(); // <TP,String[2]{CN,BaseOid}>
    private static final HashMap SO_MAP = new HashMap(); // <classname,Integer(structure)>

    /**
     * One pending write of an attribute value to a structuring point, queued by ensureStructured
     * and applied when it is popped from the stack.
     */
    class StructureOperation {
        private MOID moid = null;
        private String attName = null;
        private Object value = null;

        public StructureOperation(MOID m, String att, Object val) {
            // Builds a fresh MOID from the class name, object id and resource id of the given
            // MOID.
            moid = new MOID(m.getClassname(), m.getObjectId().getId(), m.getResourceId());
            attName = att;
            value = val;
        }
    } // [ CLASS: StructureOperation ]

} // AutoStructureHandler
// [ CLASS: AutoStructureHandler ]
