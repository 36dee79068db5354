/*
 * Builds one chained iterator over the NIM objects touched by a structure change. getAffectedNIMs
 * looks up and caches the NIM manager, derives a slot.port prefix from the root MOID, and then
 * runs the AUG4, AUG1 and TUG3 collectors in that order, so the chained result yields their query
 * results in that order. Each collector turns the changed points of one class into filter strings
 * of the form prefix plus CBKLM text and issues at most one queryNIMs call per filter group.
 */
package no.dravivio.im.AXXEDGE.sdh.struct;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.ChainedAxxIterator;
import no.dravivio.common.EmptyIterator;
import no.dravivio.im.AXXEDGE.sdh.NIMManagerMBean;
import no.dravivio.im.common.struct.Structure;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDUtil;

import org.apache.log4j.Category;

public class NIMIteratorManager {

    private static Category cat = Category.getInstance("im.AXXEDGE.sdh.struct.NIMIteratorManager");
	
	/**
	 * Fetched lazily on the first call and then kept, so later calls reuse this manager even when
	 * they pass a different root; while the lookup returns null, each call retries it.
	 */
	private NIMManagerMBean fabric = null;
    private ChainedAxxIterator allIters = new ChainedAxxIterator();
	
	public AxxIterator getAffectedNIMs(Structure toApply, MOID root){
		if(fabric == null) {
			fabric = (NIMManagerMBean) SDHStructureManager.getNIMManager(root);
        }
		
		if(fabric == null){
			if (cat.isDebugEnabled()){
                cat.debug("Unable to get NIMManager [root: " + root + " ]");
            }
            
			// Without a manager nothing can be queried, so callers get an empty iterator rather
			// than null.
			return EmptyIterator.getInstance();
		} 
        
        // local variables
		String filterPrefix = MOIDUtil.getIndexAt(root, 1) 
		                        + "." + MOIDUtil.getIndexAt(root, 2) 
		                        + "." ;
		
            if(filterPrefix == null){
			    cat.error("FilterPrefix was null. Unable to run getAffectedNIMs [root: " 
            			+ root + " ]");
                
			    return EmptyIterator.getInstance();
		    }
		    
		    // A fresh chain per call, so iterators handed out by earlier calls are not extended by
		    // this one.
		    allIters = new ChainedAxxIterator();

            // do AU44c first...            
            List aug4s = toApply.getStructurePointList (AUG4StructurePoint.class);
            createAug4Iterators (allIters, aug4s, filterPrefix);

            // do AUG1s
            List aug1s = toApply.getStructurePointList (AUG1StructurePoint.class);
            createAug1Iterators (allIters, aug1s, filterPrefix);
            
            // do TUG3s
            List tug3s = toApply.getStructurePointList (TUG3StructurePoint.class);
		    createTug3Iterators (allIters, tug3s, filterPrefix);
		
		return allIters;
	}
	
    /**
     * Method createAug4Iterators.
     * @param iterHolder ChainedAxxIterator
     * @param aug4s List
     * @param slotPort String
     */
    private void createAug4Iterators(
            ChainedAxxIterator iterHolder,
            List aug4s,
            String slotPort) {
        ArrayList au44cFilterBuffer = new ArrayList();
        Iterator iter = aug4s.iterator ();
        
        // add AU4-4cs
        while (iter.hasNext ()) {
            try {
                AUG4StructurePoint a4s = (AUG4StructurePoint)iter.next ();
                // Only points that started as AU4-4c and are no longer unchanged contribute, e.g.
                // prefix "3.1." and CBKLM text "x" give the filter "3.1.x".
                if (((a4s.getInitValue ()) == AUG4StructurePoint.AU44_XC)
                        && (a4s.getState () != 'u')) {
	                String cbk = (a4s.getCbklm ()).toString ();	            	
                    String filterString = slotPort + cbk;
                    au44cFilterBuffer.add (filterString);
                }
            } catch (Exception e) {
                cat.error ("createAug1Iterators", e);
            }
        } 
        
        // do we have something to filter on
        if (au44cFilterBuffer.size () != 0) {
            // get and add
            String[] au44cFilters = new String[au44cFilterBuffer.size ()];
            au44cFilterBuffer.toArray (au44cFilters);
            // Querying only with a non-empty filter list avoids a query that would match nothing
            // useful or everything.
            iterHolder.add (fabric.queryNIMs (4, au44cFilters, true));
        }

    }
	
