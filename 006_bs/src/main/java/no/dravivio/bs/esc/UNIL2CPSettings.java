package no.dravivio.bs.esc;

/**
 * The Layer 2 control protocol settings of a new UNI.
 */
public interface UNIL2CPSettings {

    /**
     * Checks the settings; an error text goes to the model.
     *
     * @return true if they are valid
     */
    boolean validate();
}
