package no.dravivio.im.AXXEDGE.ipx;

import no.dravivio.il.snmp.OperationMappingEntry;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.im.AXXEDGE.ip.AbstractFilterRowCreateStrategy;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;

/**
 * Row create strategy that finds a unique number
 * for the attribute FilterNumber.
 */
public class SAPGlobalFilterRowCreateStrategy extends AbstractFilterRowCreateStrategy {

    @Override
    public void init(Object[] params, SnmpAdapter adapter, OperationMappingEntry opEntry) {
    // creates an attribute with the first free filter number

    AttributeList attributes = (AttributeList) params[1];
        String tableOid = "rndIPXSapFilterGlbTable";
        String[] colOids = {"rndIPXSapFilterGlbFLnumber"
                , "rndIPXSapFilterGlbFLtype"
        };
        // The free number is searched using these two columns of the global SAP filter table. The
        // result is added to params[1] itself, so the row's attribute list carries FilterNumber.
        Integer filterNumber = findFirstFreeFilterNumber(adapter, attributes, tableOid, colOids);
        attributes.add(new Attribute("FilterNumber", filterNumber));
    }
}
