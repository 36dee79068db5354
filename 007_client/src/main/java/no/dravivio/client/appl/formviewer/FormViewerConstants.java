package no.dravivio.client.appl.formviewer;

/**
 * Constants shared by the form viewer and the form classes it uses.
 */
public interface FormViewerConstants {
    /** Name of the application context of the form viewer. */
    String APPLICATION_ID = "FormViewer";
}
