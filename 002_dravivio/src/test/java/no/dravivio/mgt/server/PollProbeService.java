package no.dravivio.mgt.server;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;

import no.dravivio.common.as.DefaultBaseService;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.poll.AttributePollService;
import no.dravivio.mgt.poll.PollListener;
import no.dravivio.mgt.poll.PollResultReport;
import no.dravivio.mgt.poll.PollSubscriptionDetails;

/**
 * Test service run inside the server: subscribes to the attribute polling of one attribute of
 * one MBean (properties "moid" and "attribute") and writes each report as a line
 * "attribute|previous|value" to the file of the property "file".
 */
public class PollProbeService extends DefaultBaseService implements PollListener {
    private String file;

    public void init(Properties properties) {
        super.init(properties);
        file = properties.getProperty("file");
    }

    public void startup() {
        AttributePollService polls = (AttributePollService) ServiceLocator.getInstance().lookup("AttributePollService", true);
        PollSubscriptionDetails details = new PollSubscriptionDetails();
        details.setId("PollProbe");
        details.addEntry(MOID.createMOID(getProperties().getProperty("moid")), getProperties().getProperty("attribute"), "probe", true);
        polls.addSubscription(details, this);
        super.startup();
    }

    public synchronized void handlePollResult(PollResultReport report) {
        try {
            PrintWriter out = new PrintWriter(new FileWriter(file, true));
            out.println(report.getAttName() + "|" + report.getPreviousValue() + "|" + report.getValue());
            out.close();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
    }
}
