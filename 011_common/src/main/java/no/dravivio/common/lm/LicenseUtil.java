package no.dravivio.common.lm;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.security.auth.Subject;

import no.dravivio.common.Logger;
import no.dravivio.common.as.Session;

/**
 * Licence helpers. A subject logged in to a server holds a {@link Session}, and its licences are
 * taken from the server's licence manager through it; without a session they are taken from the
 * licence manager of this process.
 */
public class LicenseUtil {

    private static final Logger log = Logger.getLogger(ILM.CAT_LICENSE_MANAGEMENT);

    /** Licences taken here for subjects without a session, by feature. */
    private static final Map localHandles = new HashMap();

    /**
     * Takes a licence of the licence manager of this process.
     *
     * @param feature the feature
     * @return the handle of the licence in use
     * @throws LicensingException if there is no licence to take
     */
    public static LicenseHandle aquireLicense(String feature) throws LicensingException {
        try {
            return SimpleLM.getInstance().acquireLicense(feature);
        } catch (LicenseManagementException e) {
            throw new LicensingException(e.getMessage(), ILM.NO_LICENSE);
        }
    }

    /**
     * Takes a licence for a subject.
     *
     * @param feature the feature
     * @param subject the subject
     * @return true if the licence was taken
     */
    public static boolean acquireLicense(String feature, Subject subject) {
        Session session = getSession(subject);
        try {
            if (null != session) {
                return session.acquireLicense(feature);
            }
            synchronized (localHandles) {
                if (!localHandles.containsKey(feature)) {
                    localHandles.put(feature, aquireLicense(feature));
                }
            }
            return true;
        } catch (Exception e) {
            log.info("No licence for " + feature + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Gives back a licence taken for a subject.
     *
     * @param feature the feature
     * @param subject the subject
     */
    public static void releaseLicense(String feature, Subject subject) {
        Session session = getSession(subject);
        try {
            if (null != session) {
                session.releaseLicense(feature);
            } else {
                LicenseHandle h;
                synchronized (localHandles) {
                    h = (LicenseHandle) localHandles.remove(feature);
                }
                if (null != h) {
                    h.release();
                }
            }
        } catch (Exception e) {
            log.warn("Releasing licence for " + feature + " failed", e);
        }
    }

    private static Session getSession(Subject subject) {
        if (null != subject) {
            Iterator it = subject.getPublicCredentials(Session.class).iterator();
            if (it.hasNext()) {
                return (Session) it.next();
            }
        }
        return null;
    }
}
