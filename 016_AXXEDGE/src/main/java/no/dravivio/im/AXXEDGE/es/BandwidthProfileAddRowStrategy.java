/*
 * Fills in defaults before a bandwidth-profile row is created: CouplingFlag and RedAdmission are
 * set to 1 when the caller's attribute list lacks them.
 */
package no.dravivio.im.AXXEDGE.es;

import no.dravivio.il.snmp.OperationMappingEntry;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.mgt.AttributeList;

public class BandwidthProfileAddRowStrategy extends ReadIndexScalarAddRowStrategy {

    private static final String ATT_COUPLINGFLAG = "CouplingFlag";
    private static final String ATT_REDADMISSION = "RedAdmission";

    @Override
    public void init(Object[] params, SnmpAdapter adapter,
            OperationMappingEntry opEntry) {

        super.init(params, adapter, opEntry);

        // params[1] must be the new row's AttributeList; the defaults are added to that same list
        // after the superclass init.
        AttributeList attributes = (AttributeList) params[1];
        if (attributes.getAttribute(ATT_COUPLINGFLAG) == null) {
            attributes.add(ATT_COUPLINGFLAG, new Integer(1));
        }
        if (attributes.getAttribute(ATT_REDADMISSION) == null) {
            attributes.add(ATT_REDADMISSION, new Integer(1));
        }
    }
}
