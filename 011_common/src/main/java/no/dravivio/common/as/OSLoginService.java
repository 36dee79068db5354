/*
 * Service whose startup tries JAAS logins with configuration entries OSLogin.1 through OSLogin.4,
 * all against one shared Subject, so principals and credentials from each entry that succeeds
 * accumulate in it. The service then marks itself ready.
 */
package no.dravivio.common.as;

import java.util.HashSet;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import no.dravivio.common.Logger;

/**
 * Performs and retains OS login context.
 */
public class OSLoginService extends DefaultBaseService {

    private static Logger log = Logger.getLogger();

    /**
     * Created writable (readOnly false) so each successful login can add its principals and
     * credentials to it.
     */
    private Subject authorized = new Subject(false, new HashSet(), new HashSet(), new HashSet());

    public OSLoginService() {
    }

    /**
     * Starts the OS login service.
     */
    @Override
    public void startup() {
        // idx takes the values 1 to 4. Any failure, LoginException or other Throwable, is logged
        // at debug level and skipped, so super.startup is always reached.
        for (int idx = 1; idx < 5; idx++) {
            try {
                LoginContext loginContext = new LoginContext("OSLogin." + idx, authorized);
                loginContext.login();
                authorized = loginContext.getSubject();
            } catch (LoginException le) {
                log.debug("", le);
            } catch (Throwable t) {
                log.debug("", t);
            }
        }
        super.startup();
    }

    /**
     * Returns the subject.
     */
    public Subject getSubject() {
        return authorized;
    }
}
