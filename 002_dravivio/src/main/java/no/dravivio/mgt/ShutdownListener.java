package no.dravivio.mgt;

/**
 * Told when a managed resource shuts down.
 */
public interface ShutdownListener {

    void shutdown(ManagedResource managedResource);
}
