/*
 * Adds a direct password write to the user management interface.
 */
package no.dravivio.il.uma;

public interface UmaCurrentUserMBean extends UmaUserMBean {
	void setPassword(String pw);
}
