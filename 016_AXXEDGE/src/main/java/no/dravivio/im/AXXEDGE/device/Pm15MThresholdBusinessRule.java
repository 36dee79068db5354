/*
 * Binds the shared PM threshold rule to the 15 minute threshold type, which serves as both the
 * rule's only source and its destination.
 */
package no.dravivio.im.AXXEDGE.device;

/**
 * Business rule for the 15 minute PM thresholds.
 */
public class Pm15MThresholdBusinessRule extends PmThresholdBusinessRule {
    private static final String TYPE = "PmThreshold15minType";

    public Pm15MThresholdBusinessRule() {
        super( new String[] { TYPE }, TYPE );
    }

    protected String getType() {
        return TYPE;
    }
}
