package no.dravivio.common.db.xmldb.local;

/**
 * Told by a {@link FileWatcher} when a watched file changes.
 */
public interface FileUpdateListener {

    /** State of a file that appeared. */
    int FILE_CREATED = 0;
    /** State of a file whose modification time changed. */
    int FILE_MODIFIED = 1;
    /** State of a file that disappeared. */
    int FILE_DELETED = 2;

    /**
     * Called when a watched file was created, modified or deleted.
     *
     * @param fileName absolute path of the file
     * @param state one of FILE_CREATED, FILE_MODIFIED, FILE_DELETED
     */
    void fileChanged(String fileName, int state);
}
