/*
 * Management object for a single monitor: its create, delete and attribute-set hooks forward to
 * the PM manager before the default handling runs, and if no manager is found only the default
 * handling runs.
 */
package no.dravivio.bs.pm;

import no.dravivio.bs.BSLookup;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.OperationException;

public class MonitorConfig extends DefaultDynamicMBean {

	private static final long serialVersionUID = -3850367270260390596L;

	public MonitorConfig(MBeanInfo info) {
		super(info);
	}

	/**
	 * onCreate declares no exceptions, so an OperationException from createMonitor is unchecked;
	 * it propagates and super.onCreate is skipped.
	 */
	public void onCreate() {
		PMManagerMBean pmMan = BSLookup.getPerformanceMonitoringManager();
		if (pmMan != null)
			pmMan.createMonitor(getId());
		super.onCreate();
	}

	public void onDelete() {
		PMManagerMBean pmMan = BSLookup.getPerformanceMonitoringManager();
		if (pmMan != null)
			pmMan.deleteMonitor(getId());
		super.onDelete();
	}

	/**
	 * If updateMonitor throws, super.setAttributes is never reached, so rejected values are not
	 * stored.
	 */
	public AttributeList setAttributes(AttributeList attributes)
			throws MBeanException, OperationException {
		PMManagerMBean pmMan = BSLookup.getPerformanceMonitoringManager();
		if (pmMan != null)
			pmMan.updateMonitor(getId(), attributes);
		return super.setAttributes(attributes);
	}

}
