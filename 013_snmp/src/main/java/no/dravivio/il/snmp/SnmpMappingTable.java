/*
 * Holds SnmpBeanMapping objects in the inherited config container, keyed by an optional context
 * prefix followed by a bean class name. Attribute reads, writes and OID lookups find the mapping
 * from a MOID's context plus class name and delegate to that mapping's MappingEntry. Row creation
 * and deletion delegate to the mapping's "AddRow" and "DeleteRow" operation entries. The first
 * getBeanMapping call after initialization links complex table and scalar entries to the mappings
 * they point to, and clear resets this. addMapping merges a second mapping for the same key into
 * the stored one, keeping the entries that already exist.
 */
package no.dravivio.il.snmp;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import no.dravivio.common.Logger;
import no.dravivio.common.config.ConfigContainerImpl;
import no.dravivio.common.msg.EnvironmentException;
import no.dravivio.il.snmp.strategy.ComplexScalarTypeEntry;
import no.dravivio.il.snmp.strategy.ComplexTableEntry;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AttributeNotFoundException;
import no.dravivio.mgt.AttributeOperationException;
import no.dravivio.mgt.InstanceNotFoundException;
import no.dravivio.mgt.InvalidAttributeValueException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MappingTransformer;
import no.dravivio.mgt.MappingTransformerEntry;

public class SnmpMappingTable extends ConfigContainerImpl
{
    private static Logger log                        = Logger.getLogger();
    /**
     * Becomes true after one containment pass. Mappings added later are not linked until clear
     * resets the flag and a new pass runs.
     */
    private boolean containmentResolved              = false;


    /**
     * @return the bean mapping for the specified classname or null if no match.
     */
    public SnmpBeanMapping getBeanMapping(String beanClassname)
    {
        // The inherited lookup returns null when no mapping is stored under this key. The object
        // returned is the stored instance, so resolution below updates it in place.
        SnmpBeanMapping result     = (SnmpBeanMapping) get(beanClassname);
        
        //Resolve containment associations
        if (!containmentResolved && !isInitializing())
        {
            // The method is synchronized and checks the flag again, so two first lookups at the
            // same time run the pass only once.
            resolveContainmentAssociations();
        }
        return result;
    }

    @Override
    public void clear()
    {
        super.clear();
        containmentResolved                     = false;
    }


    /**
     * The key is the MOID's context string followed directly by its class name. A missing mapping
     * or a missing attribute entry always throws EnvironmentException; supressError only reaches
     * the entry's own get.
     */
    public Object get(MOID bean, String attribute, boolean supressError, SnmpAdapter adapter)
    {
        SnmpBeanMapping beanMapping             = getBeanMapping(bean.getContext() + bean.getClassname());
        if (beanMapping != null)
        {
            MappingEntry entry                  = beanMapping.getAttributeEntry(attribute);
            if (entry != null)
            {
                return entry.get(bean, attribute, supressError, adapter);
            }
            else
            {
                throw new EnvironmentException("No entry found for " + bean.getContext() + attribute + " [" + bean.getClassname() + "]");
            }
        }
        else
        {
            throw new EnvironmentException("No beanMapping found for " + bean.getClassname() + " (" + attribute + ")");
        }
    }


    /**
     * Unlike get, this returns null when the bean mapping or the attribute entry is missing,
     * instead of throwing.
     */
    public String getOID(MOID bean, String attribute, boolean supressError, SnmpAdapter adapter)
    {
        SnmpBeanMapping beanMapping             = getBeanMapping(bean.getContext() + bean.getClassname());
        if (beanMapping != null)
        {
            MappingEntry entry                  = beanMapping.getAttributeEntry(attribute);
            if (entry != null)
            {
                return entry.getOID(bean, attribute, supressError, adapter);
            }
        }
        return null;
    }


    public ValueOrOid getValueOrOid(MOID bean, String attribute, boolean supressError, SnmpAdapter adapter)
    {
        // Reads the container directly rather than through getBeanMapping, so this path never
        // starts containment resolution. It returns null when the mapping or entry is missing.
        SnmpBeanMapping beanMapping                 = (SnmpBeanMapping)get(bean.getContext() + bean.getClassname());
        if (beanMapping != null)
        {
            MappingEntry entry                      = beanMapping.getAttributeEntry(attribute);
            if (entry != null)
            {
                return entry.getValueOrOid(bean, attribute, supressError, adapter);
            }
        }
        return null;
    }


