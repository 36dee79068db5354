/*
 * Holds a list of root structure points and merges newly applied points into it, keeping each
 * point's position. applyStructure first checks that the incoming points are of the same class as
 * the stored roots, then skips points already present, swaps in equivalent points after letting
 * them assimilate the old one, and appends the rest as new. getApplyCommands then gathers the
 * commands of every stored point in list order.
 */
package no.dravivio.im.AXXEDGE.sdh.struct;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import no.dravivio.im.common.struct.CommonAbstractStructurePoint;
import no.dravivio.im.common.struct.Structure;
import no.dravivio.im.common.struct.StructurePoint;
import no.dravivio.mgt.MOID;

import org.apache.log4j.Category;

public class SDHStructure extends Structure {

    static final long serialVersionUID = 5211905815620081465L;
    
    private static Category cat = Category.getInstance("im.AXXEDGE.sdh.struct");

    public SDHStructure () {
        super ();
    }

    public SDHStructure(StructurePoint sp) {
        super();
        structurePoints.add(sp);
    }

    /**
     * Constructor for SDHStructure.
     * 
     * @param origin
     * @param sp
     */
    public SDHStructure (MOID origin, StructurePoint sp) {
        super(origin);
        structurePoints.add(sp);
    }
    
    public SDHStructure(List sps) {
        super();
        structurePoints.addAll(sps);
    }
    
    /**
     * Constructor for SDHStructure.
     * 
     * @param origin
     * @param sps
     */
    public SDHStructure(MOID origin, List sps) {
        super(origin);
        structurePoints.addAll(sps);
    }

    /**
     * Method checkLevel.
     * @param newList List
     */
    private void checkLevel (List newList) {

        // Only the first element of each list is compared, and an empty list on either side skips
        // the check entirely.
        if (! structurePoints.isEmpty () && ! newList.isEmpty ()) {
            // check
            StructurePoint inSp = (StructurePoint)newList.get (0);
            StructurePoint olSp = (StructurePoint)structurePoints.get (0);

            Class inCls = inSp.getClass ();
            Class olCls = olSp.getClass ();

            if (! inCls.equals (olCls)) {
                throw new IllegalArgumentException ("Cannot apply " + inCls.getName ()
                        + " onto a structure with roots: " + olCls.getName ());
            }

        }
        
    }
    
    public void applyStructure (List sps) 
    throws IllegalArgumentException {
        checkLevel (sps);
        
        cat.debug ("Applying structure: " + sps.size ());
        
        CommonAbstractStructurePoint sp, element;
        Iterator it, iter = sps.iterator ();
        int idx, i, updates = 0;
		CommonAbstractStructurePoint remSp;
        
        while (iter.hasNext ()) {
            element = (CommonAbstractStructurePoint) iter.next ();
            if (cat.isDebugEnabled()) {
                cat.debug(".. Element: " + element.getDisplayHint ()
                		+ ", state: " + element.getState ());
            }

            // An equal instance is left untouched and does not count as an update.
            if (structurePoints.contains (element)) {
                // do nothing, means we just regard another identical instance
                cat.debug (".. .. instance is contained in structure: nothing performed.");
            }
            else {
                    it = structurePoints.iterator ();
                    idx = -1; i = 0;
                    while (it.hasNext () && (-1 == idx)) {
                        sp = (CommonAbstractStructurePoint)it.next ();
                        // The first stored point that compares as equal is taken as the one being
                        // replaced.
                        if (0 == sp.compareTo (element)) {
                            // we have found an equivalent element
                            cat.debug(".. .. equivalent element in structure.");
                            idx = i;
                        }
                        i++;
                    }
                    
                    if (-1 < idx) {
                        // remove, replace
                        remSp = (CommonAbstractStructurePoint)structurePoints.remove (idx);
                        // The new point takes over the old one's state before it is put back, so
                        // its later commands reflect the earlier changes.
                        element.assimilate (remSp);
                        if (cat.isDebugEnabled()) {
                          	cat.debug(".. .. Removing element " + remSp.getDisplayHint ()
                           			+ " from index " + idx);
	                          	cat.debug(".. .. Result: " + this.toString());
                        }
                        // Reinserting at the old index keeps the order of the list, which is the
                        // order in which commands are later produced.
                        structurePoints.add(idx, element);
                    }
                    else {
                        // add
                        element.setState('n');
						structurePoints.add(element);
                    }
                    if (cat.isDebugEnabled()) {
                   	  	cat.debug(".. .. Added element " + element.getDisplayHint ()
                    			+ " to index " + idx);
	                  	cat.debug(".. .. Result: \n" + this.toString());
                    }
                    updates++;
            }
        } // end while
        
        if (cat.isDebugEnabled()) {
            cat.debug("Application complete - " + updates + " updates performed");
        }
        
    }
    
    /**
     * @see no.dravivio.im.common.struct.Structure#getApplyCommands(MOID)
     */
    public List getApplyCommands(MOID entryPoint) {
        ArrayList rc = new ArrayList();
        CommonAbstractStructurePoint element;
        List l;
        Iterator iter;
        
        iter = structurePoints.iterator();
        while (iter.hasNext()) {
            element = (CommonAbstractStructurePoint) iter.next();
            l = null;
            
            // Each point must return a non-null list; the lists are concatenated in the order of
            // the stored points.
            l = element.getApplyCommands(entryPoint);
            
            if (0 < l.size()) {
                rc.addAll(l);
            }
        }
        
        return rc;
    }

    
    public void clear() {
        super.clear ();
    }

}
