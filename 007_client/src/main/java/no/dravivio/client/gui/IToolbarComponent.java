package no.dravivio.client.gui;

import javax.swing.Action;

import no.dravivio.client.gui.action.CommandAction;

/**
 * A component of a toolbar that shows an action and can hide its label. The command action is
 * the one it was built from; the desktop may bind the component to the real action of the
 * focused application instead.
 */
public interface IToolbarComponent
{
    CommandAction getCommandAction();

    void setAction(Action action);

    void setShowLabel(boolean visible);
}
