package no.dravivio.il.snmp.strategy;

import no.dravivio.il.snmp.MappingEntry;
import no.dravivio.il.snmp.MappingStrategy;

/**
 * Mapping of the current-alarms attribute: the class of the alarm status loader that reads them.
 */
public class CurrentAlarmsEntry extends MappingEntry {

    private String alarmLoaderClassName;

    public CurrentAlarmsEntry(String mbean, String attribute, String alarmLoaderClassName, MappingStrategy strategy) {
        super(mbean, attribute, strategy);
        this.alarmLoaderClassName = alarmLoaderClassName;
    }

    public String getAlarmLoaderClassName() {
        return alarmLoaderClassName;
    }
}
