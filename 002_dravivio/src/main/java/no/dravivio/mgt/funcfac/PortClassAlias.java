package no.dravivio.mgt.funcfac;

/**
 * Port classes intentional keys - not the same as class names!
 */
public interface PortClassAlias {
	/**
	 * These values are aliases, not class names. Callers match on the string values.
	 */
	public static final String PORT_PDH_E1 = "PORT.PDH.E1";
	public static final String PORT_PDH_E3 = "PORT.PDH.E3";
}
