package no.dravivio.im.common.pm;

import java.io.Serializable;

import no.dravivio.mgt.MOID;

/**
 * A PM object: the MOID whose counters are read, and the MOID the result is reported under
 * (the same one unless given).
 */
public class PMMOID implements Serializable {

    private static final long serialVersionUID = 1L;

    private final MOID pmMoid;
    private final MOID reportMoid;

    public PMMOID(MOID pmMoid) {
        this(pmMoid, pmMoid);
    }

    public PMMOID(MOID pmMoid, MOID reportMoid) {
        this.pmMoid = pmMoid;
        this.reportMoid = reportMoid;
    }

    public MOID getPmMoid() {
        return pmMoid;
    }

    public MOID getReportMoid() {
        return reportMoid;
    }

    public String toString() {
        return pmMoid + (reportMoid == pmMoid ? "" : " as " + reportMoid);
    }
}
