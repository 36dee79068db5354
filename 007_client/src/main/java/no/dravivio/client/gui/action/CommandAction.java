package no.dravivio.client.gui.action;

import no.dravivio.client.gui.ApplicationManager;
import no.dravivio.client.gui.Desktop;
import no.dravivio.common.IContextProvider;
import no.dravivio.common.Logger;

/**
 * An action that runs a command string such as "Viewer.Open(address:'%selected.moid%')"
 * through the CommandManager. Context references are resolved first against the context
 * provider given to the action (when any) and then against the application manager. Menus and
 * toolbars read from configuration hold these; a window that has focus may swap them for its own
 * actions of the same command.
 */
public class CommandAction extends AxxAction
{
    private static Logger log = Logger.getLogger(CommandAction.class);

    private String actionString;
    private String condition;
    private String enableCondition;
    private IContextProvider contextProvider;

    /**
     * A command action for an action of an application context: it runs that action by
     * "&lt;context&gt;.&lt;id&gt;()" and shows like it.
     */
    public CommandAction(AxxAction action)
    {
        super(action.getId(), null, null, null, null, (char) 0);
        action.copyTo(this);
        String context = action.getApplicationContext() != null ? action.getApplicationContext().getName() : null;
        actionString = (context != null ? context + "." : "") + action.getId() + "()";
    }

    public CommandAction(String name, String iconFileName, String actionString)
    {
        super(name, name, iconFileName, null, null, (char) 0);
        this.actionString = actionString;
    }

    public String getActionString()
    {
        return actionString;
    }

    /**
     * Condition (see ConfigUtils.checkCondition) for showing the action; "alwaysEnabled" keeps it
     * shown and enabled.
     */
    public String getCondition()
    {
        return condition;
    }

    public void setCondition(String condition)
    {
        this.condition = condition;
    }

    /**
     * Condition for enabling the action.
     */
    public String getEnableCondition()
    {
        return enableCondition;
    }

    public void setEnableCondition(String enableCondition)
    {
        this.enableCondition = enableCondition;
    }

    public void setContextProvider(IContextProvider contextProvider)
    {
        this.contextProvider = contextProvider;
    }

    /**
     * Runs the command string. A failed command is reported in an error dialog of the desktop.
     */
    public AxxResult execute(AxxParam param)
    {
        String cmd = actionString;
        if (contextProvider != null)
        {
            cmd = CommandManager.resolveContext(cmd, contextProvider, false);
        }
        AxxResult result = CommandManager.getInstance().execute(cmd, ApplicationManager.getInstance());
        if (result != null && !result.isOK())
        {
            String msg = "Command failed: " + cmd + (result.getMessage() != null ? "\n" + result.getMessage() : "");
            log.warn(msg);
            if (Desktop.getInstance() != null)
            {
                Desktop.getInstance().showErrorDialog(msg);
            }
        }
        return result;
    }
}
