/*
 * Evaluates on an attribute list that holds SdhRate and LoopbackMode. It builds a resource id from
 * the rate enum's container id and asks the ManagementServer for the equipment type. For OMS870 or
 * AXXEDGE equipment at a known rate, it replaces the choices allowed for LoopbackMode with a
 * dynamic constraint. The list is changed in place and returned.
 */
package no.dravivio.im.AXXEDGE.sdh;

import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxEnumConstraint;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.rule.AbstractDefaultRule;
import no.dravivio.mgt.rule.inf.IContextProvider;

/**
 * Restricts the selectable loopback modes of an SDH port depending on
 * its SDH rate and the equipment type.
 */
public class SDHLoopbackModeRule extends AbstractDefaultRule
{
	
	private static final String LINE_LOOPBACK = "line loopback";

	private static final String NO_LOOP = "no loop";

	private static final String TERMINAL_LOOPBACK = "terminal loopback";

	/**
	 * This is the enum type id given to every constraint built here.
	 */
	private static final String NO_DRAVIVIO_IM_AXXEDGE_SDH_SDH_PORT_LOOPBACK_MODE = "no.dravivio.im.AXXEDGE.sdh.SDHPort:LoopbackMode";

	private static final String LOOPBACK_MODE = "LoopbackMode";

	/**
	 * Rate constants are compared with sdhRate.toString(), so they must match that text exactly.
	 */
	private static final String STM_16 = "STM-16(3)";
	
	private static final String STM_4 = "STM-4(2)";
	
	private static final String STM_1 = "STM-1(1)";

	private static final String EQ_TYPE_OMS870 = "OMS870";

	private static final String EQ_TYPE_AXXEDGE = "AXXEDGE";

	private static final String SDH_RATE = "SdhRate";

	public AttributeList evaluate(Object sourceContext, AttributeList list, IContextProvider callback, Object userData)
    {
    	
    	AxxEnum sdhRate = (AxxEnum) list.getAttribute(SDH_RATE).getValue();
    	
    	// Underscores become dots, so a container id "x_1" yields the resource id "x.1".
    	String strid = sdhRate.getContainerId().toString().replace("_", ".");
        
        RID rid = null;
        
        rid = new RID(strid.toString());
        
        String eqtype = null;       
        
        
		ManagementServer server = (ManagementServer) ServiceLocator.getInstance().lookup("ManagementServer", true);

		// The result is used with contains() in every branch below, so the type must be non-null.
		eqtype = server.getEquipmentType(rid);
		  		
    	// STM-16 allows only no loop (1) and line loopback (3).
    	if (sdhRate.toString().equals(STM_16) && (eqtype.contains(EQ_TYPE_OMS870.toString()) || eqtype.contains(EQ_TYPE_AXXEDGE.toString()) )) {    		
    		AxxEnum loopbackMode = (AxxEnum)list.getAttribute(LOOPBACK_MODE).getValue();
    		
    			AxxEnumConstraint newCon = new AxxEnumConstraint(NO_DRAVIVIO_IM_AXXEDGE_SDH_SDH_PORT_LOOPBACK_MODE);
    			newCon.addValue(1, NO_LOOP, null);
    			newCon.addValue(3, LINE_LOOPBACK, null);
    	        loopbackMode.setDynamicConstraint(newCon);	
    		
    	}
    	else if (sdhRate.toString().equals(STM_1) && (eqtype.contains(EQ_TYPE_OMS870.toString()) || eqtype.contains(EQ_TYPE_AXXEDGE.toString()) )) {    		
    		AxxEnum loopbackMode = (AxxEnum)list.getAttribute(LOOPBACK_MODE).getValue();
    		
    			AxxEnumConstraint newCon = new AxxEnumConstraint(NO_DRAVIVIO_IM_AXXEDGE_SDH_SDH_PORT_LOOPBACK_MODE);
    			newCon.addValue(1, NO_LOOP, null);
    			newCon.addValue(2, TERMINAL_LOOPBACK, null);
    	        loopbackMode.setDynamicConstraint(newCon);	
    		
    	}
    	else if (sdhRate.toString().equals(STM_4) && (eqtype.contains(EQ_TYPE_OMS870.toString()) || eqtype.contains(EQ_TYPE_AXXEDGE.toString()) )) {    		
    		AxxEnum loopbackMode = (AxxEnum)list.getAttribute(LOOPBACK_MODE).getValue();
    		
    			AxxEnumConstraint newCon = new AxxEnumConstraint(NO_DRAVIVIO_IM_AXXEDGE_SDH_SDH_PORT_LOOPBACK_MODE);
    			newCon.addValue(1, NO_LOOP, null);			
    			newCon.addValue(2, TERMINAL_LOOPBACK, null);
    	        loopbackMode.setDynamicConstraint(newCon);	
    		
    	}
    

        // For other rates or equipment types, LoopbackMode keeps whatever constraint it already
        // had.
        return list;
    }
    
}
