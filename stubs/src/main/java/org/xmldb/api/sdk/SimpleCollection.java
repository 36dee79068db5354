/*
 * Stand-in for org.xmldb.api.sdk.SimpleCollection of the XML:DB SDK (not served by any registry):
 * the base of a driver's Collection, holding its properties and its registered services.
 */
package org.xmldb.api.sdk;

import java.util.ArrayList;
import java.util.List;

import org.xmldb.api.base.Collection;
import org.xmldb.api.base.Service;
import org.xmldb.api.base.XMLDBException;

/**
 * Base of an XML:DB Collection: keeps the services registered by the driver.
 */
public abstract class SimpleCollection extends SimpleConfigurable implements Collection {

    /** Registered services, in registration order. */
    private final List services = new ArrayList();

    /**
     * Registers a service and binds it to this collection. A service of the same name and
     * version replaces the earlier one.
     *
     * @param service the service
     */
    protected void registerService(Service service) throws XMLDBException {
        service.setCollection(this);
        synchronized (services) {
            Service old = getService(service.getName(), service.getVersion());
            if (null != old) {
                services.remove(old);
            }
            services.add(service);
        }
    }

    public Service getService(String name, String version) throws XMLDBException {
        synchronized (services) {
            for (int i = 0; i < services.size(); i++) {
                Service s = (Service) services.get(i);
                if (s.getName().equals(name) && (null == version || s.getVersion().equals(version))) {
                    return s;
                }
            }
        }
        return null;
    }

    /**
     * @return true; a collection that can be closed overrides this
     */
    public boolean isOpen() throws XMLDBException {
        return true;
    }

    public Service[] getServices() throws XMLDBException {
        synchronized (services) {
            return (Service[]) services.toArray(new Service[services.size()]);
        }
    }
}
