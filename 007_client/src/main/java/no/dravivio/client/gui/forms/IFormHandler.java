package no.dravivio.client.gui.forms;

import no.dravivio.client.gui.ApplicationContext;

/**
 * Code a form names in its "handler" property; it is installed when the form is shown and
 * uninstalled when it goes.
 */
public interface IFormHandler {

    void installHandler(ApplicationContext appContext, AxxFormContainer form);

    void uninstallHandler(ApplicationContext appContext, AxxFormContainer form);
}
