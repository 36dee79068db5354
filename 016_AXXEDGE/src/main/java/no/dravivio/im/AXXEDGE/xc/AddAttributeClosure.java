/*
 * A Closure that adds one fixed Attribute, built once in the constructor, to every AttributeList
 * passed to execute; other arguments throw ClassCastException.
 */
package no.dravivio.im.AXXEDGE.xc;

import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;

import org.apache.commons.collections.Closure;

class AddAttributeClosure implements Closure {
    private Attribute att;

    public AddAttributeClosure(String name, Object val ) {
        att= new Attribute( name, val );
    }

    public void execute(Object arg) {
        AttributeList list = (AttributeList) arg;
        list.add(att);
    }
}
