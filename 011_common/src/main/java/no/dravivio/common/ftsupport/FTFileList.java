package no.dravivio.common.ftsupport;

import java.util.ArrayList;

/**
 * The files of one entry type, found in one sub folder of the software root.
 */
public class FTFileList extends ArrayList {

    private static final long serialVersionUID = 4217823365201849301L;

    private final String entryType;
    private String subFolder;

    /**
     * @param entryType the entry type of the files (e.g. "SW", "CDB")
     */
    public FTFileList(String entryType) {
        this.entryType = entryType;
    }

    /**
     * @param subFolder the folder of the software root the files are in
     */
    public void setSubFolder(String subFolder) {
        this.subFolder = subFolder;
    }

    public String toString() {
        return entryType + " files in " + subFolder + ": " + super.toString();
    }
}
