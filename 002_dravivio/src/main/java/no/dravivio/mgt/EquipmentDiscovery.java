/*
 * Declares how a piece of equipment is reached and loaded: a login that can fail with
 * AxxLoginException, a discovery step, and loading managed objects as MOIDs by RID or by entry
 * data. It also answers serial number and equipment type.
 */
package no.dravivio.mgt;

import java.util.Properties;

import no.dravivio.mgt.security.AxxLoginException;

public interface EquipmentDiscovery {
    boolean connect(String username, String password, String segment, String file) throws AxxLoginException;

    boolean connect(String username, String password, String segment, String file, Properties prop) throws AxxLoginException;

    boolean validateUser() throws Exception;

    boolean discover();

    MOID load(String entry, Properties mbeans, String eName, String connStr, RID rid, boolean contextualize);

    MOID load(RID rid);

    String getSerialNumber();

    boolean isBroadcastAddress();

    String getEqType();

    boolean support(String type);

    MOID loadRoot(String entry, Properties mbeans, String eName, String connStr, RID rid);

}
