package no.dravivio.im.common.wfm;

import java.io.Serializable;

/**
 * One step of a workflow (a page of the wizard that drives it). Its id is the activity group of
 * the model attributes it edits (e.g. "SELECT_NETWORK_ELEMENT"); its state tells the client
 * whether the step can be entered and whether its data is valid.
 */
public interface Activity extends Serializable {

    /** The step can be entered, its data is not complete yet. */
    String STATE_ENABLED = "ENABLED";
    /** The step cannot be entered (an earlier step is not complete, or the engine closed it). */
    String STATE_DISABLED = "DISABLED";
    /** The data of the step is complete and valid. */
    String STATE_OK = "OK";
    /** The data of the step is wrong. */
    String STATE_ERROR = "ERROR";

    /**
     * @return the id of the activity (its activity group)
     */
    String getId();

    /**
     * @return the name of the activity; the id unless a name was given
     */
    String getName();

    /**
     * @return one of the STATE_ values
     */
    String getState();

    void setState(String state);
}
