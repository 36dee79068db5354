package no.dravivio.common.ftsupport;

/**
 * A file offered for transfer.
 */
public interface FTFile {

    /**
     * @return the name of the file
     */
    String getName();

    /**
     * @return the time of the last change, in milliseconds
     */
    long lastModified();
}
