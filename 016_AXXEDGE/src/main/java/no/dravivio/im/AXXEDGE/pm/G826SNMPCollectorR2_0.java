/*
 * Builds the lists of performance-monitoring object ids for one slot or VCG by turning slot, port
 * and channel numbers into dotted id strings. The PDH, SDH and VCG lookups override the inherited
 * collector. The SDH path reads A4S and A1S attributes from helper objects to decide which VC4s to
 * list. The PDH and VCG paths derive their ids from the numbers alone. The VC3 and VC4 channel
 * builders reuse one buffer, appending a nine-character suffix per channel and cutting it off
 * again.
 */
package no.dravivio.im.AXXEDGE.pm;

import no.dravivio.im.common.pm.PMMOID;
import no.dravivio.im.common.pm.PMMOIDList;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDUtil;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.RID;

public class G826SNMPCollectorR2_0 extends G826SNMPCollector {

    /**
     * Read from each group's helper; only the value 6 lets the group's four VC4 positions be
     * examined.
     */
    protected static final String ATTR_A4S = "A4S";

    /** Returns the E1s and VC12s, or the VC3s, associated with the slot.
     */
    @Override
    protected PMMOIDList getPMObjectsFromPdh(final MOID slot, final int start, final int end, final int type) {
        // Type 0 yields an E1 and a VC12 for each index, and any other type yields one VC3 per
        // index; start greater than end gives an empty list. Example: slot string "3", start 1,
        // end 2, type 0 gives e1:3.1, vc12:3.1.1.1.1.1.1, e1:3.2, vc12:3.2.1.1.1.1.1.
        PMMOIDList retval = new PMMOIDList();
        final String slotAsString = this.getSlotNrAsString(slot);
        final String e1OidString = "e1:" + slotAsString + ".";
        String vcOidString = "";
        if (type == 0) {
            vcOidString = "vc12:" + slotAsString + ".";
        } else {
            vcOidString = "vc3:" + slotAsString + ".";
        }
        for (int i = start; i <= end; i++) {
            if (type == 0) {
                retval.add(new PMMOID(new MOID("no.dravivio.im.AXXEDGE.pdh.E1", 
                                e1OidString + i, 
                                slot.getResourceId())));
                retval.add(new PMMOID(new MOID("no.dravivio.im.AXXEDGE.pdh.VC12", 
                                vcOidString + i + ".1.1.1.1.1",
                                slot.getResourceId())));
            } else {
                retval.add(new PMMOID(new MOID("no.dravivio.im.AXXEDGE.pdh.VC3", 
                                vcOidString + i + ".1.1.1.0.0",
                                slot.getResourceId())));
            }            
        }
        return retval;
    }
    
    /** Returns the VC4, RS and MS associated with the slot.
     */
    @Override
    protected PMMOIDList getPMObjectsFromSdh(final int firstPort, final int lastPort,
                                             final int stmType, 
                                             final MOID slot, final ManagedResource resource) {
        // Each port in firstPort..lastPort adds an RS and an MS, then stmType caps how many VC4
        // positions are examined, at most four groups of four.
        PMMOIDList sdhpms = new PMMOIDList();
        final RID rid = resource.getRID();
        final String slotNr = this.getSlotNrAsString(slot);
        for (int i = firstPort; i <= lastPort; i++) {
            final String sp = slotNr + "." + i;
            sdhpms.add(new PMMOID(new MOID("no.dravivio.im.AXXEDGE.sdh.RS", "rs:" + sp, rid)));
            sdhpms.add(new PMMOID(new MOID("no.dravivio.im.AXXEDGE.sdh.MS", "ms:" + sp, rid)));
            // cnt counts VC4 positions used up, including the four positions of a group skipped
            // for its A4S value, so with stmType 4 a first group whose A4S is not 6 ends the
            // search with no VC4 added.
            int cnt = 0;
            for (int c = 1; (c <= 4) && (cnt < stmType); c++) {
                final String spc = sp + "." + c;
                MOID helper = new MOID("no.dravivio.im.AXXCOMMON.pm.G826Commons", 
                        "helper:" + spc + ".0.0.0.0", rid);
                // With stmType 1 no A4S read is made and the single group is taken as 6: c=1, b=1,
                // one A1S check, cnt becomes 1 and both loops stop.
                Integer a4s = new Integer(6);
                if (stmType != 1) {
                    a4s = (Integer) resource.getAttribute(helper, ATTR_A4S);
                }
                if (a4s.intValue() != 6) {
                    cnt += 4;
                    continue;
                }
                // cnt advances for every b whether or not A1S is 3, so a position is listed as a
                // VC4 only when its helper reports 3; stmType 16 with every A4S at 6 checks c.b
                // from 1.1 to 4.4.
                for (int b = 1; (b <= 4) && (cnt < stmType); b++, cnt++) {
                    final String spcb = spc + "." + b;
                    helper = new MOID("no.dravivio.im.AXXCOMMON.pm.G826Commons", 
                            "helper:" + spcb + ".0.0.0", rid);
                    final Integer a1s = 
                        (Integer) resource.getAttribute(helper, "A1S");
                    if (a1s.intValue() == 3) {
                        sdhpms.add(new PMMOID(new MOID("no.dravivio.im.AXXEDGE.sdh.VC4", 
                                "vc4:" + spcb + ".0.0.0", rid)));
                    }
                }
            }
        }
        return sdhpms;
    }
    
