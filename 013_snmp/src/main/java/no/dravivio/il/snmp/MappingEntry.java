package no.dravivio.il.snmp;

import no.dravivio.mgt.AttributeOperationException;
import no.dravivio.mgt.MOID;

/**
 * Mapping entry for the JMX global and system level mapping configuration. Instances of this
 * class are used indirectly by an SnmBeanMapping instance to do the actual mapping.
 */
public class MappingEntry {
    /**
     * SnmpBeanMapping.addEntry sets this back-reference. getMBean always dereferences it, and
     * getContext does so when no own context is set, so the entry must be added to a mapping
     * first.
     */
    private SnmpBeanMapping beanMapping;
    private String attribute;
    /**
     * Stored already wrapped as "<ctx>", or null to fall back to the bean mapping's context.
     */
    private String context;
    private MappingStrategy mappingStrategy;

    /**
     * The mbean argument is ignored. The class name comes from the owning bean mapping through
     * getMBean.
     */
    public MappingEntry(String mbean, String attribute, MappingStrategy strategy) {
        this(attribute, strategy);
    }

    public MappingEntry(String attribute, MappingStrategy strategy) {
        this.attribute = attribute;
        this.mappingStrategy = strategy;
    }

    /**
     * Copies only the attribute and the strategy. The copy has no bean mapping and no context
     * until it is added to a mapping or given a context.
     */
    public MappingEntry(MappingEntry entry) {
        this.attribute = entry.attribute;
        this.mappingStrategy = entry.mappingStrategy;
    }
    
    /**
     * Returns the name of the attribute if it has an attribute.
     * @return null if it doesn't have an attribute or the name of the attribute.
     */
    public String getAttribute() {
        return attribute;
    }
    
    /**
     * Returns the bean mapping instance that contains this mapping entry.
     * 
     * @return Containing bean mapping instance.
     */
    public  SnmpBeanMapping getBeanMapping() {
        return beanMapping;
    }
    
    /**
     * Sets The bean mapping instance that contains this mapping entry.
     * @param beanMapping   The bean mapping instance.
     */
    public void setBeanMapping(SnmpBeanMapping beanMapping) {
        this.beanMapping = beanMapping;
    }
    
    /**
     * Gets the MBean that this entry maps.
     * 
     * @return the class name of a MBean
     */
    public String getMBean() {
        return beanMapping.getBeanClassname();
    }

    /**
     * Gets the OID translated from the MOID and the attribute owned by this MappingEntry
     * instance.
     * 
     * @param bean          An instance of a MOID from which an OID is calculated.
     * @param attribute     The name of the attribute or null if no attribute specified.
     * @param supressError  Defines whether to check for unsupported tables
     * @return An OID string.
     */
    public String getOID(MOID bean, String attribute, boolean supressError, SnmpAdapter adapter) {
        // Every lookup delegates to the strategy and passes this entry, so the strategy can reach
        // its context and bean mapping.
        return mappingStrategy.getOID(bean, attribute, this, supressError, adapter);
    }
    
    /**
     * Gets a ValueOrOid instance for the MOID instance and the attribute owned by this
     * MappingEntry instance.
     * 
     * @param bean          An instance of a MOID from which an OID is calculated.
     * @param attribute     The name of the attribute or null if no attribute specified.
     * @param supressError  Defines wether to check for unsupported tables
     * @return A ValueOrOid instance
     */
    public ValueOrOid getValueOrOid(MOID bean, String attribute, boolean supressError, SnmpAdapter adapter) {
        return mappingStrategy.getValueOrOid(bean, attribute, this, supressError, adapter);
    }

    /**
     * Gets the attribute value for the MOID instance and attribute owned by this MappingEntry
     * instance.
     * 
     * @param bean          An instance of a MOID from which an OID is calculated.
     * @param attribute     The name of the attribute or null if no attribute specified.
     * @param supressError  Defines wether to check for unsupported tables
     * @return A value that corresponds to the mapping entry.
     */
    public Object get(MOID bean, String attribute, boolean supressError, SnmpAdapter adapter) {
        return mappingStrategy.get(bean, attribute, this, supressError, adapter);
    }
    
    /**
     * Sets the attribute.
     * 
     * @param bean          An instance of a MOID from which an OID is calculated.
     * @param attribute     The name of the attribute or null if no attribute specified.
     * @param value         The value that should be set.
     * @param supressError  Defines wether to check for unsupported tables
     * @throws AttributeOperationException
     */
    public void set(MOID bean, String attribute, SnmpAdapter adapter, Object value, boolean supressError) throws AttributeOperationException {
        mappingStrategy.set(bean, attribute, this, adapter, value, supressError);
    }
    
    /**
     * Returns the context of this MappingEntry instance.
     * 
     * @return returns the context of this MappingEntry instance.
     */
    public String getContext(){
        // The entry's own context overrides the mapping's context. Both are already in "<ctx>"
        // form.
        if (context!=null){
            return context;
        }
        return beanMapping.getContext();
    }
    
    /**
     * Sets the context of this MappingEntry instance.
     * 
     * @param context   the context of this MappingEntry instance.
     */
    public void setContext(String context) {
        // An empty string clears the override. A null argument throws NullPointerException. For
        // example, "foo" is stored as "<foo>".
        if(context.equals("")) {
            this.context = null;
        }
        else {
            this.context = "<" + context + ">";
        }
    }

    /**
     * Always returns null.
     */
    public String getSnmpOid(){
        return null;
    }

    /**
     * Always returns null.
     */
    public String[] getSnmpOids() {
        return null;
    }
}