    /**
     * Method createAug1Iterators.
     * @param iterHolder ChainedAxxIterator
     * @param aug1s List
     * @param slotPort String
     */
    private void createAug1Iterators(ChainedAxxIterator iterHolder, List aug1s,
            String slotPort) {
        ArrayList au4FilterBuffer = new ArrayList();
        Iterator iter = aug1s.iterator ();

        while (iter.hasNext ()) {
            try {
                AUG1StructurePoint a1s = (AUG1StructurePoint)iter.next ();
                // AUG1 points are selected by an initial value of 2 and any state other than
                // unchanged, in the same way as the AUG4 collector.
                if (((a1s.getInitValue ()) == 2)
                        && (a1s.getState () != 'u')) {
	                String cbk = (a1s.getCbklm ()).toString ();
                    String filterString = slotPort + cbk;
                    au4FilterBuffer.add (filterString);
                }
            } catch (Exception e) {
                cat.error ("createAug1Iterators", e);
            }
        }

        // do we have something to filter on
        if (au4FilterBuffer.size () != 0) {
            // get and add
            String[] au4Filters = new String[au4FilterBuffer.size ()];
            au4FilterBuffer.toArray (au4Filters);
            iterHolder.add (fabric.queryNIMs (3, au4Filters, true));
        }
    }
    
    /**
     * Method createTug3Iterators.
     * @param iterHolder ChainedAxxIterator
     * @param tug3s List
     * @param slotPort String
     */
    private void createTug3Iterators ( ChainedAxxIterator iterHolder, 
    		List tug3s,
    		String slotPort) {
    	
    	final ArrayList tu12FilterBuffer = new ArrayList();
        final ArrayList tu3FilterBuffer = new ArrayList();
    	Iterator iter = tug3s.iterator ();
        
        while (iter.hasNext ()) {
            try {
                final TUG3StructurePoint t3s = (TUG3StructurePoint)iter.next ();
                // Unlike the AUG1 and AUG4 collectors, new points are also skipped here, so only
                // changed or deleted TUG3s are matched.
                if ('n' != t3s.getState ()
                        && 'u' != t3s.getState ()) {

                    	String cbk = (t3s.getCbklm ()).toString ();
                        // Only the first five characters of the CBKLM text are used; shorter text
                        // throws here and the element is dropped by the catch below.
                        String filterString = slotPort + cbk.substring (0, 5); // split
                        
                        // Initial value 3 feeds the query with kind 1 and initial value 2 the
                        // query with kind 2; any other initial value adds no filter.
                        if (t3s.getInitValue () == 3) {
                            tu12FilterBuffer.add (filterString);
                        }
                        else if (t3s.getInitValue () == 2) {
                            tu3FilterBuffer.add (filterString);
                        }
                    
                }
            } catch (Exception e) {
                cat.error ("createTug3Iterators", e);
            }
        } 
        
        // The filters from initial value 2 are added to the chain before those from initial value
        // 3.
        if (tu3FilterBuffer.size () != 0) {
            // get and add
            String[] tu3Filters = new String[tu3FilterBuffer.size ()];
            tu3FilterBuffer.toArray (tu3Filters);
            iterHolder.add (fabric.queryNIMs (2, tu3Filters, true));
        }
        if (tu12FilterBuffer.size () != 0) {
            // get and add
            String[] tu12Filters = new String[tu12FilterBuffer.size ()];
            tu12FilterBuffer.toArray (tu12Filters);
            iterHolder.add (fabric.queryNIMs (1, tu12Filters, true));
        }
        
    }
}
