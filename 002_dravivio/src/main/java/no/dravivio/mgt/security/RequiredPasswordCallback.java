package no.dravivio.mgt.security;

import javax.security.auth.callback.PasswordCallback;

/**
 * A password callback that must be answered; a dialog does not accept it empty.
 */
public class RequiredPasswordCallback extends PasswordCallback {
    private static final long serialVersionUID = 1L;

    public RequiredPasswordCallback(String prompt, boolean echoOn) {
        super(prompt, echoOn);
    }
}
