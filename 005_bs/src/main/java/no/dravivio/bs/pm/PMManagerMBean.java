/*
 * Management interface of the PM manager: it queries stored data by dataset, and it creates,
 * updates and deletes monitors by MOID.
 */
package no.dravivio.bs.pm;

import no.dravivio.common.AxxIterator;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.OperationException;

public interface PMManagerMBean {

	// Constant with dataset for G826
	public static final Integer DATASET_G826 = new Integer(0);

	// Constant with dataset for bandwidth
	public static final Integer DATASET_BW = new Integer(1);

	/**
	 * Method for retrieving performance data
	 */
	public AxxIterator get(Integer dataset, String filter) throws MBeanException;

	/**
	 * Returns the network elements that have stored data or are scheduled for the given dataset.
	 */
	public MOIDList getStoredNetworkElements(Integer dataset)
			throws MBeanException;

	public void createMonitor(MOID monitorID) throws OperationException;

	public void deleteMonitor(MOID monitorID) throws OperationException;

	public void updateMonitor(MOID monitorID, AttributeList atts)
			throws OperationException;

}
