package no.dravivio.common.as;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Properties;

import no.dravivio.common.Logger;

/**
 * A service whose class in the services file is an interface: a proxy bound under the service
 * name that hands each call of the interfaces on to the implementation found through the
 * "ConnectorFactory" service (the connection to the server). It is ready when the connector
 * factory is.
 */
public class ServiceProxy implements InvocationHandler {

    private static final Logger log = Logger.getLogger();

    private final String name;
    private final Class[] interfaces;
    private boolean started = false;

    /**
     * @param name the service name, looked up through the connector factory
     * @param interfaces the interfaces the proxy implements
     */
    public ServiceProxy(String name, Class[] interfaces) {
        this.name = name;
        this.interfaces = interfaces;
    }

    /**
     * @return the proxy; a BaseService as well as the interfaces
     */
    public BaseService getProxy() {
        Class[] all = new Class[interfaces.length + 1];
        System.arraycopy(interfaces, 0, all, 0, interfaces.length);
        all[interfaces.length] = BaseService.class;
        return (BaseService) Proxy.newProxyInstance(ServiceProxy.class.getClassLoader(), all, this);
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (method.getDeclaringClass() == Object.class) {
            String m = method.getName();
            if (m.equals("equals")) {
                return Boolean.valueOf(proxy == args[0]);
            } else if (m.equals("hashCode")) {
                return Integer.valueOf(System.identityHashCode(proxy));
            }
            return "ServiceProxy[" + name + "]";
        }
        if (method.getDeclaringClass() == BaseService.class) {
            return invokeService(method, args);
        }
        try {
            return method.invoke(getTarget(), args);
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        }
    }

    private Object invokeService(Method method, Object[] args) {
        String m = method.getName();
        if (m.equals("init")) {
            if (log.isDebugEnabled()) {
                log.debug("Service proxy " + name + " init " + (Properties) args[0]);
            }
            return null;
        } else if (m.equals("startup")) {
            started = true;
            return null;
        } else if (m.equals("shutdown")) {
            started = false;
            return null;
        }
        // isReady
        BaseService factory = ServiceLocator.getInstance().lookup("ConnectorFactory", false);
        return Boolean.valueOf(started && factory != null && factory.isReady());
    }

    private Object getTarget() throws Throwable {
        // asked on each call: a login after a logout binds a factory of its own session
        ConnectorFactory factory = (ConnectorFactory) ServiceLocator.getInstance().lookup("ConnectorFactory", true);
        Object target = factory.lookup(name);
        if (target == null) {
            throw new IllegalStateException("Service " + name + " not available");
        }
        return target;
    }
}
