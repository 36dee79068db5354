package no.dravivio.client.appl.formwizard;

import java.util.EventListener;

/**
 * Told of the changes of a {@link WizardModel}.
 */
public interface WizardModelListener extends EventListener {
    /** A step was added. */
    void stepAdded(Object step);

    /** A step was removed. */
    void stepRemoved(Object step);

    /** Another step became the current one (null when there is none). */
    void currentChanged(Object step);
}
