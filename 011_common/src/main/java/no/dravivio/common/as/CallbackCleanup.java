package no.dravivio.common.as;

/**
 * A service holding {@link CleanableCallback}s that may remove themselves.
 */
public interface CallbackCleanup {

    /**
     * @param callback the call back to drop
     */
    public void removeCallback(CleanableCallback callback);
}
