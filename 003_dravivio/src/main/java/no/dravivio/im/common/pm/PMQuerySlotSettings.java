package no.dravivio.im.common.pm;

import java.io.Serializable;

/**
 * Restricts a PM query to one slot.
 */
public class PMQuerySlotSettings implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int slotNumber;

    public PMQuerySlotSettings(int slotNumber) {
        this.slotNumber = slotNumber;
    }

    public int getSlotNumber() {
        return slotNumber;
    }
}
