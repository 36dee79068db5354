package no.dravivio.bs.report;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import no.dravivio.bs.BsFixture;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.lm.LicenseService;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The report types of the run-time report templates (../res/report/templates): their properties
 * are read, and a report whose licence key is not licensed is left out.
 */
public class ReportManagerTest {

    @BeforeClass
    public static void licenceManager() {
        BsFixture.services();
        LicenseService lm = new LicenseService();
        lm.startup();
        ServiceLocator.getInstance().bind("LicenseManager", lm);
    }

    private static ReportDescriptor find(ReportDescriptor[] types, String type) {
        for (int i = 0; i < types.length; i++) {
            if (types[i].getType().equals(type)) {
                return types[i];
            }
        }
        return null;
    }

    @Test
    public void propertiesOfTheReportTypesAreRead() {
        ReportDescriptor alarmLog = find(new ReportManager().getReportTypes(), "AlarmLog");
        assertEquals("Alarm log", alarmLog.getName());
        assertEquals("alarmlog", alarmLog.getDataSource());
        assertEquals(10000, alarmLog.getMaxRowsInResultset());
        assertArrayEquals(new String[] {"topology"}, alarmLog.getFeatureDependencies());
        // alias: NeAlarmLog for the listed NE types, the type's own template for others
        assertEquals("NeAlarmLog", alarmLog.getReportTemplateName("AXXEDGE_3_0"));
        assertEquals("NeAlarmLog", alarmLog.getReportTemplateName("OMS846"));
        assertEquals("AlarmLog", alarmLog.getReportTemplateName("AXX10"));
        assertEquals("AlarmLog", alarmLog.getReportTemplateName(null));
    }

    @Test
    public void reportOfAnUnlicensedKeyIsNotListed() {
        assertNull(find(new ReportManager().getReportTypes(), "G826"));
    }
}
