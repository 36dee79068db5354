package no.dravivio.client.gui;

import no.dravivio.common.Env;

/**
 * Starts and ends a client system with its configuration.
 */
public interface IStartup
{
    void startup(Env config);

    void shutdown();
}
