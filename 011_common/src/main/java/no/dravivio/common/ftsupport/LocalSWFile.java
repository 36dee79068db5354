package no.dravivio.common.ftsupport;

import java.io.File;

/**
 * A local software (or firmware, licence) file.
 */
public class LocalSWFile extends LocalFTFile implements FTFile {

    public LocalSWFile(File file) {
        super(file);
    }

    public String toString() {
        return "Local SW file: " + getFile();
    }
}
