/*
 * Management interface through which a power usage recalculation can be requested.
 */
package no.dravivio.im.AXXEDGE.device;

import no.dravivio.mgt.Mo;

public interface PowerUsageMBean extends Mo {
  public void recalculate();
}
