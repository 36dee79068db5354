package no.dravivio.il.snmp;

/**
 * Converts the value of one kind of SNMP variable to its Java form and back. Converters are named
 * per type in the "types" configuration and bound to MIB objects in the "valueconverter"
 * configuration.
 */
public interface ValueConverter {

    /**
     * @param eqId the equipment type
     * @param value the SNMP variable
     * @return the Java value
     */
    Object convertToJava(String eqId, Object value);

    /**
     * @param eqId the equipment type
     * @param value the Java value
     * @param type the base syntax of the MIB object, if known
     * @param constructedType the constructed type of the MIB object, if known
     * @return the SNMP variable
     */
    Object convertToSNMP(String eqId, Object value, String type, String constructedType);
}
