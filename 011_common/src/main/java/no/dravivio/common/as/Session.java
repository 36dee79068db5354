package no.dravivio.common.as;

import java.util.Date;

import javax.security.auth.Subject;

/**
 * A logged-in client session, kept as a public credential of the user's Subject.
 */
public interface Session {

    public SessionId getId();

    public Subject getSubject();

    /**
     * Releases what the session holds.
     */
    public void cleanup();

    /**
     * @return number of notifications waiting to be sent to the client
     */
    public int getNotifQueue();

    /**
     * @return number of notification subscriptions of the client
     */
    public int getNotifSubscriptions();

    public Date getLoginTime();

    public String getClientName();

    /**
     * @return the licences the session holds, as text
     */
    public String getLicenses();

    /**
     * Ends the session.
     *
     * @throws Exception when it cannot be ended
     */
    public void endSession() throws Exception;

    /**
     * Ends the session.
     *
     * @param informClient whether the client is told
     * @param logMessage why, for the log
     */
    public void endSession(boolean informClient, String logMessage);

    /**
     * @param feature a licensed feature
     * @return true when a licence of it was given to the session
     * @throws Exception when the licence service cannot be asked
     */
    public boolean acquireLicense(String feature) throws Exception;

    /**
     * @param feature a licensed feature whose licence the session gives back
     * @throws Exception when the licence service cannot be asked
     */
    public void releaseLicense(String feature) throws Exception;
}
