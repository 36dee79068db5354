package no.dravivio.bs;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import no.dravivio.common.as.DefaultBaseService;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.notification.AlarmNotification;
import no.dravivio.mgt.notification.AlarmNotificationFactory;
import no.dravivio.mgt.notification.EventNotification;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationHandler;
import no.dravivio.mgt.notification.ProtectionSwitchNotification;
import no.dravivio.mgt.notification.SequenceNumberGenerator;
import no.dravivio.mgt.notification.Severity;

/**
 * Test service run inside the server: sends the notifications a network element would cause,
 * one per line appended to the file of the property "file":
 * "ALARM ne port alarmId severity", "EVENT ne port eventId", "PROTECTION ne port switchId"
 * (ne: the NE's address, its resource; port: the object id of the source).
 */
public class NotificationProbeService extends DefaultBaseService implements Runnable {

    private File file;
    private int done = 0;

    public void init(Properties properties) {
        super.init(properties);
        file = new File(properties.getProperty("file"));
    }

    public void startup() {
        Thread t = new Thread(this, "NotificationProbe");
        t.setDaemon(true);
        t.start();
        super.startup();
    }

    public void run() {
        NotificationHandler nh = (NotificationHandler) ServiceLocator.getInstance().lookup("NotificationHandler", true);
        while (true) {
            try {
                List<String> lines = file.exists() ? Files.readAllLines(file.toPath()) : null;
                while (lines != null && done < lines.size()) {
                    nh.handleNotification(create(lines.get(done++).split(" ")), null);
                }
                Thread.sleep(100);
            } catch (Exception e) {
                throw new IllegalStateException("Cannot send the notifications of " + file, e);
            }
        }
    }

    private static Notification create(String[] cmd) {
        long seq = SequenceNumberGenerator.getInstance().getSequnceNumber();
        MOID port = new MOID("no.dravivio.im.AXXEDGE.Port", cmd[2], new RID(cmd[1]));
        Notification n;
        if (cmd[0].equals("ALARM")) {
            AlarmNotification a = AlarmNotificationFactory.createNotification(port, seq);
            a.setAlarmId(cmd[3]);
            a.setSeverity((Severity) Severity.SEVERITY_CLEARED.createValue(cmd[4]));
            a.setClearable(true);
            a.setProbCauseQual("");
            n = a;
        } else if (cmd[0].equals("EVENT")) {
            EventNotification e = new EventNotification(port, seq);
            e.setEventId(cmd[3]);
            n = e;
        } else {
            ProtectionSwitchNotification p = new ProtectionSwitchNotification(port, seq);
            p.setSwitchId(cmd[3]);
            n = p;
        }
        n.setMeMoid(BsFixture.neMoid(cmd[1]));
        return n;
    }
}
