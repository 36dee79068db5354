package no.dravivio.mgt.util;

import org.apache.commons.collections.Closure;

import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;

/**
 * Changes one attribute of an AttributeList in place: renames it, copies it under another name,
 * or (with no destination name) removes it. A list without the attribute is left as it is.
 */
public class AttributeModifyClosure implements Closure {
    private final String source;
    private final String dest;
    private final boolean copy;

    /**
     * Renames the source attribute to dest, or removes it when dest is null.
     */
    public AttributeModifyClosure(String source, String dest) {
        this(source, dest, false);
    }

    /**
     * @param source the attribute changed
     * @param dest   the new name, or null to remove the attribute
     * @param copy   true to keep the source attribute and add its value under dest as well
     */
    public AttributeModifyClosure(String source, String dest, boolean copy) {
        this.source = source;
        this.dest = dest;
        this.copy = copy;
    }

    public void execute(Object input) {
        AttributeList list = (AttributeList) input;
        Attribute att = list.getAttribute(source);
        if (att == null) {
            return;
        }
        if (dest == null) {
            list.remove(att);
        } else if (copy) {
            list.add(new Attribute(dest, att.getValue()));
        } else {
            list.set(list.indexOf(att), new Attribute(dest, att.getValue()));
        }
    }
}
