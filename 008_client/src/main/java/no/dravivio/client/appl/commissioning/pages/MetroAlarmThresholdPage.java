/*
 * Metro variant of AlarmThresholdPage. It supplies its own page id, the PJE column filter and
 * table id, and returns true from getShowGfp.
 */
package no.dravivio.client.appl.commissioning.pages;

import no.dravivio.client.util.Filter;

public class MetroAlarmThresholdPage
        extends AlarmThresholdPage {

    public String getId() {
        return "ALARM_THRESHOLD_METRO";
    }

    protected Filter getPjeFilter() {
        return new Filter(0, new String[]{"Id", "PjeThreshold", "TP"});
    }

    protected String getPjeTableId() {
        return "AV-PjeThresholdEntry";
    }

    protected boolean getShowGfp() {
        return true;
    }
}
