package no.dravivio.im.AXXCONNECT.slot;

/**
 * Reference description for class SlotSynchLoader
 */
public class SlotSynchLoader extends no.dravivio.im.AXXEDGE.slot.SlotSynchLoader {
  /**
   * Constructor for SlotSynchLoader
   */
  public SlotSynchLoader() {
    // Adds nothing to the AXXEDGE loader; all loading behaviour is inherited.
    super();
  }
}
