package no.dravivio.client.gui.forms;

import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.mgt.MoAttributeList;

/**
 * Code a form names in its "callback" property, run when the form is saved: validate may stop
 * the save, preSave and postSave run before and after the attributes are written.
 */
public interface IFormCallback {

    /**
     * @param attributes all attribute values of the form, per object
     * @return false to stop the save
     */
    boolean validate(ApplicationContext appContext, MoAttributeList[] attributes);

    void preSave(ApplicationContext appContext, MoAttributeList[] attributes);

    /**
     * @param attributes the attributes written, or null when preSave was not reached
     */
    void postSave(ApplicationContext appContext, MoAttributeList[] attributes);
}
