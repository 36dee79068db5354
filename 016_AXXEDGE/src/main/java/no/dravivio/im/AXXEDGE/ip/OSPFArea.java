/*
 * Presents an OSPF area as a dynamic MBean whose Metric and MetricType are tied to a separate stub
 * entry rather than the area row. Reads pass only the other names to the superclass. They then
 * fill in Metric and MetricType from the stub when ImportAsExternal is 2, and with zero or the NA
 * enum otherwise; a requested AreaSummary is reported as 2. Writes use ImportAsExternal and Metric
 * to decide whether to create or delete the stub entry. They strip the stub-backed attributes from
 * what the superclass writes and append the resulting values to the returned list.
 */
package no.dravivio.im.AXXEDGE.ip;

import java.util.ArrayList;

import no.dravivio.common.msg.RemoteException;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.OperationException;

/**
 * OSPFArea DynamicMBean class
 */
public class OSPFArea extends DefaultDynamicMBean {


	// Attribute constants
	private static final String ATTR_METRICTYPE	= "MetricType";
	private static final String ATTR_METRIC		= "Metric";
	private static final String ATTR_IMPORTASEXTERNAL 	= "ImportAsExternal";
	private static final String ATTR_STUBSTATUS 		= "StubStatus";
	private static final String ATTR_AREASUM 		= "AreaSummary";

	// Enumeration tokens
	private static final String ENUM_NA 			= "NAEnum";
	private static final String ENUM_IMPORTASEXTERNAL 	= "no.dravivio.im.AXXEDGE.ip.OSPFArea:ImportAsExternal";
	private static final String ENUM_METRICTYPE 		= "no.dravivio.im.AXXEDGE.ip.OSPFArea:MetricType";
	private static final String ENUM_AREA_SUMMARY 		= "no.dravivio.im.AXXEDGE.ip.OSPFArea:AreaSummary";

	/**
	 * Construct an instance of OSPFArea DynamicMBean
	 */
	public OSPFArea (MBeanInfo info) {
		super(info);
	}


	public Long getMetric() {
		// Goes through the overridden getAttributes so the value follows the same ImportAsExternal
		// rule; 0 is returned if the list holds no Metric.
		AttributeList list = getAttributes(new String[]{ATTR_METRIC});
		Attribute a = list.getAttribute(ATTR_METRIC);
		if (a != null) {
			return (Long)a.getValue();
		}
		return new Long(0L);
	}
	public AxxEnum getMetricType() {
		AttributeList list = getAttributes(new String[]{ATTR_METRICTYPE});
		Attribute a = list.getAttribute(ATTR_METRICTYPE);
		if (a != null) {
			return (AxxEnum)a.getValue();
		}
		return new AxxEnum(ENUM_NA, getContainerId());
	}

	/**
	 * Metric, MetricType and AreaSummary are computed here; the rest come from the superclass.
	 */
	public AttributeList getAttributes(String[] attributes) {

		boolean includeAS = false;
		boolean includeM = false;
		boolean includeMT = false;

		ArrayList dynamicHolder = new ArrayList();
		// Splits the request: the three computed names are only flagged, and just the remaining
		// names reach the superclass.
		for (int i = 0; i < attributes.length; i++) {
			if (attributes[i].equals(ATTR_AREASUM)) {
				includeAS = true;
			} else if (attributes[i].equals(ATTR_METRIC)) {
				includeM = true;
			} else if (attributes[i].equals(ATTR_METRICTYPE)) {
				includeMT = true;
			} else {
				dynamicHolder.add(attributes[i]);
			}
		}
		attributes = new String[dynamicHolder.size()];
		dynamicHolder.toArray(attributes);

		AttributeList dynamic = super.getAttributes(attributes);

		if (includeM || includeMT) {
			Attribute impAsExt = null;
			try {
				// ImportAsExternal is found here only when the caller also asked for it; otherwise
				// it is read from the resource below.
				impAsExt = dynamic.getAttribute(ATTR_IMPORTASEXTERNAL);
			} catch (RemoteException re) {
				//do nothing
			}
			if (impAsExt == null) {
				Integer iae = null;
				try {
					iae = (Integer) resource.getAttribute(moid, ATTR_IMPORTASEXTERNAL, true);
				} catch (RemoteException re) {
					//do nothing
				}
				if (iae == null) {
					// When the value cannot be read, 9999 is used so that the test below fails,
					// sending Metric and MetricType to their zero and NA defaults.
					impAsExt = new Attribute("Dummy", new AxxEnum(9999));
				} else {
					impAsExt = new Attribute("Dummy", new AxxEnum(iae.intValue()));
				}
			}

			AxxEnum iaeVal = (AxxEnum)impAsExt.getValue();
			// Example: a request for Metric with ImportAsExternal 2 returns the stub metric; with
			// any other value it returns 0.
			if (iaeVal.value() == 2) {
				if (includeM) {
					dynamic.add(new Attribute(ATTR_METRIC, getStubMetric()));
				}
				if (includeMT) {
					dynamic.add(new Attribute(ATTR_METRICTYPE, getStubMetricType()));
				}
			} else {
				if (includeM) {
					dynamic.add(new Attribute(ATTR_METRIC, new Long (0L)));
				}
				if (includeMT) {
					dynamic.add(new Attribute(ATTR_METRICTYPE, new AxxEnum(ENUM_NA, getContainerId())));
				}
			}
		}

		if (includeAS) {
			AxxEnum areaSummary = new AxxEnum(2, ENUM_AREA_SUMMARY, getContainerId());
			dynamic.add(new Attribute(ATTR_AREASUM, areaSummary));
		}
		return dynamic;
	}

