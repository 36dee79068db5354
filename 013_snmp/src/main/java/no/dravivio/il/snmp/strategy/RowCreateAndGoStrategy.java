package no.dravivio.il.snmp.strategy;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import no.dravivio.common.Logger;
import no.dravivio.common.val.AxxValue;
import no.dravivio.il.snmp.MappingEntry;
import no.dravivio.il.snmp.OperationMappingEntry;
import no.dravivio.il.snmp.OperationMappingStrategy;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.SnmpBeanMapping;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.OperationException;

/**
 * Creates a table row with RowStatus createAndGo. Operation element:
 * <pre>
 * &lt;operation name="AddRow" strategy="rowCreate"&gt;
 *   &lt;snmpOID value="xRowStatus" createValue="4" sendIndices="false"/&gt;
 *   &lt;hiddenAttribute name="Type" value="2"/&gt;
 * &lt;/operation&gt;
 * </pre>
 * invoke takes {table MOID, AttributeList}. The row index is made of the values of the bean
 * mapping's index attributes (removed from the list unless sendIndices); every other attribute
 * with a column mapping is set at that index together with the RowStatus, in one request. The
 * result is the MOID of the new row: "&lt;table prefix&gt;:&lt;index&gt;".
 */
public class RowCreateAndGoStrategy implements OperationMappingStrategy {

    protected static Logger log = Logger.getLogger();

    /** RowStatus createAndGo. */
    public static final Integer CREATE_AND_GO = Integer.valueOf(4);

    public OperationMappingEntry createEntry(SnmpBeanMapping beanMapping, String operation, Map fields) {
        Map values = (Map) fields.get("snmpOID");
        String rowStatusOid = (values == null) ? null : (String) values.get("value");
        if (rowStatusOid == null) {
            log.error("RowCreateAndGoStrategy: snmpOID missing for " + beanMapping.getBeanClassname() + "." + operation);
        }
        Object createValue = CREATE_AND_GO;
        boolean sendIndices = false;
        if (values != null) {
            if (values.get("createValue") != null) {
                createValue = Integer.valueOf(((String) values.get("createValue")).trim());
            }
            sendIndices = "true".equalsIgnoreCase((String) values.get("sendIndices"));
        }
        RowCreateAndGoEntry entry = new RowCreateAndGoEntry(this, rowStatusOid, createValue, sendIndices);
        entry.setOperationName(operation);
        entry.setHiddenAttributes((Map) fields.get("hiddenAttribute"));
        return entry;
    }

    /**
     * Called first by invoke; subclasses add or check attributes here. Does nothing by default.
     *
     * @param params {table MOID, AttributeList}
     * @param adapter the adapter of the network element
     * @param opEntry the operation's entry
     */
    public void init(Object[] params, SnmpAdapter adapter, OperationMappingEntry opEntry) {
    }

    public Object invoke(Object[] params, SnmpAdapter adapter, OperationMappingEntry opEntry) {
        init(params, adapter, opEntry);
        RowCreateAndGoEntry entry = (RowCreateAndGoEntry) opEntry;
        MOID tableMoid = (MOID) params[0];
        AttributeList attributes = (AttributeList) params[1];
        SnmpBeanMapping beanMapping = entry.getBeanMapping();
        addHiddenAttributes(attributes, entry.getHiddenAttributes());

        String[] indices = getIndices(entry);
        if (log.isDebugEnabled()) {
            log.debug("Row create, rowClass=" + beanMapping.getBeanClassname() + ", rowStatusOid="
                      + entry.getRowStatusOid() + ", indices=" + printStrArr(indices) + ", values=" + attributes);
        }
        String oidAppend = createIndexPart(attributes, indices, !entry.isSendingIndices());

        Map varbinds = new HashMap();
        String context = tableMoid.getContext();
        Iterator i = attributes.iterator();
        while (i.hasNext()) {
            Attribute att = (Attribute) i.next();
            MappingEntry attEntry = beanMapping.getAttributeEntry(context + att.getName());
            if (attEntry == null) {
                attEntry = beanMapping.getAttributeEntry(att.getName());
            }
            String column = (attEntry == null) ? null : attEntry.getSnmpOid();
            if (column == null || column.startsWith("NA")) {
                log.warn("No column mapping for " + att.getName() + " [" + beanMapping.getBeanClassname() + "], not set");
                continue;
            }
            varbinds.put(column + oidAppend, toAdapterVal(att.getValue()));
        }
        varbinds.put(entry.getRowStatusOid() + oidAppend, entry.getRowStatusCreateValue());

        return setAttributes(adapter, tableMoid, entry, oidAppend, varbinds);
    }

