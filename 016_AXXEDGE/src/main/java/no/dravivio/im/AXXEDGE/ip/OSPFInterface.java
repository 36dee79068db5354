/*
 * Exposes an OSPF interface whose MetricValue lives on a second object derived from this one's id.
 * Reads and writes go to that object, whose MOID is resolved on first use and then cached.
 */
package no.dravivio.im.AXXEDGE.ip;

import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;

/**
 * OSPFInterface DynamicMBean class
 */
public class OSPFInterface extends DefaultDynamicMBean {

	private Integer metricValue;
	private MOID metricMoid;
	String ATT_METRICVALUE = "MetricValue";

	/**
	 * Construct an instance of OSPFInterface DynamicMBean
	 */
	public OSPFInterface (MBeanInfo info) {
		super(info);
	}

	public Integer getMetricValue() {
		if (metricMoid == null) {
			metricMoid = getMetricMOID();
		}

		if (metricMoid != null) {
			metricValue = (Integer)resource.getAttribute(metricMoid, ATT_METRICVALUE);
			// A missing value is reported as 0 and cached in metricValue.
			if (metricValue == null) {
				metricValue = new Integer(0);
			}
		}
		return metricValue;
	}

	public void setMetricValue(Integer val) {
		if (metricMoid == null) {
			metricMoid = getMetricMOID();
		}

		if (metricMoid != null) {
			resource.setAttribute(metricMoid, ATT_METRICVALUE, val);
			metricValue = val;
		}
	}

	/**
	 * getMetricMOID
	 */
	private MOID getMetricMOID() {
		if (metricMoid == null) {
			String newOid = moid.getObjectId().getId();
			newOid = newOid.substring(0,newOid.lastIndexOf(".")) + newOid.substring(newOid.lastIndexOf(".")) + ".0";
			metricMoid = new MOID(moid.getClassname(), newOid, moid.getResourceId());
		}
		return metricMoid;
	}
}
