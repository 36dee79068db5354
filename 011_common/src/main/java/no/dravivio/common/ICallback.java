package no.dravivio.common;

/**
 * A call back with one argument.
 */
public interface ICallback {

    /**
     * @param data what the caller hands over
     */
    public void call(Object data);
}
