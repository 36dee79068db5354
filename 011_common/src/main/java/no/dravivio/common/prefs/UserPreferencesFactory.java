package no.dravivio.common.prefs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.prefs.AbstractPreferences;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.prefs.PreferencesFactory;

import no.dravivio.common.Globals;

/**
 * Preferences kept in the user data directory of the product (see {@link Globals#getUserDataDir()}),
 * one "prefs.properties" file per node below "prefs" (user) or "sysprefs" (system), so each
 * product keeps its own. Installed by the application runner as java.util.prefs.PreferencesFactory.
 */
public class UserPreferencesFactory implements PreferencesFactory {

    private static Preferences userRoot;
    private static Preferences systemRoot;

    public synchronized Preferences userRoot() {
        if (userRoot == null) {
            userRoot = new FilePreferences(null, "", new File(Globals.getUserDataDir(), "prefs"));
        }
        return userRoot;
    }

    public synchronized Preferences systemRoot() {
        if (systemRoot == null) {
            systemRoot = new FilePreferences(null, "", new File(Globals.getUserDataDir(), "sysprefs"));
        }
        return systemRoot;
    }

    /**
     * A preferences node stored as a properties file in a directory of its own; child nodes are
     * subdirectories.
     */
    private static class FilePreferences extends AbstractPreferences {

        private static final String FILE = "prefs.properties";

        private final File dir;
        private final Properties values = new Properties();

        FilePreferences(FilePreferences parent, String name, File dir) {
            super(parent, name);
            this.dir = dir;
            try {
                load();
            } catch (IOException e) {
                // An unreadable node starts empty.
            }
        }

        private void load() throws IOException {
            File f = new File(dir, FILE);
            if (f.exists()) {
                try (InputStream in = new FileInputStream(f)) {
                    values.load(in);
                }
            }
        }

        protected void putSpi(String key, String value) {
            values.setProperty(key, value);
        }

        protected String getSpi(String key) {
            return values.getProperty(key);
        }

        protected void removeSpi(String key) {
            values.remove(key);
        }

        protected void removeNodeSpi() throws BackingStoreException {
            File f = new File(dir, FILE);
            if (f.exists() && !f.delete()) {
                throw new BackingStoreException("Cannot delete " + f);
            }
            dir.delete();
        }

        protected String[] keysSpi() {
            return values.keySet().toArray(new String[values.size()]);
        }

        protected String[] childrenNamesSpi() {
            String[] names = dir.list();
            if (names == null) {
                return new String[0];
            }
            java.util.List result = new java.util.ArrayList();
            for (int i = 0; i < names.length; i++) {
                if (new File(dir, names[i]).isDirectory()) {
                    result.add(names[i]);
                }
            }
            return (String[]) result.toArray(new String[result.size()]);
        }

        protected AbstractPreferences childSpi(String name) {
            return new FilePreferences(this, name, new File(dir, name));
        }

        protected void syncSpi() throws BackingStoreException {
            flushSpi();
        }

        protected void flushSpi() throws BackingStoreException {
            if (isRemovedNode()) {
                return;
            }
            if (!dir.exists() && !dir.mkdirs()) {
                throw new BackingStoreException("Cannot create " + dir);
            }
            try (OutputStream out = new FileOutputStream(new File(dir, FILE))) {
                values.store(out, null);
            } catch (IOException e) {
                throw new BackingStoreException(e);
            }
        }

        private boolean isRemovedNode() {
            try {
                return !nodeExists("");
            } catch (BackingStoreException e) {
                return false;
            }
        }
    }
}
