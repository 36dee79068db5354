package no.dravivio.test.mgt;

/**
 * Static but configurable connectivity info to network elements (equipments) for use in JUnit tests.
 */
public interface InventoryLoader {
  /**
   * Looks up connectivity info by equipment type. The file loader returns null when nothing
   * matches.
   */
  public NetworkResource getNetworkResource(String eqType);
}
