package no.dravivio.mgt.server.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.security.auth.Subject;

import no.dravivio.mgt.security.Password;

/**
 * Entry point of a client on the server, bound in the RMI registry: the client authenticates and
 * then opens a session with the subject it got back.
 */
public interface RemoteSessionFactory extends Remote {

    /**
     * Checks the user of the subject with the password.
     *
     * @return the authorized subject, holding the user's principals and roles and the secret
     *         one-time token that {@link #createSession} asks for
     * @throws RemoteException with the reason when the user or password is refused
     */
    Subject authenticate(Subject toAuth, Password password) throws RemoteException;

    /**
     * Opens a session for a subject that {@link #authenticate} returned.
     */
    RemoteSession createSession(Subject authorized) throws RemoteException;
}
