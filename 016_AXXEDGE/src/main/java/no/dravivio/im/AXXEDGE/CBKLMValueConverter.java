package no.dravivio.im.AXXEDGE;

import com.normevan.snmp.OctetString;

import no.dravivio.il.snmp.ValueConverter;
import no.dravivio.im.common.CBKLM;

/**
 * Value converter of the CBKLM objects of the AXXEDGE MIB (cross-connect ends, alarm locations):
 * five octets C, B, K, L, M on the NE, a CBKLM on the server.
 */
public class CBKLMValueConverter implements ValueConverter {

    /**
     * @return the CBKLM of a five octet string, or null for any other value
     */
    public Object convertToJava(String eqId, Object value) {
        if (!(value instanceof OctetString)) {
            return null;
        }
        byte[] bytes = ((OctetString) value).getValue();
        if (bytes == null || bytes.length != 5) {
            return null;
        }
        return new CBKLM(bytes);
    }

    /**
     * Accepts a CBKLM or its dotted text ("1.1.2.3.1").
     */
    public Object convertToSNMP(String eqId, Object value, String type, String constructedType) {
        CBKLM cbklm = (value instanceof CBKLM) ? (CBKLM) value : new CBKLM(String.valueOf(value));
        return new OctetString(cbklm.byteValue());
    }
}
