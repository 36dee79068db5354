/*
 * Before a UNI list row is added, replaces the selected Uni reference with UniSlot, UniPort and
 * Index attributes.
 */
package no.dravivio.im.AXXEDGE.es;

import no.dravivio.common.val.AxxMOIDEnum;
import no.dravivio.il.snmp.OperationMappingEntry;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.im.AXXEDGE.SendAVCAddRowStrategy;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDUtil;

public class UniListAddRowStrategy extends SendAVCAddRowStrategy {

    @Override
    public void init(Object[] params, SnmpAdapter adapter, OperationMappingEntry opEntry) {
        super.init(params, adapter, opEntry);

        // Tweak input parameters
        AttributeList attributes = (AttributeList) params[1];
        // - Replace Uni with UniSlot, UniPort and Index
        AxxMOIDEnum uni = (AxxMOIDEnum) attributes.removeAttribute("Uni").getValue();
        // params[1] must hold a Uni attribute whose label is a MOID; otherwise this throws
        // NullPointerException or ClassCastException.
        MOID uni_moid = (MOID) uni.getLabel();
        int uni_slot = MOIDUtil.parseIntIndexAt(uni_moid, 1);
        int uni_port = MOIDUtil.parseIntIndexAt(uni_moid, 2);
        // Each slot counts 16 ports, so slot 2 port 3 gives (2 - 1) * 16 + 3 = 19 and slot 1 port
        // 1 gives 1.
        int uni_idx = (uni_slot - 1) * 16 + uni_port;
        attributes.add("UniSlot", new Integer(uni_slot));
        attributes.add("UniPort", new Integer(uni_port));
        attributes.add("Index", new Integer(uni_idx));
    }
}
