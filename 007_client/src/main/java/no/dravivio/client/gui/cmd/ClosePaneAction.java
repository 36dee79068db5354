package no.dravivio.client.gui.cmd;

import java.awt.Component;
import java.awt.Container;

import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.action.AxxToggleAction;

/**
 * Shows or hides a pane of a window; the toggle state tells whether the pane is shown.
 */
public class ClosePaneAction extends AxxToggleAction
{
    private final Component pane;

    public ClosePaneAction(String name, String description, char mnemonic, Component pane)
    {
        super("ClosePane", name, null, description, null, mnemonic);
        this.pane = pane;
        setToggleState(pane.isVisible());
    }

    public AxxResult execute(AxxParam param)
    {
        pane.setVisible(getToggleState());
        Container parent = pane.getParent();
        if (parent != null)
        {
            parent.validate();
            parent.repaint();
        }
        return OK;
    }
}
