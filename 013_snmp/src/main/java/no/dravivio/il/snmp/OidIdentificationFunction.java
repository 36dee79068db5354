package no.dravivio.il.snmp;

import java.util.Properties;

import no.dravivio.common.Logger;
import no.dravivio.common.msg.SystemException;

/**
 * Identification function that reads one MIB object, named by the property "oid" (e.g.
 * &lt;serial class="no.dravivio.il.snmp.OidIdentificationFunction"&gt;&lt;var name="oid"
 * value="xSerialNumber.0"/&gt;&lt;/serial&gt;).
 */
public class OidIdentificationFunction implements IdentificationFunction {

    private static Logger log = Logger.getLogger();

    private String oid;

    public void init(Properties props) {
        oid = props.getProperty("oid");
    }

    public String getIdentificationString(SnmpAdapter adapter) {
        if (oid == null) {
            return null;
        }
        try {
            Object value = adapter.getAttribute(oid, true, null);
            return (value == null) ? null : value.toString();
        } catch (SystemException e) {
            log.debug("Could not read " + oid + " of " + adapter.getIp(), e);
            return null;
        }
    }
}
