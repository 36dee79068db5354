package no.dravivio.im.tplgy.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.confhelp.NeSetupLog;
import no.dravivio.mgt.confhelp.RollbackInProgressException;

/**
 * Route-aware NeSetupLog
 * 
 *  
 */
public class DirectedNeSetupLog extends NeSetupLog {

    
    /** Used to discern the route of certain operations **/
    private String direction;

    
    /**
     * Used to identify the route of operation.
     */
    public static final String A_ROUTE = "Route";


    /**
     * Constructor
     * @param log an ordinary NeSetupLog object
     */
    public DirectedNeSetupLog(NeSetupLog log) {
        // State is taken from the given log before the loop, which walks this log's entries as
        // AttributeLists.
        headerAttributes = log.getHeaderAttributes();
        neInfo = log.getNeInfo();
        neList = log.getNeList();
        operationCount = log.getOperationCount();
        
        // The stored entries themselves, as iterator() hands out copies.
        List entries = new ArrayList();
        for (Iterator it = neInfo.values().iterator();it.hasNext();) {
            entries.addAll((List)it.next());
        }
        for (Iterator it = entries.iterator();it.hasNext();) {
            AttributeList atts = (AttributeList)it.next();
            
            // An entry without its own Route takes the first Route found in a nested AttributeList
            // value. If none has one, Route is set to null, and a non-String Route throws
            // ClassCastException.
            if (null == atts.getValue(A_ROUTE)) {
                String route = null;
                for (Iterator attIt = atts.iterator();attIt.hasNext() && null == route;) {
                    Attribute att = (Attribute)attIt.next();
                    if (att.getValue() instanceof AttributeList) {
                        route = (String)((AttributeList)(att.getValue())).getValue(A_ROUTE);
                    }
                }
                atts.set(A_ROUTE, route);
            }
        }
    }
    
    
    /**
     * Constructor
     */
    public DirectedNeSetupLog() {
    }
    
    
    /**
     * The operations set up from now on (~ until explicitly changed) will be 
     * marked by a specified route direction.
     * @param routeDirection the route direction string definition.
     */
    public void setRouteDirection(String routeDirection) {
        direction = routeDirection;        
    }
    

    /**
     * The direction that has currently been set. Note: this may very well
     * be <code>null</code>
     * @return the current direction
     * @see #setRouteDirection(String)
     */
    public String getRouteDirection() {
        return direction;
    }

    
    /**
     * Adds the operation to this NeSetupLog.
     * <p>
     * The "Route" attribute is set on both the parameters and the addendum
     * @param ne the NE affected by this operation
     * @param operation the operation performed
     * @param parameters the parameters used
     * @param timeTag (optional) the time this operation had in it's original
     *                         domain
     * @param addendum (optional) (unstructured) additional information 
     *                         describing this transaction
     * @throws RollbackInProgressException
     * @see no.dravivio.mgt.confhelp.NeSetupLog
     */
    @Override
    public void addPerformedOperation(MOID ne, String operation, AttributeList parameters, String timeTag, AttributeList addendum) throws RollbackInProgressException {
        // A null addendum is replaced so Route can be recorded on it. parameters has no such guard
        // and must not be null.
        if (null == addendum) {
            addendum = new AttributeList();
        }
        
        // The direction current at call time is stored, possibly null. Later setRouteDirection
        // calls do not change it.
        addendum.set(A_ROUTE, getRouteDirection());
        parameters.set(A_ROUTE, getRouteDirection());
        
        super.addPerformedOperation(ne, operation, parameters, timeTag, addendum);
    }
    
    
    /**
     * Walks the existing list of entries; no entries are removed.
     * @param direction
     */
    public void removeEntriesForDirection(String direction) {
        for (Iterator it = iterator();it.hasNext();) {
            it.next();
        }
    }
}
