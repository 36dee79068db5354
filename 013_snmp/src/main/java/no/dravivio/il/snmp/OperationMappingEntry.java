package no.dravivio.il.snmp;

/**
 * Mapping of one MBean operation (e.g. "AddRow", "DeleteRow") to its strategy. Added to a bean
 * mapping with SnmpBeanMapping.addEntry, which sets the back-reference.
 */
public class OperationMappingEntry {

    private OperationMappingStrategy strategy;
    private String operationName;
    private SnmpBeanMapping beanMapping;
    /** Stored as "&lt;ctx&gt;", or null when the operation has no context of its own. */
    private String context;

    public OperationMappingEntry(OperationMappingStrategy strategy) {
        this.strategy = strategy;
    }

    public OperationMappingStrategy getStrategy() {
        return strategy;
    }

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public SnmpBeanMapping getBeanMapping() {
        return beanMapping;
    }

    public void setBeanMapping(SnmpBeanMapping beanMapping) {
        this.beanMapping = beanMapping;
    }

    /**
     * @return the operation's own context as "&lt;ctx&gt;", or null
     */
    public String getContext() {
        return context;
    }

    /**
     * "foo" is stored as "&lt;foo&gt;"; an empty string or null clears the context.
     */
    public void setContext(String context) {
        if (context == null || context.length() == 0) {
            this.context = null;
        } else if (context.charAt(0) == '<') {
            this.context = context;
        } else {
            this.context = "<" + context + ">";
        }
    }

    /**
     * Carries the operation out through the strategy.
     *
     * @param params the operation's parameters
     * @param adapter the adapter of the network element
     * @return the operation's result
     */
    public Object invoke(Object[] params, SnmpAdapter adapter) {
        return strategy.invoke(params, adapter, this);
    }

    public String toString() {
        return getClass().getName() + "[" + operationName + "]";
    }
}
