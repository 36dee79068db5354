package no.dravivio.client.gui;

import javax.swing.Action;
import javax.swing.JMenuItem;

import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.CommandAction;

/**
 * A menu item of an action. It keeps the command action it was built from, so the item can be
 * bound to the action of the focused window and back.
 */
public class AxxMenuItem extends JMenuItem
{
    private CommandAction commandAction;

    public AxxMenuItem(Action action)
    {
        super(action);
        if (action instanceof CommandAction)
        {
            commandAction = (CommandAction) action;
        }
        if (action instanceof AxxAction)
        {
            ((AxxAction) action).init(this);
        }
    }

    public CommandAction getCommandAction()
    {
        return commandAction;
    }
}
