package no.dravivio.bs.esc.v2;

/**
 * The CE-VLAN ID to EVC mapping of the selected UNIs (second generation model); read and checked
 * as in the first generation model.
 */
public class ES_CEVlanIdMappingImpl extends no.dravivio.bs.esc.v1.ES_CEVlanIdMappingImpl {

    public ES_CEVlanIdMappingImpl(String attName, String act) {
        super(attName, act);
    }
}
