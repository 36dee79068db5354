package no.dravivio.mgt.notification.filter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.notification.AVCNotification;
import no.dravivio.mgt.notification.AlarmNotification;
import no.dravivio.mgt.notification.AlarmNotificationFactory;
import no.dravivio.mgt.notification.NotificationFilter;
import no.dravivio.mgt.notification.ODNotification;
import no.dravivio.mgt.notification.Severity;

import org.junit.Test;

public class NotificationFilterTest {

    private static final RID NE_RID = new RID("127.0.0.18");
    private static final MOID NE = new MOID("no.dravivio.im.AXXEDGE.AXXEDGE648", "eqroot", NE_RID);
    private static final MOID PORT = new MOID("no.dravivio.im.AXXEDGE.sdh.SDHPort", "sdh:1.2", NE_RID);

    private static AlarmNotification alarm(String id, Severity severity) {
        AlarmNotification alarm = AlarmNotificationFactory.createNotification(PORT, 1);
        alarm.setAlarmId(id);
        alarm.setSeverity(severity);
        alarm.setMeMoid(NE);
        return alarm;
    }

    @Test
    public void expressionMatchesNotificationValues() throws Exception {
        NotExprFilter filter = new NotExprFilter("Source='" + PORT + "' AND AlarmId = '1.2.5'");
        assertTrue(filter.match(alarm("1.2.5", Severity.SEVERITY_MAJOR)));
        assertFalse(filter.match(alarm("1.2.6", Severity.SEVERITY_MAJOR)));

        NotExprFilter critical = new NotExprFilter("Severity = " + Severity.SEVERITY_CRITICAL.value());
        assertTrue(critical.match(alarm("1.2.5", Severity.SEVERITY_CRITICAL)));
        assertFalse(critical.match(alarm("1.2.5", Severity.SEVERITY_CLEARED)));

        assertTrue(new NotExprFilter().match(alarm("x", Severity.SEVERITY_MINOR)));
    }

    @Test
    public void scopeFilterTakesItsTypeFromItsNesOnly() {
        ScopeFilter scope = new ScopeFilter(AlarmNotification.TYPE_ID, Collections.singletonList(NE));
        assertTrue(scope.match(alarm("1", Severity.SEVERITY_MAJOR)));

        AlarmNotification elsewhere = alarm("1", Severity.SEVERITY_MAJOR);
        elsewhere.setMeMoid(new MOID(NE.getClassname(), "eqroot", new RID("127.0.0.19")));
        assertFalse(scope.match(elsewhere));
        assertFalse(scope.match(new ODNotification(PORT, 2)));

        assertFalse(new ScopeFilter(AlarmNotification.TYPE_ID, Collections.emptyList()).match(alarm("1",
                Severity.SEVERITY_MAJOR)));
        // no NEs given: the scope "All" of the type
        ScopeFilter all = new ScopeFilter(AlarmNotification.TYPE_ID, null);
        assertTrue(all.match(elsewhere));
        assertFalse(all.match(new ODNotification(PORT, 2)));
    }

    @Test
    public void typeAndListFilters() {
        AVCNotification avc = new AVCNotification(PORT, 3, new AttributeList());
        ODNotification od = new ODNotification(PORT, 4);

        TypeFilter type = new TypeFilter(AlarmNotification.TYPE_ID);
        assertFalse(type.match(avc));
        type.addType(AVCNotification.TYPE_ID);
        assertTrue(type.match(avc));

        NotificationFilter either = new ListFilter(new NotificationFilter[]{new AVCFilter(NE), new ODFilter(PORT.getClassname())});
        assertTrue(either.match(od));
        assertFalse(either.match(avc));

        AlarmIdFilter ids = new AlarmIdFilter(new java.util.HashSet<String>(Arrays.asList("1.2.5")));
        assertTrue(ids.match(alarm("1.2.5", Severity.SEVERITY_MAJOR)));
        assertFalse(ids.match(avc));
    }
}
