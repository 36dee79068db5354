package no.dravivio.im.tech.shelf;

import no.dravivio.mgt.Mo;

/**
 * A physical port of a slot. The common code only needs its MOID ({@link Mo#getId()}) to read the
 * port's attributes.
 */
public interface PortMBean extends Mo {
}
