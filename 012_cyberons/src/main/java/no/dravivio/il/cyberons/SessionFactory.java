/*
 * Hands every caller the same SNMP Session, created once when the class is loaded.
 */
package no.dravivio.il.cyberons;

import com.normevan.snmp.Session;

public class SessionFactory
{
	// one session never closed
	private static Session snmpSession = new Session();

	private SessionFactory() {
	}

	public static Session getSession()
	{
		return snmpSession;
	}
}
