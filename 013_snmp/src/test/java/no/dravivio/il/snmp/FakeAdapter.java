package no.dravivio.il.snmp;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A stand-in SnmpAdapter for tests: an OID to value map; getAttribute reads it, setAttribute writes
 * it; everything else answers null (false, 0).
 */
public final class FakeAdapter implements InvocationHandler {

    public final Map<String, Object> values = new LinkedHashMap<String, Object>();

    private FakeAdapter() {
    }

    public static FakeAdapter create() {
        return new FakeAdapter();
    }

    public SnmpAdapter adapter() {
        return (SnmpAdapter) Proxy.newProxyInstance(SnmpAdapter.class.getClassLoader(), new Class[] {SnmpAdapter.class},
                this);
    }

    public Object invoke(Object proxy, Method m, Object[] args) {
        String name = m.getName();
        if (name.equals("getAttribute")) {
            return values.get((String) args[0]);
        }
        if (name.equals("setAttribute")) {
            values.put((String) args[0], args[1]);
            return args[1];
        }
        if (name.equals("toString")) {
            return "FakeAdapter" + values;
        }
        Class<?> r = m.getReturnType();
        if (r == boolean.class) {
            return Boolean.FALSE;
        }
        if (r == int.class) {
            return Integer.valueOf(0);
        }
        if (r == long.class) {
            return Long.valueOf(0);
        }
        return null;
    }
}
