/*
 * Collects interface statistics counters for the slots of a managed resource. The inherited slot
 * query and filter pick the slots, and the inherited getPMObjects finds each slot's objects. For
 * every object, the same fixed counter list is read from an id that the subclass builds in
 * createPMMoid. This collector uses no interval or history choice.
 */
package no.dravivio.im.common.pm;

import java.util.HashMap;

import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagedResource;

public abstract class InterfaceStatisticsCollector extends AbstractCollector {

	/**
	 * The keys are the node classes whose statistics are collected; every value is 0 and none is
	 * read here.
	 */
	private HashMap pmObjClasses = new HashMap();

	private String[] allAtts;

	public InterfaceStatisticsCollector() {

		pmObjClasses.put("no.dravivio.im.AXXEDGE.sdh.DCC", new Integer(0));

		pmObjClasses.put("no.dravivio.im.AXXEDGE.ethernet.LANPort", new Integer(0));
		pmObjClasses.put("no.dravivio.im.AXXEDGE.ethernet.WANPort", new Integer(0));
		pmObjClasses.put("no.dravivio.im.AXXEDGE.ethernet.LANX", new Integer(0));
		pmObjClasses.put("no.dravivio.im.AXXEDGE.ethernet.WANX", new Integer(0));
		
		// Every object reads this same list of counters.
		allAtts = new String[]{
			"IF_I_UP", "IF_I_D", "IF_I_E", "IF_I_O",
			"IF_I_NUP", "IF_I_MP", "IF_I_BP", "IF_I_Unk", "IF_O_UP",
			"IF_O_D", "IF_O_E", "IF_O_O", "IF_O_NUP", "IF_O_MP", "IF_O_BP"};


	}

	@Override
	public PMDataCollectorResult getData(PMQuerySettings pqs,
			ManagedResource resource) {

		// Read in all the data for the structure of IQ.
		MOIDList slots = querySlotMoids(resource);

		// Remove unwanted slots from list of slots
		slots = resloveSlotSettings(pqs, slots);

		PMDataCollectorResult res = new PMDataCollectorResult();
		
		// Get the StatisticsObjects
		for (int i = 0; i < slots.size(); i++) {
			PMMOID[] pmObjs = getPMObjects(slots.getMOID(i), resource, res);
			for (int j = 0; j < pmObjs.length; j++) {
					// Get the attributes 
					res = getAttributes(pmObjs[j], resource, res);
				
			}
		}	
		
		return res;
	}

	
	protected PMDataCollectorResult getAttributes(PMMOID pmMoidHolder, ManagedResource resource, 
			PMDataCollectorResult res) {

		String[] attributes = allAtts;

		MOID pmMoid = createPMMoid(pmMoidHolder.getPmMoid(), resource);
		AttributeList list = resource.getAttributes(pmMoid, attributes);
		res.putResult(pmMoidHolder.getReportMoid(), list);

		return res;

	}

	
		
	/**
	 * Subclasses map a node to the object that holds its statistics.
	 */
	protected abstract MOID createPMMoid(MOID nodeMoid, ManagedResource resource);
	
	@Override
	protected HashMap getPMObjectClasses() {return pmObjClasses;}

	

}
