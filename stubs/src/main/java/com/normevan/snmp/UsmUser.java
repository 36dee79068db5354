/*
 * Stand-in for com.normevan.snmp.UsmUser of the outside SNMP library (not served by any
 * registry). Part of a small replacement that hands the protocol work to SNMP4J.
 */
package com.normevan.snmp;

import com.normevan.snmp.usm.Authenticator;
import com.normevan.snmp.usm.Encrypter;

import java.io.Serializable;

/**
 * An SNMPv3 user of the user based security model. Only authentication (MD5 or SHA) is
 * supported; the callers pass no privacy protocol.
 */
public class UsmUser implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String userName;
    private final String authenticationPassword;
    private final Authenticator authenticator;

    /**
     * @param privacy must be null: privacy (encryption) is not supported by this replacement
     * @param privacyPassword ignored
     */
    public UsmUser(String userName, String authenticationPassword, Authenticator authenticator,
                   Encrypter privacy, String privacyPassword) {
        if (privacy != null) {
            throw new IllegalArgumentException("SNMPv3 privacy is not supported");
        }
        this.userName = userName;
        this.authenticationPassword = authenticationPassword;
        this.authenticator = authenticator;
    }

    public String getUserName() {
        return userName;
    }

    public String getAuthenticationPassword() {
        return authenticationPassword;
    }

    Authenticator getAuthenticator() {
        return authenticator;
    }
}