    /**
     * Sends the values and makes the new row's MOID.
     *
     * @param oidAppend the row index with a leading "."
     * @return the MOID of the new row
     */
    protected Object setAttributes(SnmpAdapter adapter, MOID tableMoid, RowCreateAndGoEntry entry, String oidAppend,
                                   Map varbinds) {
        if (log.isDebugEnabled()) {
            log.debug("values to adapter: " + varbinds);
        }
        Map result = adapter.setAttributes(varbinds, this);
        if (result == null) {
            throw new OperationException("Row creation failed. Check parameters and config");
        }
        SnmpBeanMapping beanMapping = entry.getBeanMapping();
        String prefix;
        MappingEntry containing = beanMapping.getContainingAttribute();
        if (containing instanceof ComplexTableEntry) {
            prefix = ((ComplexTableEntry) containing).getOidPrefix();
        } else {
            prefix = tableMoid.getContext() + beanMapping.getOid();
        }
        String rowId = prefix + ":" + oidAppend.substring(1);
        return new MOID(beanMapping.getBeanClassname(), rowId, tableMoid.getResourceId());
    }

    /**
     * @return the names of the bean mapping's index attributes, in index order
     */
    protected String[] getIndices(RowCreateAndGoEntry entry) {
        return entry.getBeanMapping().getIndexAttributes();
    }

    /**
     * Makes the row index ".v1.v2..." of the index attributes' values.
     *
     * @param alist the attributes of the new row
     * @param indexAtts the index attribute names
     * @param removeIndices whether the index attributes are taken out of the list
     * @return the row index with a leading "."
     * @throws IllegalArgumentException when an index attribute is missing
     */
    protected String createIndexPart(AttributeList alist, String[] indexAtts, boolean removeIndices) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < indexAtts.length; i++) {
            Attribute att = alist.getAttribute(indexAtts[i]);
            if (att == null) {
                throw new IllegalArgumentException("Attribute " + indexAtts[i] + " not found in addRow; is index and mandatory");
            }
            sb.append(toOid(att.getValue()));
            if (removeIndices) {
                alist.remove(att);
            }
        }
        return sb.toString();
    }

    /**
     * The index form of a value, with a leading ".": a number as itself, a dotted number (an IP
     * address) as it is, bytes one by one, and other text as its length followed by its
     * characters ("ab" gives ".2.97.98").
     */
    protected String toOid(Object value) {
        value = toAdapterVal(value);
        if (value instanceof Number) {
            return "." + ((Number) value).longValue();
        }
        if (value instanceof byte[]) {
            return bytesToOid((byte[]) value);
        }
        if (!(value instanceof String)) {
            byte[] bytes = (byte[]) call(value, "byteValue");
            if (bytes != null) {
                return bytesToOid(bytes);
            }
        }
        String s = String.valueOf(value);
        if (s.matches("[0-9]+(\\.[0-9]+)*")) {
            return "." + s;
        }
        if (!(value instanceof String)) {
            Object n = call(value, "intValue");
            if (n instanceof Number) {
                return "." + n;
            }
        }
        StringBuffer sb = new StringBuffer(".").append(s.length());
        for (int i = 0; i < s.length(); i++) {
            sb.append('.').append((int) s.charAt(i));
        }
        return sb.toString();
    }

    private static String bytesToOid(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            sb.append('.').append(bytes[i] & 0xff);
        }
        return sb.toString();
    }

    private static Object call(Object o, String method) {
        try {
            Method m = o.getClass().getMethod(method);
            return m.invoke(o);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @return the value as the adapter takes it: an AxxValue is unwrapped
     */
    protected Object toAdapterVal(Object value) {
        if (value instanceof AxxValue) {
            return ((AxxValue) value).getValue();
        }
        return value;
    }

    protected String printStrArr(String[] arr) {
        StringBuffer sb = new StringBuffer("[");
        for (int i = 0; arr != null && i < arr.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(arr[i]);
        }
        return sb.append("]").toString();
    }

    private static void addHiddenAttributes(AttributeList attributes, Map hidden) {
        if (hidden == null) {
            return;
        }
        Iterator iter = hidden.values().iterator();
        while (iter.hasNext()) {
            Map h = (Map) iter.next();
            String name = (String) h.get("name");
            if (name == null || attributes.getAttribute(name) != null) {
                continue;
            }
            String value = (String) h.get("value");
            Object v = value;
            if (value != null && value.matches("-?[0-9]+")) {
                v = Integer.valueOf(value);
            }
            attributes.add(new Attribute(name, v));
        }
    }
}
