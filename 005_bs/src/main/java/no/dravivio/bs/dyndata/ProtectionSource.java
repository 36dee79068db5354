package no.dravivio.bs.dyndata;

import no.dravivio.mgt.MOID;

/**
 * A source reporting the polled protection status ("ProtectionStatus") of a managed object.
 */
public class ProtectionSource extends AttributeValueSource {

    private static final long serialVersionUID = 1L;

    public ProtectionSource(MOID moid, String objId) {
        super(moid, "ProtectionStatus", objId, null);
    }

    public int getType() {
        return DataChangeReport.TYPE_PROTECTION;
    }
}
