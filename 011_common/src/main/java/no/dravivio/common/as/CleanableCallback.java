package no.dravivio.common.as;

/**
 * A call back object that can remove itself from the service that holds it.
 */
public interface CleanableCallback {

    /**
     * @param cleanup the service holding this call back
     */
    public void setCleanup(CallbackCleanup cleanup);

    /**
     * Removes this call back from the service holding it.
     */
    public void doCleanup();
}
