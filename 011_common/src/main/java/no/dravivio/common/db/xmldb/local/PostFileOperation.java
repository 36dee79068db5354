package no.dravivio.common.db.xmldb.local;

import java.io.File;
import java.io.IOException;

/**
 * Implemented by resources that keep files of their own beside the resource file. The local
 * collection calls it after writing the resource file, and before deleting it.
 */
public interface PostFileOperation {

    /**
     * Brings the resource's own files in line with the resource file.
     *
     * @param target the resource file
     * @throws IOException if a file cannot be written
     */
    void postWrite(File target) throws IOException;
}
