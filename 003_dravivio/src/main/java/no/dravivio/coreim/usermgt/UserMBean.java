/*
 * Management interface of a user: its role, named string resources, permissions filtered by class
 * name, and the comma-separated Domains list.
 */
package no.dravivio.coreim.usermgt;

import java.util.List;

import no.dravivio.common.val.AxxStringEnum;
import no.dravivio.mgt.Mo;

/**
 * Defines the management interface for User MO.
 *
 */
public interface UserMBean extends Mo {
    AxxStringEnum getRole();

    void setRole(AxxStringEnum newRole);

    void setResource(String id, String data);

    String getResource(String id);

    List getPermissions(String classname);

    void setDomains(String domains);

    String getDomains();
}
