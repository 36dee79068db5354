package no.dravivio.bs.dyndata;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import no.dravivio.bs.BsFixture;
import no.dravivio.bs.fm.FaultManagerMBean;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.notification.AlarmNotification;
import no.dravivio.mgt.notification.Severity;
import no.dravivio.mgt.poll.PollResultReport;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A data subscription reports polled attribute values and the most severe alarm of its alarm
 * sources: an alarm point, and the aggregation of a managed element (by its filter).
 */
public class DataSubscriptionTest {

    private final List<DataChangeReport> reports = new ArrayList<DataChangeReport>();
    private DataSubscription sub;
    private final MOID port = BsFixture.alarm(1, "ne1", "port:1", "LOS", Severity.SEVERITY_MAJOR).getMOID();

    @BeforeClass
    public static void service() {
        BsFixture.services();
        // the service hands out the subscription ids; it needs not run for that
        ServiceLocator.getInstance().bind("DynamicDataService", new DynamicDataServiceImpl() {
            {
                state = IS_READY;
            }
        });
    }

    @Before
    public void subscribe() {
        sub = new DataSubscription();
        sub.addMeAggregation(BsFixture.neMoid("ne1"), "ne");
        sub.addAlarmSource(port, "LOS", "los");
        sub.addAttributeSource(port, "OperStatus", "oper");
        sub.setListener(new DynamicDataListener() {
            public void handleDataChange(DataChangeReport report) {
                reports.add(report);
            }
        });
    }

    private void alarm(long seq, String ne, String id, Severity severity) {
        AlarmNotification alm = BsFixture.alarm(seq, ne, "port:1", id, severity);
        if (sub.matchesMoid(alm.getMOID())) {
            sub.handleNotification(alm);
        }
    }

    /**
     * The values reported by the source, in order.
     */
    private List<Object> values(String source) {
        List<Object> values = new ArrayList<Object>();
        for (DataChangeReport r : reports) {
            assertEquals(sub.getId(), r.getSubscriptionId());
            if (r.getSourceId().equals(source)) {
                values.add(r.getValue());
            }
        }
        return values;
    }

    @Test
    public void polledValueIsReported() {
        sub.handlePollResult(new PollResultReport(port, "OperStatus", "oper", Integer.valueOf(2), null));
        assertEquals(1, reports.size());
        assertEquals(Arrays.asList((Object) Integer.valueOf(2)), values("oper"));
        assertEquals(DataChangeReport.TYPE_ATTRIBUTE, reports.get(0).getType());
    }

    @Test
    public void mostSevereAlarmOfEachSourceIsReported() {
        alarm(1, "ne1", "LOS", Severity.SEVERITY_MAJOR);
        // another alarm id of the port: only the managed element's most severe alarm changes
        alarm(2, "ne1", "AIS", Severity.SEVERITY_CRITICAL);
        // alarms of another managed element are not reported
        alarm(3, "ne2", "AIS", Severity.SEVERITY_CRITICAL);
        alarm(4, "ne1", "AIS", Severity.SEVERITY_CLEARED);
        alarm(5, "ne1", "LOS", Severity.SEVERITY_CLEARED);
        assertEquals(Arrays.asList((Object) Severity.SEVERITY_MAJOR, Severity.SEVERITY_CRITICAL,
                Severity.SEVERITY_MAJOR, Severity.SEVERITY_CLEARED), values("ne"));
        assertEquals(Arrays.asList((Object) Severity.SEVERITY_MAJOR, Severity.SEVERITY_CLEARED), values("los"));
        assertEquals(6, reports.size());
    }

    @Test
    public void activeAlarmsThatCannotBeReadAreNoOkReport() {
        AlarmNotificationSource ais = sub.addAlarmSource(port, "AIS", "ais");
        ais.setAlarmRepository((FaultManagerMBean) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] {FaultManagerMBean.class}, (proxy, method, args) -> {
                throw new OperationException("The fault manager has no working memory");
            }));
        ais.init(DataChangeReport.STATUS_OK);
        assertEquals(1, reports.size());
        assertEquals(DataChangeReport.STATUS_NO_ACCESS, reports.get(0).getStatus());
        assertEquals(null, reports.get(0).getValue());
    }
}
