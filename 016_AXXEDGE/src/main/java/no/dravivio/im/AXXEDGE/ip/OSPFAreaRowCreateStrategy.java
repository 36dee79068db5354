/*
 * Creates an OSPF area row and, when ImportAsExternal is 2 with a non-zero metric, follows it with
 * a stub entry. init edits the attribute list and records in two fields whether a stub is needed.
 * setAttributes reads those fields after the row write, so init must run first on the same
 * instance.
 */
package no.dravivio.im.AXXEDGE.ip;

import java.util.HashMap;
import java.util.Map;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxInteger;
import no.dravivio.il.snmp.OperationMappingEntry;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.strategy.RowCreateAndGoEntry;
import no.dravivio.il.snmp.strategy.RowCreateAndGoStrategy;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;

/**
 * Row create strategy for OSPF areas that also creates the stub entry when needed.
 */
public class OSPFAreaRowCreateStrategy extends RowCreateAndGoStrategy {

	boolean createStub = false;
	int metricVal = 0;

	/**
	 * Constructor for RowCreateStrategy.
	 */
	public OSPFAreaRowCreateStrategy() {
		super();
	}

	/**
	 * @see no.dravivio.il.snmp.strategy.RowCreateStrategy#init(Object[], SnmpAdapter, OperationMappingEntry)
	 */
	public void init(Object[] params, SnmpAdapter adapter, OperationMappingEntry opEntry) {
		// Reset on every init so a decision made for an earlier row does not carry over.
		createStub = false;
		metricVal = 0;

		AttributeList attributes = (AttributeList)params[1];

		attributes.add(new Attribute("AreaSummary", new Integer(1)));
		// Metric is removed from the row attributes and kept only for the stub; ImportAsExternal
		// must be present or the next line fails.
		Attribute metric = attributes.removeAttribute("Metric");
		Attribute iaeAttr = attributes.getAttribute("ImportAsExternal");
		int iaeVal = ((AxxEnum)iaeAttr.getValue()).value();
		if (iaeVal == 2 && metric != null) {
			metricVal = ((AxxInteger)metric.getValue()).value();
			if (metricVal != 0) {
				createStub = true;
			}
		}
	}

	/**
	 * After the row is created, creates the stub entry if init asked for it.
	 */
	protected Object setAttributes(SnmpAdapter adapter, MOID tableMoid, RowCreateAndGoEntry entry, String oidAppend, Map varbinds) {
		Object o = super.setAttributes(adapter, tableMoid, entry, oidAppend, varbinds);
		// The stub is written only when the superclass returns a MOID; each stub column uses the
		// same row index suffix plus ".0".
		if (o instanceof MOID) {
			if (createStub) {
				HashMap stubMap = new HashMap();
				stubMap.put("ospfStubMetric"+oidAppend+".0", toAdapterVal(new Integer(metricVal)));
				stubMap.put("ospfStubStatus"+oidAppend+".0", toAdapterVal(new Integer(4)));
				stubMap.put("ospfStubMetricType"+oidAppend+".0", toAdapterVal(new Integer(1)));
				adapter.setAttributes(stubMap, this);
			}
		}
		return o;
	}
}
