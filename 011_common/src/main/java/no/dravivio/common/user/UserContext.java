package no.dravivio.common.user;

/**
 * What the system knows of the user it works for, kept among the public credentials of the
 * user's subject.
 */
public interface UserContext {

    /**
     * @return the way back to the user
     */
    CallbackObject getCallback();
}
