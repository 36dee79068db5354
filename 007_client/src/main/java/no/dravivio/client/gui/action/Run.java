package no.dravivio.client.gui.action;

import no.dravivio.client.gui.ApplicationManager;
import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.common.val.AxxString;

/**
 * Starts the application of the context it belongs to, e.g. "LogViewer.Run(views:single)". The
 * result object is the application window.
 */
public class Run extends AxxAction
{
    public Run()
    {
        super("Run", "Run", null, "Run the application", null, (char) 0);
    }

    /**
     * Parameters of a run. views: multiple (a new window each time) or single (reuse the window
     * with the same singleId); mode: docked, frame or dialog; titled: whether the window gets a
     * title bar of its own; onClose: dispose or hide. Further named parameters reach the window
     * through {@link #getEnv()}.
     */
    public static class RunParam extends AxxParam
    {
        public AxxString title = AxxString.create(null, null, "Window title");
        public AxxString singleId = AxxString.create(null, null, "Id shared by the single instance");
        public Choice views = new Choice(new String[] {"multiple", "single"}, 0);
        public Choice mode = new Choice(new String[] {"docked", "frame", "dialog"}, 1);
        public Choice titled = new Choice(new String[] {"false", "true"}, 0);
        public Choice onClose = new Choice(new String[] {"dispose", "hide"}, 0);
    }

    public AxxResult execute(AxxParam param)
    {
        String appId = appContext.getBaseContextId();
        DesktopWindow dw = ApplicationManager.getInstance().runApplication(appId, null, (RunParam) param);
        if (dw == null)
        {
            return AxxResult.error("Unable to run " + appId);
        }
        return new AxxResult(dw);
    }
}