    public void set(MOID bean, String attribute, SnmpAdapter adapter, Object value, boolean supressError) throws AttributeOperationException
    {
        SnmpBeanMapping beanMapping                 = getBeanMapping(bean.getContext() + bean.getClassname());
        // When no bean mapping exists, the write does nothing and raises no error. Only a missing
        // attribute entry is logged and thrown.
        if (beanMapping != null)
        {
            MappingEntry entry                      = beanMapping.getAttributeEntry(attribute);
            if (entry != null)
            {
                entry.set(bean, attribute, adapter, value, supressError);
            }
            else
            {
                String msg         = "No mapping found for " + bean.getClassname() + ":" + bean.getContext() + attribute;
                log.error(msg);
                throw new EnvironmentException(msg);
            }
        }
    }

    public void addEntry(MappingEntry entry)
    {
        // Always throws. Bean mappings enter this table only through addMapping.
        throw new RuntimeException("addEntry");
    }

    public void addMapping(String ctx, SnmpBeanMapping beanMapping)
    {
        // A null context means no prefix. Otherwise the context is wrapped in angle brackets; for
        // example, context "v2" and class "Port" give the key "<v2>Port".
        if(ctx == null)
        {
            ctx             	       = "";
        }
        else
        {
            ctx             	       = "<" + ctx + ">";
        }

        String beanClassname = ctx + beanMapping.getBeanClassname();
        // A mapping with a null class name is logged and dropped; the key built above is thrown
        // away.
        if (beanMapping.getBeanClassname() == null)
        {
            log.warn("Tried adding bean mapping with null classname to " + this);
            return;
        }

        if (!containsKey(beanClassname))
        {
            // The caller's mapping object is stored as is, so later merges into this key change
            // that same object.
            add(beanClassname, beanMapping);
        }
        else
        {
            // If loading has finished and no pass has run yet, this lookup starts containment
            // resolution as a side effect.
            SnmpBeanMapping sbm = getBeanMapping(beanClassname);

            // Merges the attribute entries one key at a time. An existing key is kept, and the
            // clash is logged as an error instead of being overwritten.
            Set keys = beanMapping.keySet();

            for (Iterator iter = keys.iterator(); iter.hasNext();)
            {
                Object key = iter.next();

                if (sbm.get(key) != null)
                {
                    log.error(sbm.getBeanClassname() + ":" + key.toString() + " already exists in " + getSource());
                    continue;
                }
                sbm.put(key, beanMapping.get(key));
            }

            Collection ops = beanMapping.getOpEntries();
            if(ops != null)
            {
                for(Iterator iter = ops.iterator(); iter.hasNext();)
                {
                    OperationMappingEntry op = (OperationMappingEntry)iter.next();

                    // Operations are compared by context plus operation name, or by the bare name
                    // when the context is null. Duplicates are logged and skipped, the same rule
                    // used for attributes.
                    String context = op.getContext();
                    String key = op.getOperationName();
                    if(context != null)
                    {
                        key = context + key;
                    }

                    if(sbm.getOperationEntry(key) != null)
                    {
                        log.error(sbm.getBeanClassname() + ":" + key + " already exists in " + getSource());
                        continue;
                    }
                    sbm.addEntry(op);
                }
            }
        }
    }

