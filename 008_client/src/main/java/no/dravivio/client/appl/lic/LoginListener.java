package no.dravivio.client.appl.lic;

/**
 * Told when the user asks the {@link LoginPanel} to log on.
 */
public interface LoginListener {

    /**
     * @param loggedIn true when the user asked to log on
     */
    void loggedIn(boolean loggedIn);
}
