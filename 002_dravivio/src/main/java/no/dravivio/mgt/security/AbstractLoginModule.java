package no.dravivio.mgt.security;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.spi.LoginModule;

import no.dravivio.common.Logger;

/**
 * Base of the application's JAAS login modules: keeps what JAAS hands over at initialization,
 * copies an authorized subject into the login's subject, and remembers values the user typed
 * (user ids, servers) in the user preferences.
 */
public abstract class AbstractLoginModule implements LoginModule {
    private static final Logger log = Logger.getLogger();

    private Subject subject;
    private CallbackHandler callbackHandler;
    private Map sharedState;
    private Map options;

    public void initialize(Subject subject, CallbackHandler callbackHandler, Map sharedState, Map options) {
        this.subject = subject;
        this.callbackHandler = callbackHandler;
        this.sharedState = sharedState;
        this.options = options == null ? Collections.EMPTY_MAP : options;
    }

    protected Subject getSubject() {
        return subject;
    }

    protected CallbackHandler getCallbackHandler() {
        return callbackHandler;
    }

    protected Map getSharedState() {
        return sharedState;
    }

    protected Map getOptions() {
        return options;
    }

    /**
     * Adds the principals and credentials of the authorized subject to the login's subject.
     */
    protected void updateSubject(Subject authorized) {
        if (authorized == null || authorized == subject) {
            return;
        }
        if (subject == null) {
            subject = authorized;
            return;
        }
        subject.getPrincipals().addAll(authorized.getPrincipals());
        subject.getPublicCredentials().addAll(authorized.getPublicCredentials());
        subject.getPrivateCredentials().addAll(authorized.getPrivateCredentials());
    }

    private static Preferences prefs() {
        return Preferences.userNodeForPackage(AbstractLoginModule.class);
    }

    /**
     * @return the value last selected for the key, or null
     */
    protected String getDefaultValue(String key) {
        try {
            return prefs().get(key, null);
        } catch (Exception e) {
            log.debug("Failed reading preference " + key, e);
            return null;
        }
    }

    /**
     * @return the values remembered for the key, oldest first; the collection may be changed
     */
    protected Collection getPrefsList(String key) {
        List result = new ArrayList();
        try {
            Preferences node = prefs().node(key);
            for (int i = 0; ; i++) {
                String value = node.get(String.valueOf(i), null);
                if (value == null) {
                    break;
                }
                result.add(value);
            }
        } catch (Exception e) {
            log.debug("Failed reading preference list " + key, e);
        }
        return result;
    }

    /**
     * Remembers the values for the key, and the selected one as its default (when not null).
     */
    protected void setPrefsList(String key, Collection values, String selected) {
        try {
            Preferences root = prefs();
            Preferences node = root.node(key);
            node.clear();
            int i = 0;
            Iterator iter = values.iterator();
            while (iter.hasNext()) {
                Object value = iter.next();
                if (value != null) {
                    node.put(String.valueOf(i++), value.toString());
                }
            }
            if (selected != null) {
                root.put(key, selected);
            }
            root.flush();
        } catch (BackingStoreException e) {
            log.debug("Failed storing preference list " + key, e);
        } catch (Exception e) {
            log.debug("Failed storing preference list " + key, e);
        }
    }
}