    /**
     * Resolves MappingEntry's of type ComplexTableEntry or ComplexScalarTypeEntry and sets the entry as containing entry
     * for corresponding mappings.
     *
     */
    public synchronized void resolveContainmentAssociations()
    {
        // Scans each attribute entry of every mapping. Only ComplexTableEntry and
        // ComplexScalarTypeEntry entries name a target class.
        if (!containmentResolved)
        {
            for (Iterator mappings = values().iterator(); mappings.hasNext();)
            {
                SnmpBeanMapping beanMapping = (SnmpBeanMapping) mappings.next();
                for (Iterator atts = beanMapping.getAttEntries().iterator(); atts.hasNext();)
                {
                    MappingEntry att = (MappingEntry) atts.next();

                    String targetBeanClassname     = null;
                    if (att instanceof ComplexTableEntry)
                    {
                        targetBeanClassname             = ((ComplexTableEntry) att).getClassName();
                    }
                    else
                        if (att instanceof ComplexScalarTypeEntry)
                        {
                            targetBeanClassname             = ((ComplexScalarTypeEntry) att).getClassName();
                        }

                    if (targetBeanClassname != null)
                    {
                        // The target key takes the referring entry's context as its prefix, so a
                        // context-specific entry links to the mapping with the same context.
                        if (att.getContext() != null)
                        {
                            targetBeanClassname             = att.getContext() + targetBeanClassname;
                        }

                        SnmpBeanMapping targetBeanMapping = (SnmpBeanMapping) get(targetBeanClassname);
                        if (targetBeanMapping != null)
                        {

                            // The first referring entry found becomes the target's containing
                            // attribute. Later ones are only logged at debug level, so the result
                            // depends on the container's iteration order.
                            if (targetBeanMapping.getContainingAttribute() == null)
                            {
                                targetBeanMapping.setContainingAttribute(att);
                            }
                            else
                            {
                                if (log.isDebugEnabled())
                                {
                                    log.debug("Tried setting containing att. twice in " +
                                              targetBeanMapping.getBeanClassname());
                                }
                            }
                        }
                        else
                        {
                            // A missing target only produces a warning; the scan goes on with the
                            // next entry.
                            log.warn("Could not find mapping for " + targetBeanClassname +
                                     ", referenced by " + beanMapping.getBeanClassname());
                        }
                    }
                }
            }

            // Set even when some targets were missing, so those are not tried again until clear.
            containmentResolved                     = true;
        }
    }



    public MOID addRow(MOID tableMoid, AttributeList attributes, SnmpAdapter adapter, String rowClassname) throws AttributeNotFoundException, InvalidAttributeValueException
    {
        // The transformers are looked up by the row class name alone, without the table's context
        // prefix, and run before the operation is looked up.
        attributes                  = transform(rowClassname, attributes);

        MOID newRow = null;
        String context = tableMoid.getContext();
        SnmpBeanMapping mapping                             = getBeanMapping(context + rowClassname);
        String opname = "AddRow";
        // Tries the plain "AddRow" entry first, then the context-prefixed name. The result of the
        // operation is cast to the new row's MOID, and null is returned when no mapping or
        // operation exists.
        OperationMappingEntry entry                         = mapping == null ? null : mapping.getOperationEntry(opname);
        if (entry == null && context != null && mapping != null)
            entry                                           = mapping.getOperationEntry(context+opname);
        if(entry != null)
        {
            Object result                                   = entry.invoke(new Object[]{tableMoid, attributes}, adapter);
            newRow                                          = (MOID)result;
        }
        return newRow;
    }



    public void deleteRow(MOID rowMoid, SnmpAdapter adapter, String rowClassname) throws InstanceNotFoundException
    {
        String context = rowMoid.getContext();
        SnmpBeanMapping mapping                             = getBeanMapping(context + rowClassname);
        String opname = "DeleteRow";
        // Unlike addRow, only the plain "DeleteRow" name is tried. A missing mapping or operation
        // throws IllegalArgumentException.
        OperationMappingEntry entry                         = mapping == null ? null : mapping.getOperationEntry(opname);
        if (entry != null )
            entry.invoke(new Object[]{rowMoid}, adapter);
        else
            throw new IllegalArgumentException("Could not find op mapping for " + opname + " in " + rowMoid);
    }



    public AttributeList transform(String classname, AttributeList attributes)
    {
        // The input list is returned unchanged when there is no mapping for the class or it has no
        // transformers.
        AttributeList transformedAtts           = attributes;

        SnmpBeanMapping snmpBm                = getBeanMapping(classname);


        if (snmpBm != null && snmpBm.getTransformerEntries() != null)
        {
            int transformers                            = snmpBm.getTransformerEntries().size();
            if (transformers > 0)        {

                MappingTransformerEntry[] trans                 = (MappingTransformerEntry[])snmpBm.getTransformerEntries().toArray(new MappingTransformerEntry[transformers]);
                // The transformers run in the order of the entry collection, each one getting the
                // previous one's output. With two transformers T1 and T2 the result is
                // T2(T1(attributes)).
                for (int i				                           = 0; i < transformers; i++)
                {
                    MappingTransformer transformer  = trans[i].getTransformer();
                    transformedAtts		                   = transformer.transform(trans[i], transformedAtts);
                }
            }
        }

        return transformedAtts;
    }
}
