/*
 * Binds the shared PM threshold rule to the 24 hour threshold type, which serves as both the
 * rule's only source and its destination.
 */
package no.dravivio.im.AXXEDGE.device;

/**
 * Business rule for the 24 hour PM thresholds.
 */
public class Pm24HThresholdBusinessRule extends PmThresholdBusinessRule {
    private static final String TYPE = "PmThreshold24hrType";

    public Pm24HThresholdBusinessRule() {
        super( new String[] { TYPE }, TYPE );
    }

    protected String getType() {
        return TYPE;
    }
}
