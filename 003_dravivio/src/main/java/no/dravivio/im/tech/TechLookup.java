package no.dravivio.im.tech;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import no.dravivio.common.Logger;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.im.IMLookup;
import no.dravivio.im.tech.shelf.PortMBean;
import no.dravivio.im.tech.shelf.SlotMBean;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.MBeanContainer;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.MOIDUtil;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.Mo;
import no.dravivio.mgt.RID;

/**
 * Finds the slot and port objects of an NE by their numbers, whatever NE type it is. The slot of
 * number s is an MBean of one of the slot classes whose MOID index is "s"; the port p of slot s one
 * of a port class whose index is "s.p" (first index part the slot, second the port). NE types add
 * their classes with {@link #addSlotClass(String)} / {@link #addPortClass(String)}; the classes of
 * the NE types of this product are known from the start.
 * <p>
 * The result is the MBean itself when it runs in this server and implements the interface, else
 * an object of the interface whose getters, setters and methods go through the management server.
 */
public final class TechLookup {

    private static final Logger log = Logger.getLogger();

    private static final List<String> slotClasses = new CopyOnWriteArrayList<String>(new String[] {
        "no.dravivio.im.tech.shelf.Slot",
        "no.dravivio.im.AXXEDGE.slot.Slot",
        "no.dravivio.im.AXXCONNECT.slot.Slot",
        "no.dravivio.im.OMS846.slot.Slot",
    });

    private static final List<String> portClasses = new CopyOnWriteArrayList<String>(new String[] {
        "no.dravivio.im.tech.shelf.Port",
        "no.dravivio.im.AXXEDGE.ethernet.LANX",
    });

    private TechLookup() {
    }

    /**
     * Adds an MBean class whose objects are slots (searched after the known ones).
     */
    public static void addSlotClass(String className) {
        if (!slotClasses.contains(className)) {
            slotClasses.add(className);
        }
    }

    /**
     * Adds an MBean class whose objects are ports (searched after the known ones).
     */
    public static void addPortClass(String className) {
        if (!portClasses.contains(className)) {
            portClasses.add(className);
        }
    }

    /**
     * @return the slot of that number in the NE, null if there is none
     */
    public static SlotMBean getSlot(int slot, RID rid) {
        MOID moid = findSlot(slot, rid);
        return moid == null ? null : (SlotMBean) asType(moid, SlotMBean.class);
    }

    /**
     * @return the port of that slot and number in the NE, null if there is none
     */
    public static PortMBean getPort(int slot, int port, RID rid) {
        MOID moid = findPort(slot, port, rid);
        return moid == null ? null : (PortMBean) asType(moid, PortMBean.class);
    }

    /**
     * @return the MOID of the slot of that number in the NE, null if there is none
     */
    public static MOID findSlot(int slot, RID rid) {
        return find(slotClasses, rid, new int[] {slot});
    }

    /**
     * @return the MOID of the port of that slot and number in the NE, null if there is none
     */
    public static MOID findPort(int slot, int port, RID rid) {
        return find(portClasses, rid, new int[] {slot, port});
    }

    /**
     * True if the MOID's index starts with the given numbers (and has no more parts when the
     * index is exactly that long).
     */
    static boolean indexMatches(MOID moid, int[] index) {
        for (int i = 0; i < index.length; i++) {
            Integer v;
            try {
                v = MOIDUtil.parseIntIndexAt(moid, i + 1);
            } catch (NumberFormatException e) {
                return false;
            }
            if (v == null || v.intValue() != index[i]) {
                return false;
            }
        }
        return true;
    }

    private static MOID find(List<String> classes, RID rid, int[] index) {
        ManagementServer ms = IMLookup.getMS();
        for (String cls : classes) {
            MOIDList list;
            try {
                list = ms.queryMBeans(new MOID(cls, null, rid));
            } catch (RuntimeException e) {
                if (log.isDebugEnabled()) {
                    log.debug("query of " + cls + " in " + rid + " failed: " + e);
                }
                continue;
            }
            if (list == null) {
                continue;
            }
            for (int i = 0; i < list.size(); i++) {
                MOID m = list.getMOID(i);
                if (indexMatches(m, index)) {
                    return m;
                }
            }
        }
        return null;
    }

    /**
     * The MBean as the interface: the local MBean if it implements it, else a stand-in calling the
     * management server.
     */
    static Mo asType(MOID moid, Class<?> iface) {
        Mo local = localMBean(moid);
        if (iface.isInstance(local)) {
            return local;
        }
        return (Mo) Proxy.newProxyInstance(iface.getClassLoader(), new Class[] {iface}, new ServerCalls(moid));
    }

    private static Mo localMBean(MOID moid) {
        try {
            MBeanContainer container = (MBeanContainer) ServiceLocator.getInstance().lookup("MBeanContainer", false);
            if (container == null) {
                return null;
            }
            ManagedResource res = container.getMResource(moid.getResourceId());
            return res == null || res.getContainerDB() == null ? null : res.getContainerDB().getMBean(moid);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Calls of the interface as management server operations: getId gives the MOID, getX()/isX()
     * reads attribute X, setX(v) writes it, anything else is invoked as an operation.
     */
    private static final class ServerCalls implements InvocationHandler {
        private final MOID moid;

        ServerCalls(MOID moid) {
            this.moid = moid;
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            int argc = args == null ? 0 : args.length;
            if (method.getDeclaringClass() == Object.class) {
                if (name.equals("equals")) {
                    return Boolean.valueOf(proxy == args[0]);
                }
                if (name.equals("hashCode")) {
                    return Integer.valueOf(moid.hashCode());
                }
                return "TechLookup[" + moid + "]";
            }
            if (name.equals("getId") && argc == 0) {
                return moid;
            }
            ManagementServer ms = IMLookup.getMS();
            if (argc == 0 && name.startsWith("get") && name.length() > 3) {
                return ms.getAttribute(moid, name.substring(3));
            }
            if (argc == 0 && name.startsWith("is") && name.length() > 2) {
                return ms.getAttribute(moid, name.substring(2));
            }
            if (argc == 1 && name.startsWith("set") && name.length() > 3 && method.getReturnType() == void.class) {
                ms.setAttribute(moid, new Attribute(name.substring(3), args[0]));
                return null;
            }
            Class<?>[] types = method.getParameterTypes();
            String[] sig = new String[types.length];
            for (int i = 0; i < types.length; i++) {
                sig[i] = types[i].getName();
            }
            return ms.invoke(moid, name, args, sig);
        }
    }
}
