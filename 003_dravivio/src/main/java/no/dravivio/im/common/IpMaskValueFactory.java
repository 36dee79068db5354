package no.dravivio.im.common;

import no.dravivio.il.db.XmlHelper;

/**
 * Reads an IpMask ("a.b.c.d/n") from its stored text.
 */
public class IpMaskValueFactory implements XmlHelper.XmlMBeanParser.ValueFactory {

    public Object createValue(String strval) {
        return (strval == null) ? null : new IpMask(strval);
    }
}
