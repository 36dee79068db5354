package no.dravivio.mgt;

import java.util.Set;

/**
 * A managed resource that is a network element reached by IP.
 */
public interface NetworkElementResource {

    /**
     * The IP address the NE is managed on.
     */
    String getMainIp();

    /**
     * Other IP addresses of the NE.
     */
    Set getIpAliases();
}
