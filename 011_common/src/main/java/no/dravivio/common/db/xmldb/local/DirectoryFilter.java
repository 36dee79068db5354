package no.dravivio.common.db.xmldb.local;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the sub directories of a collection directory, which are its child collections.
 * Hidden directories (name starting with '.') are left out.
 */
public class DirectoryFilter implements FilenameFilter {

    public boolean accept(File dir, String name) {
        return !name.startsWith(".") && new File(dir, name).isDirectory();
    }
}
