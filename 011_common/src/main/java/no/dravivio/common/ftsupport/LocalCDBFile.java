package no.dravivio.common.ftsupport;

import java.io.File;

/**
 * A local configuration database (CDB) file.
 */
public class LocalCDBFile extends LocalFTFile implements FTFile {

    public LocalCDBFile(File file) {
        super(file);
    }
}
