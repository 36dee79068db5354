package no.dravivio.common;

/**
 * An object that holds resources (threads, listeners, windows) to release when it is done.
 */
public interface ICleanUp {

    /**
     * Releases the resources of this object.
     */
    public void cleanUp();
}