    /** Returns the PM objects associated with the VCG, depending on its container type.
     */
    @Override
    protected PMMOIDList getPMObjectsFromVCG(final MOID vcg, 
                                             final int cType, 
                                             final int mType, 
                                             final ManagedResource resource) {
        // Container type 1 maps to VC12, 2 to VC3 and 3 to VC4; any other value gives an empty
        // list.
        switch (cType) {
            case 1:
                return getPMObjectsFromVCG_VC12(vcg, resource);
            case 2:
                return getPMObjectsFromVCG_VC3(vcg, mType, resource);
            case 3:
                return getPMObjectsFromVCG_VC4(vcg, mType, resource);
            default:
                return new PMMOIDList();
        }
    }
    
    
    
    /** Returns the VC12 associated with the VCG.
     */
    protected PMMOIDList getPMObjectsFromVCG_VC12(final MOID vcg, 
                                             final ManagedResource resource) {
        // The VCG's second index is passed as both ends of the port range, so the inherited WAN
        // lookup covers exactly one port.
        final int portNr = MOIDUtil.parseIntIndexAt(vcg, 2);
        return super.getPMObjectsFromWan(vcg,portNr,portNr);
    }

    /** Returns the VC3 channels associated with the VCG.
     */
    protected PMMOIDList getPMObjectsFromVCG_VC3(final MOID vcg, final int mType, 
                                                 final ManagedResource resource) {
        // Module types 0x13 and 0x1d take 21 channels, every other type 3.
        int count = 3;
        switch (mType) {    
            case 0x13:
            case 0x1d:
                count = 21;
                break;
            case 0x1a:
            case 0x1b:
            case 0x14:
                count = 3;
                break;
        }
        PMMOIDList retval = new PMMOIDList();
        final int slot = MOIDUtil.parseIntIndexAt(vcg, 1);
        final int port = MOIDUtil.parseIntIndexAt(vcg, 2);
        StringBuffer oidBuffer = new StringBuffer();
        oidBuffer.append("vc3Channel:"); //$NON-NLS-1$
        oidBuffer.append(slot).append(".");
        oidBuffer.append(port).append(".");
        // "vc3Channel:" is 11 characters, so with a one-digit slot the prefix is 15 characters for
        // a one-digit port and 16 for a two-digit one, and the cut leaves it as built.
        if (port < 10) {
            oidBuffer.setLength(15);        
        } else {
            oidBuffer.setLength(16);        
        }
        int cnt = 0;
        // Channels run c.b.k with k changing fastest until count is reached; count 3 gives 1.1.1
        // to 1.1.3, and count 21 covers all twelve of c=1, then ends at 2.3.3.
        for (int c = 1; (c <= 4) && (cnt < count); c++) {
            for (int b = 1; (b <= 4) && (cnt < count); b++) {
                for (int k = 1; (k <= 3) && (cnt < count); k++, cnt++) {
                    oidBuffer.append(c).append(".").append(b);
                    oidBuffer.append(".").append(k).append(".0.0");
                    retval.add(new PMMOID(new MOID("no.dravivio.im.AXXEDGE.ethernet.WANVC3Channel",
                            oidBuffer.toString(),vcg.getResourceId())));
                    // c, b and k are each one digit, so "c.b.k.0.0" is always nine characters and
                    // removing nine restores the prefix for the next channel.
                    oidBuffer.setLength(oidBuffer.length()-9);
                }
            }
        }
        return retval;
    }
    
    /** Returns the VC4 channels associated with the VCG.
     */
    protected PMMOIDList getPMObjectsFromVCG_VC4(final MOID vcg, final int mType, 
                                                 final ManagedResource resource) {
        // Module types 0x13 and 0x1d give seven VC4 channels, all others one.
        int count = 1;
        switch (mType) {    
            case 0x13:
            case 0x1d:
                count = 7;
                break;
            default:
                count = 1;
                break;
        }
        PMMOIDList retval = new PMMOIDList();
        final int slot = MOIDUtil.parseIntIndexAt(vcg, 1);
        final int port = MOIDUtil.parseIntIndexAt(vcg, 2);
        StringBuffer oidBuffer = new StringBuffer();
        oidBuffer.append("vc4Channel:"); //$NON-NLS-1$
        oidBuffer.append(slot).append(".");
        oidBuffer.append(port).append(".");
        if (port < 10) {
            oidBuffer.setLength(15);        
        } else {
            oidBuffer.setLength(16);        
        }
        int cnt = 0;
        // Count 1 yields only 1.1, and count 7 yields 1.1 to 1.4 and then 2.1 to 2.3; each
        // "c.b.0.0.0" suffix is nine characters, which the trailing setLength removes.
        for (int c = 1; (c <= 4) && (cnt < count); c++) {
            for (int b = 1; (b <= 4) && (cnt < count); b++, cnt++) {
                oidBuffer.append(c).append(".").append(b);
                oidBuffer.append(".").append("0.0.0");
                retval.add(new PMMOID(new MOID("no.dravivio.im.AXXEDGE.ethernet.WANVC4Channel",
                                               oidBuffer.toString(),vcg.getResourceId())));
                oidBuffer.setLength(oidBuffer.length()-9);
            }
        }
        return retval;
    }
}
