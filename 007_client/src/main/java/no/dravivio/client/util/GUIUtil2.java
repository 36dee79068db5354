package no.dravivio.client.util;

import java.awt.Dimension;

import javax.swing.JComponent;

import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.client.gui.ApplicationManager;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.action.CommandManager;
import no.dravivio.client.macro.AxxMacro;

/**
 * Helpers of form elements: running their commands and sizing buttons.
 */
public class GUIUtil2
{
    /**
     * Whether the command is a call of a function of a script ("name(...)" without a dot before
     * the parenthesis) rather than a command string ("App.Action(...)").
     */
    private static boolean isScriptCall(String command)
    {
        int paren = command.indexOf('(');
        String head = paren == -1 ? command : command.substring(0, paren);
        return paren != -1 && head.indexOf('.') == -1;
    }

    /**
     * Runs a command of a form element: a call of a function of the form's script, or a command
     * string. A failure is shown in an error dialog of the application.
     */
    public static void execute(ApplicationContext context, AxxMacro script, String command)
    {
        if (command == null || command.trim().length() == 0)
        {
            return;
        }
        if (script != null && isScriptCall(command))
        {
            script.setApplicationContext(context);
            Object result = script.call(command);
            if (result instanceof Throwable && context != null)
            {
                context.showExceptionDialog("Script failed: " + command, (Throwable) result);
            }
            else if (result != null && context != null)
            {
                context.showErrorDialog(result.toString());
            }
            return;
        }
        AxxResult result = CommandManager.getInstance().execute(command, ApplicationManager.getInstance());
        if (result != null && !result.isOK() && context != null)
        {
            context.showErrorDialog("Command failed: " + command + (result.getMessage() != null ? "\n" + result.getMessage() : ""));
        }
    }

    /**
     * Whether the user may run the command string; script calls are always allowed.
     */
    public static boolean isAuthorized(String command)
    {
        if (command == null || isScriptCall(command))
        {
            return true;
        }
        try
        {
            return CommandManager.getInstance().isAuthorized(command, null);
        }
        catch (RuntimeException e)
        {
            return false;
        }
    }

    /**
     * Gives all components the largest preferred width (at least minWidth) and returns it.
     */
    public static int adjustWidest(JComponent[] comps, int minWidth)
    {
        int widest = minWidth;
        for (int i = 0; i < comps.length; i++)
        {
            widest = Math.max(widest, comps[i].getPreferredSize().width);
        }
        for (int i = 0; i < comps.length; i++)
        {
            Dimension d = comps[i].getPreferredSize();
            d.width = widest;
            comps[i].setPreferredSize(d);
            comps[i].setMinimumSize(d);
        }
        return widest;
    }
}