	/**
	 * Creates or deletes the stub entry depending on ImportAsExternal and Metric.
	 */
	public AttributeList setAttributes(AttributeList attributes) throws OperationException, MBeanException {
		AttributeList toAppend = new AttributeList();
		Attribute metric = attributes.getAttribute(ATTR_METRIC);
		if (metric == null) {
			// Missing inputs come from the current stub metric and the stored ImportAsExternal, so
			// a request changing only one of them is judged on the combined state.
			metric = new Attribute(ATTR_METRIC, getStubMetric());
		}
		Attribute iae = attributes.getAttribute(ATTR_IMPORTASEXTERNAL);
		if (iae == null) {
			iae = new Attribute(ATTR_IMPORTASEXTERNAL, getLocalIAE());
		}

		int metricVal = ((Long)metric.getValue()).intValue();
		int iaeVal = ((AxxEnum)iae.getValue()).value();
		// A stub entry is created only when ImportAsExternal is 2, the metric is non-zero and no
		// stub metric can be read yet; if one can be read, the attributes pass to the superclass
		// unchanged.
		if (iaeVal == 2 && metricVal != 0) {
			Integer testVal = null;
			try {
				testVal = (Integer) resource.getAttribute(moid, ATTR_METRIC, true);
			} catch (RemoteException re) {
				//do nothing
			}
			if (testVal == null) {
				createStubEntry(metricVal);
				// Removed so the superclass does not also write them; their values are reported
				// back through toAppend instead.
				attributes.removeAttribute(ATTR_METRIC);
				attributes.removeAttribute(ATTR_IMPORTASEXTERNAL);
				toAppend.add(metric);
				toAppend.add(new Attribute(ATTR_METRICTYPE, getStubMetricType()));
				toAppend.add(iae);
			}
		} else {
			Integer testVal = null;
			try {
				testVal = (Integer) resource.getAttribute(moid, ATTR_METRIC, true);
			} catch (RemoteException re) {
				//do nothing
			}
			// A readable stub metric means a stub entry exists, and it is deleted because the
			// condition above did not hold.
			if (testVal != null) {
				deleteStubEntry();
				toAppend.add(new Attribute(ATTR_METRICTYPE, getStubMetricType()));
			}
			// Metric is always stripped in this branch and reported as 0, whether or not a stub
			// existed.
			attributes.removeAttribute(ATTR_METRIC);
			toAppend.add(new Attribute(ATTR_METRIC, new Integer(0)));
		}

		AttributeList retval = super.setAttributes(attributes);
		retval.addAll(toAppend);
		return retval;
	}

	private void createStubEntry(int metVal) {
		// ImportAsExternal is set to 2 first and on its own, before the stub attributes are
		// written together with MetricType 1 and StubStatus 4.
		resource.setAttribute(moid, ATTR_IMPORTASEXTERNAL, new Integer(2));
		AttributeList createStub = new AttributeList();
		createStub.add(new Attribute(ATTR_METRIC, metVal));
		createStub.add(new Attribute(ATTR_METRICTYPE, 1));
		createStub.add(new Attribute(ATTR_STUBSTATUS, 4));
		resource.setAttributes(moid, createStub);
	}

	private void deleteStubEntry() {
		resource.setAttribute(moid, ATTR_STUBSTATUS, new Integer(6));
	}

	private AxxEnum getLocalIAE() {
		Integer iae = null;
		try {
			iae = (Integer) resource.getAttribute(moid, ATTR_IMPORTASEXTERNAL, true);
		} catch (RemoteException re) {
			//do nothing
		}
		if (iae == null) {
			return new AxxEnum(ENUM_NA, getContainerId());
		} else {
			return new AxxEnum(iae.intValue(), ENUM_IMPORTASEXTERNAL, getContainerId());
		}
	}

	private Long getStubMetric() {
		Integer stubMetric = null;
		try {
			stubMetric = (Integer) resource.getAttribute(moid, ATTR_METRIC, true);
		} catch (RemoteException re) {
			//do nothing
		}
		// Stub values that cannot be read fall back to 0 here and to the NA enum in
		// getStubMetricType and getLocalIAE.
		if (stubMetric == null) {
			return new Long(0L);
		} else {
			return new Long(stubMetric.longValue());
		}
	}

	private AxxEnum getStubMetricType() {
		Integer stubType = null;
		try {
			stubType = (Integer) resource.getAttribute(moid, ATTR_METRICTYPE, true);
		} catch (RemoteException re) {
			//do nothing
		}
		if (stubType == null) {
			return new AxxEnum(ENUM_NA, getContainerId());
		} else {
			return new AxxEnum(stubType.intValue(), ENUM_METRICTYPE, getContainerId());
		}
	}
}
