/*
 * Deletes and lists NIM rows held in four per-layer table MBeans, each reached through a proxy on
 * the management server. Layer numbers 1 to 4 select an entry of TABLES by subtracting one.
 * deleteNIM derives the layer from the row's context, while queryNIMs takes it from the caller.
 * queryNIMs then narrows the table's rows by index prefix and, if asked, by SncnSlot.
 */
package no.dravivio.im.AXXEDGE.sdh;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.common.EmptyIterator;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.AxxMBTableMBean;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MBeanProxy;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.MOIDUtil;
import no.dravivio.mgt.OperationException;

import org.apache.commons.collections.Predicate;

public class NIMManager extends DefaultDynamicMBean implements NIMManagerMBean {
    public static final int LAYER_TU12 = 1;
    public static final int LAYER_TU3 = 2;
    public static final int LAYER_AU4 = 3;
    public static final int LAYER_AU44c = 4;
    
    /**
     * Order must follow the LAYER_ constants, so LAYER_AU4 (3) picks TABLES[2], "VC4".
     */
    private final String [] TABLES = new String [] {"VC12","VC3","VC4","VC44c"};
    
    public NIMManager(MBeanInfo info) {
        super(info);
    }    

    public void deleteNIM(MOID nimRow)
    {
        // A context such as "<VC3>" gives 2; any unrecognised context gives -1, and nothing is
        // deleted.
        int layer = identifyLayer(nimRow);

        if(layer != -1)
        {
            // The table name resolves to an AttRef whose MOID names the table MBean to proxy.
            AttRef ref = (AttRef)defaultGetObject(TABLES[layer - 1]);
            AxxMBTableMBean proxy = null;
            try {
                proxy = (AxxMBTableMBean)MBeanProxy.createInstance(ref.getMoid(), context.getManagementServer());
                // Failures are printed and not rethrown, so the caller sees no error.
                proxy.deleteRow(nimRow);
            }
            catch(ClassNotFoundException cnfe) {
                cnfe.printStackTrace();
            }
            catch(OperationException oe) {
                oe.printStackTrace();
            }
            catch(MBeanException mbe) {
                mbe.printStackTrace();
            }
        }
    }

    private int identifyLayer(MOID nimRow) {
        // Exact string match on the whole context; a row in another context falls through to -1.
        if(nimRow.getContext().equals("<VC12>"))
            return LAYER_TU12;
        if(nimRow.getContext().equals("<VC3>"))
            return LAYER_TU3;
        if(nimRow.getContext().equals("<VC4>"))
            return LAYER_AU4;
        if(nimRow.getContext().equals("<VC44c>"))
            return LAYER_AU44c;
        
        return -1;
    }
    
    public AxxIterator queryNIMs(int layer, String [] filters, boolean onlyManual)
    {
        // Out-of-range layers, e.g. 0 or 5, return an empty iterator before any table lookup.
        if(layer < LAYER_TU12 || layer > LAYER_AU44c)
            return new EmptyIterator();

        AttRef ref = (AttRef)defaultGetObject(TABLES[layer - 1]);
        AxxMBTableMBean proxy = null;
        try {
            proxy = (AxxMBTableMBean)MBeanProxy.createInstance(ref.getMoid(), context.getManagementServer());
        }
        catch(ClassNotFoundException cnfe) {
            cnfe.printStackTrace();
            return new EmptyIterator();
        }

        MOIDList list = new MOIDList(proxy.getRows());
        MOIDList filtered = new MOIDList();
        
        // filterup!
        if(filters != null && filters.length > 0)
        {
            for(int i = 0; i < list.size(); i++)
            {
                boolean match = false;
                // A row is kept if its index part starts with any filter; the loop stops at the
                // first match, so a row matching several filters is added once.
                String filterKey = MOIDUtil.getIndexPart(list.getMOID(i));
                for(int j = 0; j < filters.length && !match; j++)
                {
                    if(filterKey.startsWith(filters[j])) {
                        match = true;
                        filtered.add(list.getMOID(i));
                    }
                }
            }
        }
        else
            filtered = list;

        AxxIteratorWrapper wrapper = null;
        // With onlyManual, the predicate below decides which filtered rows the iterator yields.
        if(onlyManual)
            wrapper = new AxxIteratorWrapper(filtered.iterator(),onlyManualPredicate);
        else
            wrapper = new AxxIteratorWrapper(filtered.iterator());
            
        return wrapper;
    }

    /**
     * accepts only rows whose SncnSlot is 0
     */
    Predicate onlyManualPredicate = new Predicate() {
        public boolean evaluate(Object o) {
            if(o != null) {
                Integer test = (Integer)resource.getAttribute((MOID)o, "SncnSlot");
                // A missing attribute or any nonzero SncnSlot rejects the row.
                if(test != null && test.intValue() == 0)
                    return true;
            }
            return false;
        }
    };    
}
