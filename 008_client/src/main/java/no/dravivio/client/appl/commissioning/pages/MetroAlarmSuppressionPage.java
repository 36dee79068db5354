/*
 * Metro variant of AlarmSuppressionPage. It supplies its own page id, four column filters and four
 * table ids. Both arrays have four entries, listed in the same order.
 */
package no.dravivio.client.appl.commissioning.pages;

import no.dravivio.client.util.Filter;

public class MetroAlarmSuppressionPage
        extends AlarmSuppressionPage {

    public String getId() {
        return "ALARM_SUPPRESSION_METRO";
    }

    /**
     * Column lists for VC, TU/AU, E1 and auxiliary port alarms. Each list starts with Id.
     */
    protected Filter[] getFilters() {
        return new Filter[]{new Filter(0, new String[]{"Id", "VcMoClass", "DegAlarms", "SsfAlarms", "ExcAlarms", "RdiAlarms"}),
                            new Filter(0, new String[]{"Id", "TuAuMoClass", "AisAlarm"}),
                            new Filter(0, new String[]{"Id", "E1", "AisAlarms"}),
                            new Filter(0, new String[]{"Id", "AuxPort", "AisAlarms"})};
    }

    protected String[] getTableIds() {
        return new String[]{"MAS-AlarmReportingVc", "AV-AlarmReportingTuAu", "AV-AlarmReportingE1", "AV-AlarmReportingAux"};
    }
}
