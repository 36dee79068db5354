package no.dravivio.im.common.xc;

import java.util.Iterator;

import no.dravivio.common.expr.IWhere;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;

/**
 * Selects termination points of one layer; further conditions are added as attributes.
 */
public class TpWhere extends AttributeList implements IWhere {

    private static final long serialVersionUID = 1L;

    /**
     * @param layer the layer (XcConstants layer value)
     */
    public TpWhere(int layer) {
        set("Layer", Integer.valueOf(layer));
    }

    /**
     * @return the conditions as "Name=value" joined by " AND "
     */
    public String getStatement() {
        StringBuffer sb = new StringBuffer();
        for (Iterator i = iterator(); i.hasNext();) {
            Attribute a = (Attribute) i.next();
            Object v = a.getValue();
            if (v instanceof AxxEnum) {
                v = Integer.valueOf(((AxxEnum) v).value());
            }
            if (sb.length() > 0) {
                sb.append(" AND ");
            }
            sb.append(a.getName()).append('=').append(v);
        }
        return sb.toString();
    }
}
