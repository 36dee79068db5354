/*
 * Process-wide registry mapping names to services, plus one shared JNDI InitialContext. bind
 * stores a service and wakes every thread waiting on the locator's monitor. lookup with wait true
 * first waits on that monitor until the name is bound, then polls isReady every 500 ms until the
 * service reports ready.
 */
package no.dravivio.common.as;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.naming.NamingException;

public class ServiceLocator {

    private static ServiceLocator instance = null;
    private static InitialContext context = null;

    private Map<String,BaseService> services;


    private ServiceLocator() {
        services = new HashMap<String,BaseService>();
    }

    public static synchronized ServiceLocator getInstance() {
        if (instance == null) {
            instance = new ServiceLocator();
        }
        return instance;
    }

    /**
     * The context is built with the properties of the first call; later calls return that same
     * context and ignore their properties.
     */
    public synchronized InitialContext getInitialContext(Properties properties) throws NamingException {
        if (context == null) {
            context = new InitialContext(properties);
        }
        return context;
    }

    public void bind(String name, BaseService service) {
        synchronized (this) {
            services.put(name, service);
            notifyAll();
        }
    }

    public BaseService lookup(String name, boolean wait) {
        // With wait false, a missing name returns null and readiness is not checked.
        BaseService service = services.get(name);
        if (wait && service==null) {
            synchronized (this) {
                service = services.get(name);
                // Re-checked after every wakeup, because notifyAll fires on each bind, not only on
                // this name. Interrupts are ignored and waiting resumes.
                while (service==null) {
                    try {
                        this.wait();
                    } catch (InterruptedException ex) {
                        // Ignore
                    }
                    service = services.get(name);
                }
            }
        }
        if (wait && !service.isReady()) {
            do {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            } while (!service.isReady());
        }
        return service;
    }

}
