package no.dravivio.il.snmp.trapsync;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import no.dravivio.il.snmp.AlarmStatusLoader;
import no.dravivio.mgt.MBeanContainer;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.notification.NeMgtNotification;

import org.junit.Test;

/**
 * The alarm resync of a network element: its first one is also its initialisation.
 */
public class TrapSyncTest {

    @Test
    public void firstResyncComesBetweenInitialisationStartAndEnd() {
        final List<Integer> types = new ArrayList<Integer>();
        MBeanContainer container = (MBeanContainer) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{MBeanContainer.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) {
                        if (m.getName().equals("handleNotification") && args[0] instanceof NeMgtNotification) {
                            types.add(((NeMgtNotification) args[0]).getMgtNotifType());
                        }
                        return null;
                    }
                });
        AlarmStatusLoader noAlarms = new AlarmStatusLoader() {
            protected String getEqOID() { return null; }
            public String getEqClassname() { return null; }
            protected String getAlarmTableOID() { return null; }
            protected String[] getTrapOIDs() { return null; }
            protected String[] getColumnOrder() { return null; }
        };
        TrapSync sync = new TrapSync();
        sync.init(new RID("NE1"), null, "NE1", null, container, noAlarms);

        sync.softResync();
        assertEquals(Arrays.asList(8, 4, 5, 9), types);
        types.clear();
        sync.hardResync();
        assertEquals(Arrays.asList(4, 5), types);
    }
}
