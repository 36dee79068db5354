package no.dravivio.bs.esc.v1;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.wfm.oldimpl.ModelAttribute;

/**
 * A preservation flag of the Ethernet service (CE-VLAN ID or CE-VLAN CoS preservation), set on the
 * basic page. A service of type 1 (port based) always preserves: the flag reads true for it.
 */
public class ServicePreservationAtt extends ModelAttribute {

    /** The service type that always preserves. */
    private static final int PORT_BASED_SERVICE = 1;

    public ServicePreservationAtt(String name) {
        super(name, "CREATE_ES_BASIC", Boolean.FALSE);
    }

    public Object getValue() {
        Object type = (getModel() != null) ? getModel().getValue("EsType") : null;
        if (type instanceof AxxEnum && ((AxxEnum) type).value() == PORT_BASED_SERVICE) {
            return Boolean.TRUE;
        }
        return super.getValue();
    }
}
