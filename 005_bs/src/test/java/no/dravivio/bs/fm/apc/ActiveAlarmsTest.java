package no.dravivio.bs.fm.apc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collection;

import no.dravivio.bs.BsFixture;
import no.dravivio.bs.fm.SeverityInfo;
import no.dravivio.bs.fm.apc.current.CurrentAlarms;
import no.dravivio.bs.fm.apc.wm.WorkingMemory;
import no.dravivio.bs.fm.apc.wm.WorkingMemoryMBean;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.thread.AxxThreadPoolFactory;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.notification.AlarmNotification;
import no.dravivio.mgt.notification.Severity;
import no.dravivio.mgt.notification.filter.NotExprFilter;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/**
 * The working memories of the active alarms (WorkingMemory and the caching CurrentAlarms, over
 * the "activealarmlog" storage on Derby): counts by severity, per managed element, queries by
 * filter and removal.
 */
@RunWith(Parameterized.class)
public class ActiveAlarmsTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @Parameters(name = "{0}")
    public static Collection<Object[]> memories() {
        return Arrays.asList(new Object[][] {{WorkingMemory.class}, {CurrentAlarms.class}});
    }

    private final WorkingMemoryMBean wm;

    private final AlarmNotification major = BsFixture.alarm(11, "ne1", "port:1", "LOS", Severity.SEVERITY_MAJOR);
    private final AlarmNotification critical = BsFixture.alarm(12, "ne1", "port:2", "AIS", Severity.SEVERITY_CRITICAL);
    private final AlarmNotification minor = BsFixture.alarm(13, "ne2", "port:1", "LOS", Severity.SEVERITY_MINOR);

    public ActiveAlarmsTest(Class<? extends DefaultAPF> cls) throws Exception {
        DefaultAPF apf = cls.newInstance();
        apf.onCircuitResolved();
        wm = (WorkingMemoryMBean) apf;
    }

    @BeforeClass
    public static void start() throws Exception {
        BsFixture.services();
        BsFixture.storage(tmp.getRoot(), BsFixture.rdbms("activealarmlog", "no.dravivio.bs.log.AlarmStorage"));
        if (AxxThreadPoolFactory.get("GlobalThreadPool") == null) {
            AxxThreadPoolFactory.create("GlobalThreadPool", 2);
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        BsFixture.closeStorage();
    }

    @Before
    public void fill() {
        wm.clear();
        wm.add(major);
        wm.add(critical);
        wm.add(minor);
    }

    private static NotExprFilter filter(String expr) throws Exception {
        return new NotExprFilter(expr);
    }

    @Test
    public void alarmsAreCountedBySeverityAndByManagedElement() {
        assertEquals(Integer.valueOf(1), wm.getMajorAlarms());
        assertEquals(Integer.valueOf(1), wm.getCriticalAlarms());
        assertEquals(Integer.valueOf(0), wm.getWarningAlarms());
        assertEquals(Integer.valueOf(3), wm.getTotalAlarms());

        SeverityInfo ne1 = wm.getSeverityInfo(BsFixture.neMoid("ne1"));
        assertEquals(1, ne1.getCritical());
        assertEquals(1, ne1.getMajor());
        assertEquals(0, ne1.getMinor());
        assertEquals(2, ne1.getTotalNumberOfAlarms());
    }

    @Test
    public void updatedAlarmPointMovesItsCount() {
        // the LOS of ne1 port:1 turns critical under a new sequence number
        wm.update(new String[] {"APC"}, BsFixture.alarm(14, "ne1", "port:1", "LOS", Severity.SEVERITY_CRITICAL));
        assertEquals(Integer.valueOf(0), wm.getMajorAlarms());
        assertEquals(Integer.valueOf(2), wm.getCriticalAlarms());
        assertEquals(Integer.valueOf(3), wm.getTotalAlarms());
    }

    @Test
    public void filtersSelectTheAlarms() throws Exception {
        MOID ne1 = BsFixture.neMoid("ne1");
        assertEquals(Severity.SEVERITY_CRITICAL, wm.getMostSevereAlarm(filter("NE='" + ne1 + "'")));
        assertEquals(Severity.SEVERITY_MINOR, wm.getMostSevereAlarm(filter("NE='" + BsFixture.neMoid("ne2") + "'")));
        assertEquals(Severity.SEVERITY_CLEARED, wm.getMostSevereAlarm(filter("NE='" + BsFixture.neMoid("ne3") + "'")));

        AxxIterator it = wm.iterator(filter("Severity = 2 AND AlarmId = 'LOS'"));
        Object[] found = it.next_n(10);
        assertEquals(1, found.length);
        assertEquals(11, ((AlarmNotification) found[0]).getSequenceNumber());
        assertEquals(ne1, ((AlarmNotification) found[0]).getMeMoid());

        assertEquals(1, wm.queryAlarmPoint(minor.getMOID(), "LOS").size());
        assertEquals(0, wm.queryAlarmPoint(minor.getMOID(), "AIS").size());
    }

    @Test
    public void removedAlarmLeavesCountsAndQueries() throws Exception {
        // stored first, then removed
        assertEquals(3, wm.size());
        wm.remove(12);
        assertEquals(Integer.valueOf(0), wm.getCriticalAlarms());
        assertEquals(Integer.valueOf(2), wm.getTotalAlarms());
        assertNull(wm.query(12));
        assertEquals(Severity.SEVERITY_MAJOR, wm.getMostSevereAlarm(filter("NE='" + BsFixture.neMoid("ne1") + "'")));
        assertEquals(2, wm.size());
        assertEquals(0, wm.getSeverityInfo(BsFixture.neMoid("ne1")).getCritical());
    }

    @Test
    public void removedAlarmPointStoredAgainBySynchIsFound() {
        // removed and committed, then stored again by a synchronization, which goes to storage
        wm.remove(11);
        assertEquals(2, wm.size());
        wm.update(new String[] {"Synch"}, BsFixture.alarm(15, "ne1", "port:1", "LOS", Severity.SEVERITY_MAJOR));
        assertEquals(1, wm.queryAlarmPoint(major.getMOID(), "LOS").size());
    }

    @Test
    public void alarmStoredBeforeTheStartIsContained() throws Exception {
        assertEquals(3, wm.size());
        DefaultAPF restarted = (DefaultAPF) wm.getClass().newInstance();
        restarted.onCircuitResolved();
        assertTrue(((WorkingMemoryMBean) restarted).contains(12));
    }
}
