package no.dravivio.client.gui.action;

import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JToggleButton;

/**
 * An action with an on/off state kept in the action value "toggleState", so toggle buttons bound
 * to it follow the state. Performing the action takes the state of the toggle button that fired
 * it, or flips the state when fired otherwise, and then runs the action.
 */
public abstract class AxxToggleAction extends AxxAction
{
    public static final String TOGGLE_STATE = "toggleState";

    public AxxToggleAction(String id, String name, String iconFileName, String description, String accelerator, char mnemonic)
    {
        super(id, name, iconFileName, description, accelerator, mnemonic);
        putValue(TOGGLE_STATE, Boolean.FALSE);
        putValue(SELECTED_KEY, Boolean.FALSE);
    }

    public boolean getToggleState()
    {
        return Boolean.TRUE.equals(getValue(TOGGLE_STATE));
    }

    public void setToggleState(boolean state)
    {
        putValue(TOGGLE_STATE, Boolean.valueOf(state));
        // check box items and toggle buttons bound to the action show it
        putValue(SELECTED_KEY, Boolean.valueOf(state));
    }

    public void actionPerformed(ActionEvent e)
    {
        Object source = e != null ? e.getSource() : null;
        if (source instanceof JToggleButton || source instanceof JCheckBoxMenuItem)
        {
            setToggleState(((AbstractButton) source).isSelected());
        }
        else
        {
            setToggleState(!getToggleState());
        }
        super.actionPerformed(e);
    }
}
