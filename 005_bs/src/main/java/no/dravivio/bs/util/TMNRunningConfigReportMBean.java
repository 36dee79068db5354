package no.dravivio.bs.util;

import no.dravivio.mgt.Mo;

/**
 * Management interface of the report of the running configuration of the management system
 * (MBean "TMNRunningConfigReport").
 */
public interface TMNRunningConfigReportMBean extends Mo {

    /**
     * The report, as text.
     */
    String getCurrentConfigReport();
}
