package no.dravivio.il.cyberons.sim;

import no.dravivio.il.snmp.NEPinger;

/**
 * SimNEPinger extending NEPinger to always report the NE as connected.
 */
public class SimNEPinger extends NEPinger {
  public SimNEPinger(SimAdapter adapter, String ip, String community, int retries,
          long timeout) {
    super(adapter, ip, community, retries, timeout);
  }

  @Override
  public boolean isConnected() {
    return true;
  }
  
  @Override
  public void run() {
    // do nothing
  }
}
