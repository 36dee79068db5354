package no.dravivio.client.gui;

import no.dravivio.mgt.cb.MgtAction;

/**
 * The "no" answer: nothing is done.
 */
public class NoCommand implements MgtActionCommand
{
    public void execute(MgtAction action, CallbackDialog dialog)
    {
    }
}
