package no.dravivio.client.appl.viewer;

import no.dravivio.client.gui.ApplicationManager;
import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.common.Env;

/**
 * The application a viewer (browser window) shows the addresses of some protocols in, such as
 * the map viewer for "map://" addresses. The application is made the first time it is needed,
 * docked in the viewer, and kept for later addresses.
 */
public class ProtocolViewer {
    private final String applicationId;
    private DesktopWindow app;

    /**
     * @param applicationId the application context of the application, such as "MapViewer"
     */
    public ProtocolViewer(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getApplicationId() {
        return applicationId;
    }

    /** The application, or null when it has not been made yet. */
    public DesktopWindow getApp() {
        return app;
    }

    /**
     * Makes the application as a window inside the viewer.
     *
     * @param viewer the viewer it is shown in (its desktop parent)
     * @param docked true when the viewer is docked in the desktop (the application then gets no
     *            title bar of its own either way)
     * @return the application, or null when it could not be made
     */
    public DesktopWindow createApp(Viewer viewer, boolean docked) {
        Env settings = new Env();
        settings.set("titled", Boolean.FALSE);
        settings.set("visible", Boolean.TRUE);
        app = ApplicationManager.getInstance().runDesktopApplication(viewer, applicationId, null, null, settings);
        return app;
    }

    /** Ends the application made, if any. */
    public void cleanUp() {
        if (app != null) {
            ApplicationManager.getInstance().removeApplication(app);
            app.cleanUp();
            app = null;
        }
    }

    public String toString() {
        return applicationId;
    }
}
