/*
 * Filters an iterator of MOIDs lazily, turning each instance that passes the where filter into its
 * attribute list read from the manager. The constructor trims the filter once; hasNext then
 * prefetches one match at a time into next, and next_n drains that slot repeatedly, so the two
 * calls may be mixed and each match is returned once. The wrapped iterator is read one element per
 * call.
 */
package no.dravivio.im.common.fabric;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import no.dravivio.common.AbstractAxxIterator;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.Logger;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxMOIDEnum;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.InstanceNotFoundException;
import no.dravivio.mgt.MOID;

/**
 * Will wrap an iterator and discriminate away based on the filter provided
 * in the constructor.
 *
 */
public class EntityDiscriminator extends AbstractAxxIterator {
    private static Logger log = Logger.getLogger();
    
    private AxxIterator iter;
    protected AttributeList where;
    private AttributeList next;
    private IEntityDomainManagerMBean mgr;

    boolean initted = false;

    public EntityDiscriminator(AxxIterator it, AttributeList whereFilter, IEntityDomainManagerMBean mgr, String entityClass) {
        this.iter = it;
        this.where = new AttributeList();

        // This local iter shadows the field, which is already assigned above.
        Iterator iter = whereFilter.iterator();

        while(iter.hasNext()) {
            Attribute att = (Attribute)iter.next();

            // do not add value (to list where) if value is null or a negative enum value
            if (null != att.getValue()) {
                // Null values and enum values below zero mean no constraint and are left out of
                // the filter.
                if ( ( att.getValue() instanceof AxxEnum) && ( ((AxxEnum)att.getValue()).value() < 0) ) {} else {
                    where.add(att);
                }
            }
        }
        // where must have entityClass - so remove it if where-id is not equal to entityClass
        MOID id = (MOID) where.getValue("Id");
        // Example: for entityClass "Port" a where Id whose MOID class is "Card" is removed, so the
        // filter no longer constrains the id.
        if (null != id) {
           if (!entityClass.equals(id.getClassname())) {
             // remove where-id
             where.removeAttribute("Id");
           }
        }


        this.mgr = mgr;
    }

    public Object[] next_n(int n) {
        ensureInit();

        List l = new ArrayList();

        // Each taken element clears the slot and hasNext prefetches the next match, so the loop
        // stops at n elements or when no match is left.
        while (null != next && n > l.size()) {
            l.add(next);
            next = null;
            hasNext();
        }

        return (AttributeList[])l.toArray(new AttributeList[l.size()]);
    }

    private void ensureInit() {
        if (!initted) {
            hasNext();
        }
    }


    public boolean hasNext() {
        if (null == next) {
            while (iter.hasNext() && null == next) {
                Object o[] = iter.next_n(1);

                if (0 < o.length) {
                    MOID instance = (MOID) o[0];

                    boolean add = addTest(instance);

                    if (add) {
                        // Attributes are fetched, with a null name array, only for instances that
                        // passed addTest.
                        next = mgr.getAttributes(instance,null);
                    }
                }
            }
        }
        if (!initted) {
            initted=true;
        }
        return null != next;
    }
    
    protected boolean addTest(MOID instance) {
        boolean rc = true;

        // An empty filter accepts every instance; otherwise the filtered names are read in one
        // call and checked until the first mismatch.
        if ( !where.isEmpty() ) {
            try {
                AttributeList test = mgr.getAttributes(instance,where.getNames());
                Iterator iter = where.iterator();

                while ( iter.hasNext() && rc == true ) {
                    Attribute att = (Attribute)iter.next();

                    if ( att.getValue() instanceof AxxMOIDEnum ) {
                        AxxMOIDEnum menum = (AxxMOIDEnum) att.getValue();
                        Object testAtt = test.getAttribute(att.getName());
                        
                        if ( menum.getLabel() instanceof MOID && testAtt instanceof MOID ) {
                            // A fetched value equal to MOID.NULL also counts as a match, so unset
                            // references pass the filter.
                            rc = MOID.NULL.equals(testAtt) || testAtt.equals(menum.getLabel());
                        } else {
                            // values that are not MOIDs are treated as a match
                           rc = true;
                        }

                    } else if (null != test.getAttribute(att.getName())) {
                        rc = (null == att.getValue()) || att.equals(test.getAttribute(att.getName()));
                    } else {
                        log.warn(getClass().getName()+": Attribute to discriminate on was null: "+instance.getClassname()+"."+att.getName()+" - will assume match");
                        rc = true;
                    }
                }
            } catch (InstanceNotFoundException infe) {
                // An instance that vanished between listing and testing is skipped.
                rc = false;
            }
        }

        return rc;
    }

    public int size() {
    	// -1 because the number of matches is not known until the wrapped iterator has been read
    	// through.
    	return -1;
    }

    public void close() {
        iter.close();
    }

    protected IEntityDomainManagerMBean getManager() {
        return mgr;
    }
}
