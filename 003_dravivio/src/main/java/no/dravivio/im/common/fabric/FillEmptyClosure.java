package no.dravivio.im.common.fabric;

import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanAttributeInfo;
import no.dravivio.mgt.MoAttributeList;

import org.apache.commons.collections.Closure;

/**
 * Adds, to a query result row, every selectable attribute it lacks, with a null value, so all
 * rows have the same columns.
 */
public class FillEmptyClosure implements Closure {

    private final MBeanAttributeInfo[] columns;

    public FillEmptyClosure(MBeanAttributeInfo[] columns) {
        this.columns = (columns == null) ? new MBeanAttributeInfo[0] : columns;
    }

    /**
     * @param input an AttributeList or MoAttributeList; it is changed in place
     */
    public void execute(Object input) {
        AttributeList row = (input instanceof MoAttributeList) ? ((MoAttributeList) input).getAttributeList()
                                                              : (AttributeList) input;
        for (int i = 0; i < columns.length; i++) {
            String name = columns[i].getName();
            if (row.getAttribute(name) == null) {
                row.add(name, null);
            }
        }
    }
}
