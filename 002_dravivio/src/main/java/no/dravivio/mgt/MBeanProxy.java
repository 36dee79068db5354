package no.dravivio.mgt;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A local stand-in for an MBean that calls the management server: it implements the MBean
 * interface of the MBean's class (the class name with "MBean" appended, or that of the nearest
 * ancestor class that has one) and {@link Mo}. A getter without arguments reads the attribute (getX and isX read
 * X), a setter with one argument writes it, and every other method is invoked as an operation.
 */
public final class MBeanProxy implements InvocationHandler {

    private final MOID moid;
    private final ManagementServer server;

    private MBeanProxy(MOID moid, ManagementServer server) {
        this.moid = moid;
        this.server = server;
    }

    /**
     * @throws ClassNotFoundException if neither the class nor an ancestor has an MBean interface
     */
    public static Mo createInstance(MOID moid, ManagementServer server) throws ClassNotFoundException {
        Class<?> intf = findInterface(moid, server);
        ClassLoader loader = intf.getClassLoader() != null ? intf.getClassLoader() : MBeanProxy.class.getClassLoader();
        Class<?>[] intfs = Mo.class.isAssignableFrom(intf) ? new Class<?>[]{intf} : new Class<?>[]{intf, Mo.class};
        return (Mo) Proxy.newProxyInstance(loader, intfs, new MBeanProxy(moid, server));
    }

    /**
     * Proxies of the MBeans; those without an MBean interface are left out.
     */
    public static Mo[] createInstances(MOIDList moids, ManagementServer server) {
        List<Mo> result = new ArrayList<Mo>();
        for (Object mObj : moids) {
            MOID m = (MOID) mObj;
            try {
                result.add(createInstance(m, server));
            } catch (ClassNotFoundException e) {
                // no interface to offer
            }
        }
        return result.toArray(new Mo[result.size()]);
    }

    /**
     * A proxy of the first MBean matching the MOID, or null if none matches or it has no MBean
     * interface.
     */
    public static Mo findInstance(MOID query, ManagementServer server) {
        MOIDList found = server.queryMBeans(query);
        if (found == null || found.isEmpty()) {
            return null;
        }
        try {
            return createInstance(found.getMOID(0), server);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * A proxy of the first MBean of the class in the resource of the context, or null.
     */
    public static Mo findInstance(Class<?> cls, MBeanContext context) {
        return findInstance(new MOID(cls.getName(), null, context.getResource().getRID()), context.getManagementServer());
    }

    private static Class<?> findInterface(MOID moid, ManagementServer server) throws ClassNotFoundException {
        String cls = moid.getClassname();
        try {
            return mbeanInterface(cls);
        } catch (ClassNotFoundException e) {
            Set<String> ancestors = server.getAncestors(moid);
            if (ancestors != null) {
                for (Iterator<String> iter = ancestors.iterator(); iter.hasNext();) {
                    try {
                        return mbeanInterface(iter.next());
                    } catch (ClassNotFoundException e2) {
                        // try the next
                    }
                }
            }
            throw e;
        }
    }

    private static Class<?> mbeanInterface(String cls) throws ClassNotFoundException {
        Class<?> c = Class.forName(cls + "MBean");
        if (!c.isInterface()) {
            throw new ClassNotFoundException(cls + "MBean is no MBean interface");
        }
        return c;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        int argc = args == null ? 0 : args.length;
        if (method.getDeclaringClass() == Object.class) {
            if (name.equals("equals")) {
                return Boolean.valueOf(args[0] != null && Proxy.isProxyClass(args[0].getClass())
                        && Proxy.getInvocationHandler(args[0]) instanceof MBeanProxy
                        && moid.equals(((MBeanProxy) Proxy.getInvocationHandler(args[0])).moid));
            }
            if (name.equals("hashCode")) {
                return Integer.valueOf(moid.hashCode());
            }
            return "MBeanProxy[" + moid + "]";
        }
        if (name.equals("getId") && argc == 0) {
            return moid;
        }
        Class<?> ret = method.getReturnType();
        try {
            Object result;
            if (argc == 0 && name.startsWith("get") && name.length() > 3 && ret != void.class) {
                result = server.getAttribute(moid, name.substring(3));
            } else if (argc == 0 && name.startsWith("is") && name.length() > 2
                    && (ret == boolean.class || ret == Boolean.class)) {
                result = server.getAttribute(moid, name.substring(2));
            } else if (argc == 1 && name.startsWith("set") && name.length() > 3 && ret == void.class) {
                server.setAttribute(moid, new Attribute(name.substring(3), args[0]));
                result = null;
            } else {
                Class<?>[] types = method.getParameterTypes();
                String[] signature = new String[types.length];
                for (int i = 0; i < types.length; i++) {
                    signature[i] = types[i].getName();
                }
                result = server.invoke(moid, name, args, signature);
            }
            return result == null && ret.isPrimitive() ? primitiveDefault(ret) : result;
        } catch (MBeanException e) {
            Exception target = e.getTargetException();
            Class<?>[] declared = method.getExceptionTypes();
            for (int i = 0; i < declared.length; i++) {
                if (declared[i].isInstance(e)) {
                    throw e;
                }
                if (target != null && declared[i].isInstance(target)) {
                    throw target;
                }
            }
            if (target instanceof RuntimeException) {
                throw target;
            }
            throw new OperationException(name + " failed on " + moid, e);
        }
    }

    private static Object primitiveDefault(Class<?> type) {
        if (type == boolean.class) {
            return Boolean.FALSE;
        }
        if (type == void.class) {
            return null;
        }
        if (type == char.class) {
            return Character.valueOf((char) 0);
        }
        if (type == long.class) {
            return Long.valueOf(0);
        }
        if (type == double.class) {
            return Double.valueOf(0);
        }
        if (type == float.class) {
            return Float.valueOf(0);
        }
        if (type == byte.class) {
            return Byte.valueOf((byte) 0);
        }
        if (type == short.class) {
            return Short.valueOf((short) 0);
        }
        return Integer.valueOf(0);
    }
}
