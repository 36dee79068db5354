package no.dravivio.client.gui;

import java.util.Map;

/**
 * What a {@link LogonDialog} logs on with.
 */
public interface ILogonCallback
{
    /**
     * Logs on with the values of the dialog fields (name to text); throws when the logon failed.
     */
    void logon(Map props, IStatus status) throws Exception;

    /**
     * The user gave up logging on.
     */
    void cancelLogon();

    /**
     * Whether the values suffice to try a logon.
     */
    boolean canLogon(Map props);
}
