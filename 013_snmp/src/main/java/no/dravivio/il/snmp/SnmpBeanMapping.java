package no.dravivio.il.snmp;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import no.dravivio.il.snmp.strategy.IndexEntry;
import no.dravivio.mgt.MappingTransformerEntry;

/**
 * Keyed by attribute name with MappingEntry values. Add entries through addEntry so they get their
 * back-reference. Hashtable rejects null keys, so an entry with a null attribute throws.
 */
public class SnmpBeanMapping extends Hashtable {
    private MappingEntry containingAttribute = null;
    private String beanClassname;
    private String context;
    private Map operationEntries;
    private Map transformerEntries = null;
    private String oid;
    /**
     * Defaults to the shared immutable empty set, and adding to it throws
     * UnsupportedOperationException.
     */
    private Set parentClasses = Collections.EMPTY_SET;
    /**
     * Set by setIndexPattern, or else computed once from the index attributes.
     */
    private Integer indexCount = null;
    private String indexPattern = null;
    /**
     * Cached on the first call. Entries added afterwards are not reflected.
     */
    private String[] indexAtts = null;
    private long delayAfterSet = 0;
    
    public SnmpBeanMapping(String beanClassname, String context) {
        setBeanClassname(beanClassname);
        setContext(context);
    }

    public Collection getAttEntries() {
        return this.values();
    }

    public MappingEntry getAttributeEntry(String attName) {
        return (MappingEntry) this.get(attName);
    }
    
    public Collection getTransformerEntries() {
        if (transformerEntries != null) {
            return transformerEntries.values();
        }
        return null;
    }

    public String getBeanClassname() {
        return beanClassname;
    }

    public String getContext() {
        return context;
    }

    public MappingEntry getContainingAttribute() {
        return containingAttribute;
    }

    public Collection getOpEntries() {
        if (operationEntries != null) {
            return this.operationEntries.values();
        }
        return null;
    }

    public OperationMappingEntry getOperationEntry(String opName) {
        if(operationEntries != null) {
            return (OperationMappingEntry) operationEntries.get(opName);
        }
        return null;
    }

    public void setBeanClassname(String beanClassname) {
        this.beanClassname = beanClassname;
    }

    public void setContext(String ctx) {
        // A null argument leaves the context unchanged, which is null right after construction. An
        // empty string becomes "<>", unlike MappingEntry.setContext.
        if(ctx != null) {//context可转入NULL
            this.context = "<" + ctx + ">";//修改context格式
        }
    }

    public void setContainingAttribute(MappingEntry containingAttribute) {
        this.containingAttribute = containingAttribute;
    }

    public void addEntry(MappingEntry attEntry) {
        // A second entry for the same attribute replaces the first one.
        super.put(attEntry.getAttribute(), attEntry);
        attEntry.setBeanMapping(this);
    }

    public void addEntry(OperationMappingEntry opEntry) {
        if(operationEntries == null) {
            operationEntries = new HashMap();
        }
        operationEntries.put(opEntry.getOperationName(), opEntry);
        opEntry.setBeanMapping(this);
    }

    public void addEntry(MappingTransformerEntry transEntry){
        if (transformerEntries == null){
            transformerEntries= new HashMap();
        }
        // Transformer entries get no back-reference to this mapping.
        transformerEntries.put(transEntry.getAttribute(), transEntry);
    }
    
    public void setOid(String oid) {
        this.oid = oid;
    }

    /**
     * Returns the oid of the bean.
     * If no oid is set, the oid of the containing attribute is used.
     */
    public String getOid() {
        String currentOid = oid;
        if(currentOid == null) {
            MappingEntry conEntry = getContainingAttribute();
            if(conEntry != null) {
                // Computed with a null bean, attribute and adapter, and with the error check
                // suppressed.
                currentOid = conEntry.getOID(null, null, true, null);
            }
        }
        return currentOid;
    }

    /**
     * Sets the parent classes of the current bean class
     */
    public void setParentClasses(Set parentClasses) {
        this.parentClasses = parentClasses;
    }

    /**
     * Returns the name of the parent classes.
     */
    public Set getParentClasses() {
        return parentClasses;
    }

    /**
     * Sets the index pattern of the bean. 
     * @param pattern   The pattern can be 1+1+1 or 1+3 etc.
     */
    public void setIndexPattern(String pattern) {
        if(pattern != null) {
            try {
                // Example: "1+3" splits into 1 and 3, so indexCount becomes 4. If any part is not
                // a number, both the pattern and the count stay unchanged and only a line is
                // printed.
                String[] parts = pattern.split("\\+");
            
                int cnt = 0;
                for(int i = 0; i < parts.length; i++) {
                    int next = Integer.parseInt(parts[i]);
                    cnt += next;
                }
                indexPattern = pattern;
                indexCount = new Integer(cnt);
            }
            catch(NumberFormatException nex) {
                System.out.println(beanClassname + ":" + pattern);
            }
        }
    }

    /**
     * Returns the index pattern of the bean.
     */
    public String getIndexPattern() {
        return indexPattern;
    }

    /** 
     * Returns the number of indexes the bean uses.
     */
    public int getNumberOfIndexes() {
        if(indexCount == null) {
            // Used only when no valid pattern has been set.
            indexCount = new Integer(getIndexAttributes().length);
        }
        return indexCount.intValue();
    }

    /**
     * Retrieves the names of the attributes used as indexes..
     */
    public String[] getIndexAttributes() {
        if(indexAtts == null) {
            String[] indices = null;
            Map indiceMap = new HashMap();
            Iterator i = getAttEntries().iterator();
            while(i.hasNext()) {
                Object obj = i.next();
                if(obj instanceof IndexEntry) {
                    IndexEntry entry = (IndexEntry) obj;
                    int index = entry.getRowIndex();
                    // A row index of -1 marks a non-index entry. When two entries share a row
                    // index, the one iterated later wins.
                    if(index != -1) {
                        indiceMap.put(new Integer(index), entry.getAttribute());
                    }
                }
            }

            if(indiceMap.isEmpty()) {
                indexAtts = new String[0];
            }
            else {
                indices = new String[indiceMap.size()];
                // Sorting by row index orders the array. Indexes 3 and 1 give [att1, att3], and
                // gaps collapse, so the length is the number of distinct indexes.
                Iterator keys = new TreeSet(indiceMap.keySet()).iterator();
                int idx = 0;
                while(keys.hasNext()) {
                    indices[idx++] = (String)indiceMap.get(keys.next());
                }
                indexAtts = indices;
            }
        }
        return indexAtts;
    }

    /**
     * Sets the delay after setting an attribute in this beanmapping 
     * has been executed.
     * 
     * @param delay  Number of milli seconds to delay before returning
     * control      
     */
    public void setDelayAfterSet(long delay) {
        delayAfterSet = delay;
    }
    
    /**
     * Returns the delay after setting an attribute in this bean mapping 
     * should be executed.
     * 
     * @return Number of milli seconds to delay before returning control.
     */
    public long getDelayAfterSet() {
        return delayAfterSet;
    }
}
