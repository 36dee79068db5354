package no.dravivio.im.AXXCONNECT.pdh;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.MOIDUtil;
import no.dravivio.mgt.query.QueryPath;
import no.dravivio.mgt.query_new.GenericInstanceLoader;

/**
 * PDHPortInstanceLoader loads the E1 and E3 port instances of the device
 * and maps them to this loader's class, omitting the ports on slots whose
 * expected module is of type 1.
 *
 */
public class PDHPortInstanceLoader extends GenericInstanceLoader {
    private static final String E1_MODULE = "no.dravivio.im.AXXCONNECT.slot.Slot";
    private static final String EXPECTED_MODULE = "ExpectedModule";

    /**
     * The requested class name is ignored. E1 and E3 ports are both read, and every port is
     * reported under this loader's class.
     */
    @Override
    protected MOIDList readFromNE(String cn, QueryPath qp) {
        MOIDList ne_res = new MOIDList();
        ne_res.addAll(super.readFromNE("no.dravivio.im.AXXEDGE.pdh.E1", qp));
        ne_res.addAll(super.readFromNE("no.dravivio.im.AXXEDGE.pdh.E3", qp));

        MOIDList rc = new MOIDList();
        Map<MOID, Integer> parent = new HashMap<MOID, Integer>();
        for (Iterator<MOID> iter = ne_res.iterator(); iter.hasNext();) {
            MOID next = iter.next();
            String idx = MOIDUtil.getIndexPart(next);
            MOID overridden = new MOID(getClassName(), "pdh:" + idx,
                    getRID());
            // The parent slot MOID is built from part of the port's index together with the port's
            // own resource id.
            MOID parentMOID = new MOID(E1_MODULE, "slot:"
                    + MOIDUtil.getIndexPart(next, 1, 1), next
                    .getResourceId());
            // The expected module is cached per slot, so it is read only once for all ports on the
            // same slot.
            Integer expectedModule = parent.get(parentMOID);
            if (expectedModule == null) {
                expectedModule = (Integer) getManagedResource().getAttribute(
                        parentMOID, EXPECTED_MODULE);
                parent.put(parentMOID, expectedModule);
            }
            // skip ports on slots whose expected module is of type 1
            if (expectedModule.intValue() != 1) {
                rc.add(overridden);
            }
        }
        return rc;
    }

}
