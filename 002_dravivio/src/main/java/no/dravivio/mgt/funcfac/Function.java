package no.dravivio.mgt.funcfac;

/**
 * A named function of the function factory: turns an in value into an out value.
 */
public interface Function {

    String getFunctionName();

    String getFunctionGroupName();

    /**
     * @return the out value for the in value, or null when the function has none for it
     */
    Object transform(Object inValue);
}
