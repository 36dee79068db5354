package no.dravivio.common.as;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * Test service: records the order in which services start; with the property "delay" (ms) it
 * becomes ready that much later.
 */
public class RecordingService extends DefaultBaseService {

    static final List<String> started = Collections.synchronizedList(new ArrayList<String>());

    public void init(Properties properties) {
        super.init(properties);
    }

    public void startup() {
        long delay = Long.parseLong(getProperties().getProperty("delay", "0"));
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        started.add(getName());
        super.startup();
    }
}
