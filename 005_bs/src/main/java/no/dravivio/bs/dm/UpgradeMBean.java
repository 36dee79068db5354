/*
 * Marker interface implemented by Upgrade; it declares no members.
 */
package no.dravivio.bs.dm;

public interface UpgradeMBean {
}
