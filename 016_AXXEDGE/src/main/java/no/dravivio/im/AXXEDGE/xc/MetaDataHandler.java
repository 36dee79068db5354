/*
 * Answers meta-data queries with the cross-connect type codes that are supported. Codes 0 and 1
 * are always listed, plus one code for each enabled feature flag, collected once when the handler
 * is built. A query returns that list only when the "XcType" column is selected, and the where
 * clause is not consulted.
 */
package no.dravivio.im.AXXEDGE.xc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.common.EmptyIterator;
import no.dravivio.common.expr.IWhere;
import no.dravivio.common.feature.FeatureList;
import no.dravivio.im.common.xc.AbstractXcTypeHandler;
import no.dravivio.mgt.MBeanContext;

/**
 * Handler to provide meta-data on the supported cross-connect types
 */
public class MetaDataHandler extends AbstractXcTypeHandler implements XcConstants {

    /**
     * Starts as [0, 1], and the constructor appends to it; e.g. with dad_xc and bc_xc enabled it
     * becomes [0, 1, 5, 12].
     */
    private final List<Integer> XC_TYPE_LIST = new ArrayList<Integer>(Arrays.asList(new Integer[]{Integer.valueOf(0), Integer.valueOf(1)}));

    public MetaDataHandler(MBeanContext context) {
        super();
        // Features are read only here, so flags changed later do not alter the list.
        FeatureList features = context.getResource().getFeatures(true);
        if (features.isEnabled("dad_xc"))
            XC_TYPE_LIST.add(Integer.valueOf(5));
        if (features.isEnabled("ecc_xc"))
            XC_TYPE_LIST.add(Integer.valueOf(7));
        if (features.isEnabled("dc_xc"))
            XC_TYPE_LIST.add(Integer.valueOf(3));
        if (features.isEnabled("bc_xc"))
            XC_TYPE_LIST.add(Integer.valueOf(12));
        if (features.isEnabled("udc_xc"))
            XC_TYPE_LIST.add(Integer.valueOf(8));
    }

    public AxxIterator query(String[] select, IWhere where) {
        AxxIterator it = null;
        if (isSelected("XcType", select))
            it = new AxxIteratorWrapper(XC_TYPE_LIST);
        else
            it = new EmptyIterator();
        return it;
    }

    private boolean isSelected(String name, String[] select) {
        boolean res = false;
        for (int i = 0; i < select.length; ++i) {
            String s = select[i];
            if (s.equals(name)) {
                res = true;
                break;
            }
        }
        return res;
    }

}
