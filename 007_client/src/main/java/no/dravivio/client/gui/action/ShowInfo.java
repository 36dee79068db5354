package no.dravivio.client.gui.action;

import java.util.Date;

/**
 * Shows which application a context belongs to: its id, window class and start time.
 */
public class ShowInfo extends AxxAction
{
    public ShowInfo()
    {
        super("ShowInfo", "Info", null, "Show application information", null, (char) 0);
    }

    public AxxResult execute(AxxParam param)
    {
        StringBuffer sb = new StringBuffer();
        sb.append("Application: ").append(appContext.getName());
        sb.append("\nClass: ").append(appContext.getApplicationClass().getName());
        Object start = appContext.get("startTime");
        if (start instanceof Date)
        {
            sb.append("\nStarted: ").append(start);
        }
        appContext.showMessageDialog("Information", sb.toString());
        return OK;
    }
}
