package no.dravivio.client.appl.logviewer;

/**
 * Constants shared by the log viewers and their commands.
 */
public interface LogViewerConstants {
    /** Name of the application context of the log viewer. */
    String APPLICATION_ID = "LogViewer";
}
