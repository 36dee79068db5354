package no.dravivio.mgt.security;

import java.util.Collection;

import javax.security.auth.callback.Callback;

/**
 * A check run before login; problems found are added as callbacks to show to the user.
 */
public interface PreLoginCheck {

    /**
     * @param callbacks the callbacks of the login dialog, to which messages may be added
     */
    void performPreLoginCheck(Collection<Callback> callbacks);
}
