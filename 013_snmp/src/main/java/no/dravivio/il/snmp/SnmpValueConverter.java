/*
 * Converts parameter values between Java and SNMP forms; overloads add a parameter type, a flag to
 * skip structure conversion, or a managed-object type.
 */
package no.dravivio.il.snmp;

public interface SnmpValueConverter {
	void setConfigContainer(SnmpValueConverterContainer snmpValueConverterContainer);

	Object convertToJava(String param, Object value);

	Object convertToSNMP(String param, String paramType, Object value);

	Object convertToJava(String param, Object value, boolean noStructConversion);

	Object convertToSNMP(String param, String paramType, Object value, boolean noStructConversion);

	Object convertToJava(String moType, String param, Object value);
}
