package no.dravivio.common.lm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import no.dravivio.common.Globals;
import no.dravivio.common.Logger;

/**
 * The licence manager of this process. Licences are files in the licence store, the directory
 * named by the system property "dravivio.lm.store" (default ../res/license), one file per
 * feature, named after the feature. Every file goes through the {@link LicensingEngine}, which
 * must accept it before its licences count; a file it refuses gives no licence.
 */
public class SimpleLM implements ILM {

    /** System property naming the licence store directory. */
    public static final String STORE_PROPERTY = "dravivio.lm.store";

    private static final Logger log = Logger.getLogger(CAT_LICENSE_MANAGEMENT);
    private static SimpleLM instance;

    private final File store;
    /** Licences by feature. */
    private final Map licenses = new LinkedHashMap();
    private final List listeners = new ArrayList();

    private SimpleLM(File store) {
        this.store = store;
        File[] files = store.listFiles();
        if (null != files) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isFile()) {
                    try {
                        List lics = read(Files.readAllBytes(files[i].toPath()));
                        for (Iterator it = lics.iterator(); it.hasNext();) {
                            License l = (License) it.next();
                            licenses.put(l.getFeature(), l);
                        }
                    } catch (Exception e) {
                        log.warn("Licence file " + files[i] + " not used: " + e.getMessage());
                    }
                }
            }
        }
        log.info(licenses.size() + " licence(s) found in " + store.getAbsolutePath());
    }

    /**
     * @return the licence manager, reading the store on first use
     * @throws LicenseManagementException if the store cannot be used
     */
    public static synchronized SimpleLM getInstance() throws LicenseManagementException {
        if (null == instance) {
            File store = new File(System.getProperty(STORE_PROPERTY, Globals.resourceRoot + "license"));
            if (store.exists() && !store.isDirectory()) {
                throw new LicenseManagementException("Licence store is not a directory: " + store.getAbsolutePath());
            }
            instance = new SimpleLM(store);
        }
        return instance;
    }

    private static List read(byte[] fileData) throws LicenseManagementException {
        return LicensingEngine.createLicenses(LicensingEngine.decrypt(fileData));
    }

    public synchronized LicenseHandle acquireLicense(String feature) throws LicensingException {
        License l = (License) licenses.get(feature);
        if (null == l || l.isExpired()) {
            throw new LicensingException("No valid licence for feature '" + feature + "'", NO_LICENSE);
        }
        if (l.isNodeLocked()) {
            if (!l.verifyNodeLock()) {
                throw new LicensingException("Licence for feature '" + feature + "' is locked to another node", NO_LICENSE);
            }
        } else {
            l.incActive();
        }
        return new LicenseHandle(l);
    }

    public void releaseLicense(LicenseHandle h) throws LicenseManagementException {
        if (null != h) {
            h.release();
        }
    }

    public synchronized boolean isLicensed(String feature) throws LicenseManagementException {
        License l = (License) licenses.get(feature);
        return null != l && !l.isExpired() && (!l.isNodeLocked() || l.verifyNodeLock());
    }

    public synchronized List listLicenses() throws LicenseManagementException {
        return new ArrayList(licenses.values());
    }

    public boolean addLicenses(File file) throws LicenseManagementException {
        try {
            return addLicenses(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            throw new LicenseManagementException("Cannot read licence file " + file, e);
        }
    }

    /**
     * Installs the licences of a licence file: they must be accepted by the engine; each is then
     * kept in the store under its feature and announced to the listeners.
     */
    public boolean addLicenses(byte[] keyData) throws LicenseManagementException {
        List lics = read(keyData);
        List added = new ArrayList();
        synchronized (this) {
            for (Iterator it = lics.iterator(); it.hasNext();) {
                License l = (License) it.next();
                write(l.getFeature(), keyData);
                licenses.put(l.getFeature(), l);
                added.add(l.getFeature());
            }
        }
        for (Iterator it = added.iterator(); it.hasNext();) {
            fire(new LicenseMessage((String) it.next(), LicenseMessage.LICENSE_ADDED));
        }
        return !added.isEmpty();
    }

    private void write(String feature, byte[] data) throws LicenseManagementException {
        if (!store.isDirectory() && !store.mkdirs()) {
            throw new LicenseManagementException("Cannot create licence store " + store.getAbsolutePath());
        }
        try {
            FileOutputStream out = new FileOutputStream(new File(store, feature));
            try {
                out.write(data);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new LicenseManagementException("Cannot store licence for " + feature, e);
        }
    }

    public void removeLicense(String feature) throws LicenseManagementException {
        synchronized (this) {
            if (null == licenses.remove(feature)) {
                throw new LicenseManagementException("No licence installed for feature '" + feature + "'");
            }
            File f = new File(store, feature);
            if (f.exists() && !f.delete()) {
                throw new LicenseManagementException("Cannot delete licence file " + f.getAbsolutePath());
            }
        }
        fire(new LicenseMessage(feature, LicenseMessage.LICENSE_REMOVED));
    }

    public void addLicenseListener(LicenseListener ll) throws LicenseManagementException {
        synchronized (listeners) {
            if (!listeners.contains(ll)) {
                listeners.add(ll);
            }
        }
    }

    public void removeLicenseListener(LicenseListener ll) throws LicenseManagementException {
        synchronized (listeners) {
            listeners.remove(ll);
        }
    }

    private void fire(LicenseMessage msg) {
        LicenseListener[] ls;
        synchronized (listeners) {
            ls = (LicenseListener[]) listeners.toArray(new LicenseListener[listeners.size()]);
        }
        for (int i = 0; i < ls.length; i++) {
            try {
                if (ls[i].handleMsg(msg)) {
                    removeLicenseListener(ls[i]);
                }
            } catch (Exception e) {
                log.warn("Licence listener failed on " + msg, e);
            }
        }
    }
}
