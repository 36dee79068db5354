package no.dravivio.client.appl.codedropgenerator;

import no.dravivio.common.ICallback;

/**
 * Codedrop operations: find files changed or deleted between two ClearCase labels, and zip them.
 * In CodedropGenerator the callbacks are called from the threads that read the command output, not
 * from the caller's thread. Every method can throw when the external command or file access fails.
 */
public interface ICodedropGenerator {

    /**
     * Query the view for changed files between two labels.
     *
     * @param view the view to search through
     * @param fromLabel The label to exclude
     * @param toLabel The label to include
     * @param callback Callback object that will be notified of every match. If no callback is used specify <code>null</code>.
     * @return Array with all matching files
     */
    public String[] query(String view, String fromLabel, String toLabel, ICallback callback) throws Exception;

    /**
     * Query the view for deleted files between two labels.
     *
     * @param view the view to search through
     * @param fromLabel The label to include
     * @param toLabel The label to exclude
     * @param callback Callback object that will be notified of every match. If no callback is used specify <code>null</code>.
     * @return Array with all matching files/folders
     */
    public String[] queryDeleted(String view, String fromLabel, String toLabel, ICallback callback) throws Exception;

   /**
     * Write the file list to a ZIP file.
     *
     * @param fileList A list of files to add
     * @param zipFile The name of the zip file to create
     * @param callback Callback object that will be notified of every file that is added to the zip file. If no callback is
     *            used specify <code>null</code>.
     */
    public void zip(String[] fileList, String zipFile, ICallback callback) throws Exception;

    /**
     * Generate a codedrop ZIP file.
     *
     * @param view the view to search through
     * @param fromLabel The label to exclude
     * @param toLabel The label to include
     * @param zipFile The name of the zip file to create
     * @param callback Callback object that will be notified of every match and every file added to the zip file. If no
     *            callback is used specify <code>null</code>.
     */
    public void generate(String view, String fromLabel, String toLabel, String zipFile, ICallback callback)
        throws Exception;
}
