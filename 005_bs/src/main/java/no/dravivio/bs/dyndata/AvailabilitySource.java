package no.dravivio.bs.dyndata;

import no.dravivio.mgt.MOID;

/**
 * A source reporting the polled availability status ("AvailabilityStatus") of a managed
 * element.
 */
public class AvailabilitySource extends AttributeValueSource {

    private static final long serialVersionUID = 1L;

    public AvailabilitySource(MOID moid, String objId) {
        super(moid, "AvailabilityStatus", objId, null);
    }

    public int getType() {
        return DataChangeReport.TYPE_AVAILABILITY;
    }
}
