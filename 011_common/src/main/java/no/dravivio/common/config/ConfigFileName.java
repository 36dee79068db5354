package no.dravivio.common.config;

import java.io.File;

import no.dravivio.common.Globals;

/**
 * Where a config file that the user may change is read and written: the user's copy in the user
 * data directory, else the shipped one in the config root.
 */
public class ConfigFileName {

    private ConfigFileName() {
    }

    /**
     * @param name file name, e.g. "FileTransfer.xml"
     * @return path of the user's copy when it exists, else of the file in the config root
     */
    public static String getConfigReadPath(String name) {
        File local = new File(Globals.getUserDataDir(), name);
        if (local.exists()) {
            return local.getPath();
        }
        return new File(Globals.configRoot, name).getPath();
    }

    /**
     * @param name file name
     * @return path of the user's copy
     */
    public static String getConfigWritePath(String name) {
        return new File(Globals.getUserDataDir(), name).getPath();
    }
}
