package no.dravivio.im.common.pm;

import java.io.Serializable;

/**
 * A PM data query: the PM class settings, the slots (none means all) and whether the NE's MOID
 * is to be added to the result ("NE_MOID").
 */
public class PMQuerySettings implements Serializable {

    private static final long serialVersionUID = 1L;

    private final PMQueryClassSettings classSettings;
    private final boolean resolveNeMoid;
    private PMQuerySlotSettings[] slotSettings;

    public PMQuerySettings(PMQueryClassSettings classSettings, boolean resolveNeMoid) {
        this.classSettings = classSettings;
        this.resolveNeMoid = resolveNeMoid;
    }

    public PMQueryClassSettings getClassSettings() {
        return classSettings;
    }

    public String getPMClass() {
        return classSettings.getPMClass();
    }

    /**
     * @return the slots asked for, or null for all
     */
    public PMQuerySlotSettings[] getSlotSettings() {
        return slotSettings;
    }

    public void setSlotSettings(PMQuerySlotSettings[] slotSettings) {
        this.slotSettings = slotSettings;
    }

    public boolean resolveNeMoid() {
        return resolveNeMoid;
    }
}
