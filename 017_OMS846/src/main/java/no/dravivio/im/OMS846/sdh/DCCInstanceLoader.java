package no.dravivio.im.OMS846.sdh;

import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.query_new.ConstantInstanceLoader;

/**
* Returns hardwired instances of DCC. 
*/
public class DCCInstanceLoader extends ConstantInstanceLoader {
	/**
	 * Returns a list with all DCC instances 
	 * @return all DCC instances
	 */
	 protected MOIDList getAllInstances() {
	    MOIDList rc = new MOIDList();

		// There are six fixed DCC instances, the same as the circuit labels in
		// OsiCircuitLabelConstraintFactory. Add or remove entries in both places.
		rc.add(new MOID(getClassName(), "dccR:1.1.1", getRID()));
		rc.add(new MOID(getClassName(), "dccM:1.1.2", getRID()));
		rc.add(new MOID(getClassName(), "dccR:1.2.1", getRID()));
		rc.add(new MOID(getClassName(), "dccM:1.2.2", getRID()));
		rc.add(new MOID(getClassName(), "dccR:2.1.1", getRID()));
		rc.add(new MOID(getClassName(), "dccR:2.2.1", getRID()));

	    return rc;
	 }
}
