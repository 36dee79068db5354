package no.dravivio.mgt.security;

import javax.security.auth.callback.NameCallback;

/**
 * A name callback that must be answered with a name; a dialog does not accept it empty.
 */
public class RequiredNameCallback extends NameCallback {
    private static final long serialVersionUID = 1L;

    public RequiredNameCallback(String prompt) {
        super(prompt);
    }

    public RequiredNameCallback(String prompt, String defaultName) {
        super(prompt, defaultName);
    }
}
