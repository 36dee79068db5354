package no.dravivio.client.util;

import no.dravivio.mgt.MOID;

/**
 * Told when a network element (or domain, or sub module) is added or removed.
 */
public interface NeListener
{
    void addNe(MOID ne);

    void removeNe(MOID ne);
}
