package no.dravivio.im.AXXEDGE.rosi;

import java.util.StringTokenizer;

import no.dravivio.il.snmp.strategy.RowCreateAndGoStrategy;
import no.dravivio.mgt.AttributeList;

public class OSIPingRowCreateStrategy extends RowCreateAndGoStrategy {
    /**
     * Overrides super method to prefix the index part with its number of elements,
     * so that index parts of different length are supported.
     */
    protected String createIndexPart(AttributeList alist, String[] indices, boolean removeIndices) {
        String rc = super.createIndexPart(alist, indices, removeIndices);
        StringTokenizer tkn = new StringTokenizer(rc, ".");
        // If super returns ".1.2.3", the three tokens give ".3.1.2.3"; an empty result gives ".0".
        return "." + tkn.countTokens() + rc;
    }
}
