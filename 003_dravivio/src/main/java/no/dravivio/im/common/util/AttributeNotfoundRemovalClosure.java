package no.dravivio.im.common.util;

import java.util.Iterator;

import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AttributeNotFoundException;
import no.dravivio.mgt.MoAttributeList;

import org.apache.commons.collections.Closure;

/**
 * Removes from an attribute list the attributes whose value is an AttributeNotFoundException
 * (attributes the object does not have), leaving the ones that were read.
 */
public class AttributeNotfoundRemovalClosure implements Closure {

    /**
     * @param input an AttributeList or MoAttributeList; it is changed in place
     */
    public void execute(Object input) {
        AttributeList list = (input instanceof MoAttributeList) ? ((MoAttributeList) input).getAttributeList()
                                                                : (AttributeList) input;
        if (list == null) {
            return;
        }
        for (Iterator i = list.iterator(); i.hasNext();) {
            Attribute a = (Attribute) i.next();
            if (a.getValue() instanceof AttributeNotFoundException) {
                i.remove();
            }
        }
    }
}
