package no.dravivio.mgt;

import java.util.HashMap;
import java.util.Map;

/**
 * A dynamic MBean whose attribute values are kept in the instance instead of its resource, so
 * they live only as long as the MBean.
 */
public class TransientDynamicMBean extends DefaultDynamicMBean {

    private final Map<String, Object> values = new HashMap<String, Object>();

    public TransientDynamicMBean(MBeanInfo info) {
        super(info);
    }

    @Override
    protected synchronized Object resourceGetAttribute(MOID moid, String name) {
        return values.get(name);
    }

    @Override
    protected synchronized AttributeList resourceGetAttributes(MOID moid, String[] names) {
        AttributeList list = new AttributeList();
        for (int i = 0; i < names.length; i++) {
            list.add(names[i], values.get(names[i]));
        }
        return list;
    }

    @Override
    protected synchronized void resourceSetAttribute(MOID moid, String name, Object value) {
        values.put(name, value);
    }

    @Override
    protected synchronized void resourceSetAttributes(MOID moid, AttributeList atts) {
        for (Attribute a : atts) {
            values.put(a.getName(), a.getValue());
        }
    }
}
