package no.dravivio.mgt.notification;

import java.io.Serializable;

import no.dravivio.common.config.ConfigContainer;
import no.dravivio.common.config.ConfigManager;
import no.dravivio.common.config.ConfigTypeManager;
import no.dravivio.common.config.XmlConfigLoader;
import no.dravivio.common.xml.XmlContext;
import no.dravivio.common.xml.XmlTagHandler;
import no.dravivio.common.xml.XmlTagMapper;

import org.xml.sax.Attributes;

/**
 * Description, type and clearability of the alarm and event ids NEs report, read from the
 * "DEFAULT" container of the config type "notifdict" (loader {@link Loader}):
 * <pre>
 * &lt;notifications&gt;
 *   &lt;notification id="1.2.5" description="Loss of signal" type="communication" clearable="true"/&gt;
 * &lt;/notifications&gt;
 * </pre>
 * Without that config type the dictionary is empty.
 */
public final class NotificationDictionary {

    public static final String CONFIG_TYPE = "notifdict";

    private static NotificationDictionary instance;

    private final ConfigContainer container;

    private NotificationDictionary(ConfigContainer container) {
        this.container = container;
    }

    public static synchronized NotificationDictionary getInstance() {
        if (instance == null) {
            ConfigContainer cont = null;
            ConfigManager mgr = ConfigManager.Default.lookup();
            ConfigTypeManager typeMgr = mgr == null ? null : mgr.getTypeManager(CONFIG_TYPE);
            if (typeMgr != null) {
                cont = typeMgr.getContainer("DEFAULT", true);
            }
            instance = new NotificationDictionary(cont);
        }
        return instance;
    }

    private Entry entry(String id) {
        return (container == null || id == null) ? null : (Entry) container.get(id);
    }

    public boolean hasConfigEntry(String id) {
        return entry(id) != null;
    }

    /**
     * The description of the id, or null if the id is unknown.
     */
    public String getDescription(String id) {
        Entry e = entry(id);
        return e == null ? null : e.description;
    }

    /**
     * The alarm or event type of the id, or null if the id is unknown.
     */
    public String getType(String id) {
        Entry e = entry(id);
        return e == null ? null : e.type;
    }

    /**
     * Whether an alarm of the id is cleared by a clear report; false if the id is unknown.
     */
    public boolean getIsClearable(String id) {
        Entry e = entry(id);
        return e != null && e.clearable;
    }

    private static final class Entry implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String description;
        private final String type;
        private final boolean clearable;

        Entry(String description, String type, boolean clearable) {
            this.description = description;
            this.type = type;
            this.clearable = clearable;
        }
    }

    /**
     * Reads the "notifdict" documents.
     */
    public static class Loader extends XmlConfigLoader {
        private final XmlTagMapper rootMap = new XmlTagMapper();

        private final XmlTagHandler notificationTag = new XmlTagHandler("notification") {
            public void startElement(Attributes atts, XmlContext context) {
                addConfig(atts.getValue("id"), new Entry(atts.getValue("description"), atts.getValue("type"),
                        "true".equalsIgnoreCase(atts.getValue("clearable"))));
            }
        };

        public Loader() {
            rootMap.addHandlers(new XmlTagHandler[]{notificationTag});
            initParser(new XmlTagHandler("notifications", rootMap));
        }
    }
}
