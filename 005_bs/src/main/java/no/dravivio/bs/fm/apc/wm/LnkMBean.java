/*
 * Management interface exposing only the description that Lnk returns.
 */
package no.dravivio.bs.fm.apc.wm;

public interface LnkMBean {

    public String getDescription();

}
