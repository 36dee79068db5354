/*
 * Builds an enumeration of display labels: value 10 is the management port, and values from 11
 * upward label DCC objects under the resource whose index part appears in a fixed index table. A
 * DCC label is added only if the first component of its index, its slot, is found to hold an SDH
 * port. The slot flag arrays are created once per createConstraint call, so each slot is probed at
 * most once per call.
 */
package no.dravivio.im.AXXEDGE.rosi;

import java.util.HashMap;
import java.util.Map;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.msg.SystemException;
import no.dravivio.common.val.AxxEnumConstraint;
import no.dravivio.common.val.AxxValueConstraint;
import no.dravivio.common.val.ConstraintRepository;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDUtil;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.MoAttributeList;
import no.dravivio.mgt.constrfac.ResourceConstraintFactory;

/**
 * Display label for a termination point (physical interface).
 */
public class OsiCircuitLabelConstraintFactory extends ResourceConstraintFactory {
    protected static final String LBL_MGMT_PORT = "mgmtPort";
    protected static final String BASE_DCCR = "dccR:";
    protected static final String BASE_DCCM = "dccM:";
    protected static final String DESCR = "";
    protected static final String CN_DCC = "no.dravivio.im.AXXEDGE.management.DCC";
    protected static final String CN_SDHPORT = "no.dravivio.im.AXXEDGE.sdh.SDHPort";

    public AxxValueConstraint createConstraint(ManagedResource resource, ConstraintRepository repository) {
        AxxEnumConstraint rc = new AxxEnumConstraint(getConstraintId());
        rc.addValue(10, LBL_MGMT_PORT, DESCR);
        populateDccEntries(rc, resource);
        return rc;
    }

    protected void populateDccEntries(AxxEnumConstraint holder, ManagedResource resource) {
        Map idxMap = getIndexMap();
        boolean[] slotChecked = getSlotsChecked();
        boolean[] slotAccept = getSlotsAccept();
        AxxIterator iterDccs =
                resource.getIterator(CN_DCC, null, null, new String[] {});
        while (iterDccs.hasNext()) {
            // DCC attribute lists are fetched from the iterator in batches of up to 10.
            Object nextN[] = iterDccs.next_n(10);
            for (int i = 0; i < nextN.length; i++) {
                MoAttributeList atts = (MoAttributeList) nextN[i];
                String idxPart = MOIDUtil.getIndexPart(atts.getMOID());
                Integer val = (Integer) idxMap.get(idxPart);
                if (val != null) {
                    if (acceptSlot(resource, idxPart, slotChecked, slotAccept)) {
                        // Index parts ending in ".2" get the "dccM:" prefix and all others get
                        // "dccR:", so "3.5.2" becomes "dccM:3.5.2".
                        String prefix = (idxPart.endsWith(".2")) ? BASE_DCCM : BASE_DCCR;
                        holder.addValue(val, prefix + idxPart, DESCR);
                    }
                }
            }
        }
    }

    /**
     * Maps each "i.j.k" string, for i 1–4, j 1–8 and k 1–2, to consecutive values from 11 with k
     * varying fastest. For example "1.1.1" maps to 11, "1.1.2" to 12, "1.2.1" to 13, and "4.8.2"
     * to 74. Each setCharAt writes a single digit, so the buffer stays five characters long.
     */
    protected Map getIndexMap() {
        Map idxMap = new HashMap();
        int cnt = 11;
        StringBuffer bf = new StringBuffer("1.1.1");
        for (int i = 1; i <= 4; i++) {
            bf.setCharAt(0, (char)(i + '0'));
            for (int j = 1; j <= 8; j++) {
                bf.setCharAt(2, (char)(j + '0'));
                bf.setCharAt(4, '1');
                idxMap.put(bf.toString(), new Integer(cnt++));
                bf.setCharAt(4, '2');
                idxMap.put(bf.toString(), new Integer(cnt++));
            }
        }
        return idxMap;
    }

    protected boolean[] getSlotsChecked() {
        return new boolean[] { false, false, false, false };
    }

    protected boolean[] getSlotsAccept() {
        return new boolean[] { false, false, false, false };
    }

    private boolean acceptSlot(ManagedResource resource, String idxStr,
            boolean[] checkFlags, boolean[] acceptFlags) {
        // The slot is the text before the first dot and indexes both flag arrays at slot minus 1.
        // Callers pass only index parts found in the map, so the slot is always 1–4.
        int idx = Integer.parseInt(idxStr.substring(0, idxStr.indexOf(".")));
        if (acceptFlags[idx - 1]) return true;
        if (!checkFlags[idx - 1]) {
            boolean isSdh = false;
            try {
                // Probes for the Description of an SDH port at index "test:<slot>.1". A non-null
                // answer accepts the slot, while a SystemException leaves it rejected.
                MOID sdhTest = new MOID(CN_SDHPORT, "test:" + idx + ".1", resource.getRID());
                Object test = resource.getAttribute(sdhTest, "Description");
                isSdh = (test != null);
            } catch (SystemException e) {
                // ignore - not an sdh port
            }
            checkFlags[idx - 1] = true;
            acceptFlags[idx - 1] = isSdh;
            return isSdh;
        }
        return false;
    }
}
