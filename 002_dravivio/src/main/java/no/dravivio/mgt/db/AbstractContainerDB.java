package no.dravivio.mgt.db;

import java.util.Properties;

import no.dravivio.common.msg.AxxException;
import no.dravivio.mgt.MBeanContainer;
import no.dravivio.mgt.notification.Notification;

/**
 * Base of the MBean stores: keeps the container served and the properties given at init.
 */
public abstract class AbstractContainerDB implements MBeanContainerDB {
    private MBeanContainer container;
    private Properties properties;

    public void init(Properties properties, MBeanContainer container) throws AxxException {
        this.properties = properties;
        this.container = container;
    }

    public MBeanContainer getMBeanContainer() {
        return container;
    }

    public Properties getProperties() {
        return properties;
    }

    /**
     * Hands a notification raised by the store (e.g. the deletion of an instance) to the container,
     * which passes it on to its listeners.
     */
    protected void fireLocalNotification(Notification notification) {
        if (container != null && notification != null) {
            container.handleNotification(notification, null);
        }
    }
}
