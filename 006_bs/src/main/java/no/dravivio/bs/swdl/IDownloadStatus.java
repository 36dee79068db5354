package no.dravivio.bs.swdl;

/**
 * Receives what a destination reports about the operations on one of its modules.
 */
public interface IDownloadStatus {

    /**
     * @param entry the entry whose status changed, null when the module's list was rebuilt
     * @param module the module
     */
    void refreshStatus(SoftwareEntry entry, DownloadModuleId module);

    void setStatusText(DownloadModuleId module, String text);

    void setStatusText(DownloadModuleId module, String text, int mode);

    /**
     * @param progress percent; negative when unknown
     */
    void setStatusProgress(DownloadModuleId module, int progress);

    void setStatus(DownloadModuleId module, Object id, Object statusValue);
}
