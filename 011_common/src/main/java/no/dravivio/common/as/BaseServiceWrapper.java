/*
 * Starts one service on its own thread. startup spawns an AxxThread whose run first waits for each
 * service named in the properties' depends list to be bound and ready in ServiceLocator, then
 * calls init and startup on the wrapped service. Readiness and shutdown are passed straight to the
 * service, and exceptions from shutdown are logged rather than thrown. The wrapper does not bind
 * the service in ServiceLocator itself.
 */
package no.dravivio.common.as;

import java.util.Iterator;
import java.util.List;

import no.dravivio.common.Logger;
import no.dravivio.common.thread.AxxThread;

/**
 * Wrapper for initialization and instance management for typical service cartridges.
 */
public class BaseServiceWrapper implements Runnable {

    private static Logger log = Logger.getLogger();

    private BaseService service;

    private Thread thread;

    private String name;

    private ServiceProperties properties;


    public BaseServiceWrapper(BaseService service, String name, ServiceProperties properties, ServiceLocator serviceLocator) {
        this.service = service;
        this.name = name;
        this.properties = properties;
    }

    public void shutdown() {
        try {
            this.service.shutdown();
        } catch (Exception e) {
            log.warn("Failed shutting down service " + this.name, e);
        }
    }

    public boolean isReady() {
        return this.service.isReady();
    }

    public void startup() {
        // Each call creates and starts a new thread named after the service, and startup returns
        // without waiting for run to finish.
        this.thread = new AxxThread(this, this.name);
        this.thread.start();
    }

    public void run() {
        // TODO add timeout for waiting for other services
        List depends = properties.getDepends();
        Iterator iter = depends.iterator();
        while (iter.hasNext()) {
            String serviceName = (String) iter.next();
            // Block until the dependency is bound and ready
            ServiceLocator serviceLocator = ServiceLocator.getInstance();
            if (log.isDebugEnabled()) {
                log.debug("Service " + name + " will wait for service " + serviceName);
            }
            // There is no timeout, so a dependency that is never bound or never becomes ready
            // keeps this thread waiting. Services that depend on each other would each wait for
            // the other.
            serviceLocator.lookup(serviceName, true);
            if (log.isDebugEnabled()) {
                log.debug("Service " + name + " has ensured service " + serviceName + " is running");
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("Initializing service " + name);
        }
        // init always comes before startup. An exception from either ends only this thread, and
        // the service then does not report ready.
        this.service.init(this.properties);
        this.service.startup();
        if (log.isDebugEnabled()) {
            log.debug("Service " + name + " started");
        }
    }

    public String getName() {
        return name;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("ServiceWrapper[" + getName() + "]");
        return sb.toString();
    }
}
