package no.dravivio.client.gui;

import no.dravivio.mgt.cb.MgtAction;

/**
 * Carries out one kind of answer to a question of the management server.
 */
public interface MgtActionCommand
{
    void execute(MgtAction action, CallbackDialog dialog);
}
