package no.dravivio.mgt.util;

import org.apache.commons.collections.Transformer;

import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;

/**
 * Keeps only the named attributes of an AttributeList: gives a new list of them, in the order the
 * names are given. Names the list does not have are left out. A row that is not an AttributeList
 * (e.g. a single selected value) passes unchanged.
 */
public class ColumnNameFilter implements Transformer {
    private final String[] names;

    /**
     * @param names the attributes kept; null keeps all
     */
    public ColumnNameFilter(String[] names) {
        this.names = names;
    }

    public Object transform(Object input) {
        if (!(input instanceof AttributeList)) {
            return input;
        }
        AttributeList list = (AttributeList) input;
        if (names == null || list == null) {
            return list;
        }
        AttributeList result = new AttributeList();
        for (int i = 0; i < names.length; i++) {
            Attribute att = list.getAttribute(names[i]);
            if (att != null) {
                result.add(att);
            }
        }
        return result;
    }
}
