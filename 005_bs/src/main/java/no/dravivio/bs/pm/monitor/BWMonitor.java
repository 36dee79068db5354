/*
 * Defines a bandwidth monitor over a set of ports and manages the RMON history-control rows for
 * those ports. setup() installs one probe row per managed port, cleanUp() removes them, and
 * rMNONProbeExists() checks for one. Each branches on whether the equipment type is "AXXMETRO":
 * those tables identify a row by a switch-port enum, while others identify it by an IfIndex data
 * source. validate() checks the ports and the interval and rejects ports used by another monitor
 * of the same type.
 */
package no.dravivio.bs.pm.monitor;

import java.util.Iterator;
import java.util.Map;

import no.dravivio.bs.pm.Monitor;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxMOIDEnum;
import no.dravivio.common.val.AxxMOIDEnumConstraint;
import no.dravivio.im.IMLookup;
import no.dravivio.im.common.IfIndex;
import no.dravivio.im.util.IMUtil;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AxxMBTableMBean;
import no.dravivio.mgt.MBeanProxy;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.MOIDUtil;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.MoAttributeList;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.RID;

public class BWMonitor extends Monitor {

	/**
	 * Type code of bandwidth monitors. arePortsAlreadyMonitored compares other monitors' types
	 * against it.
	 */
	public static final Integer TYPE = new Integer(1);

	public BWMonitor(MOID id) {
		super(id);
	}

	public Object clone() {
		return super.clone();
	}

	public Integer getType() {
		return TYPE;
	}

	public Class getTaskClass() {
		return BWTask.class;
	}

	/**
	 * Reads slot and port from MOID index positions 1 and 2. Port 0 yields a slot-only IfIndex,
	 * and any other port yields a slot-and-port IfIndex.
	 */
	public static IfIndex createIfIndex(MOID source) {
		int slot = MOIDUtil.parseIntIndexAt(source, 1);
		int port = MOIDUtil.parseIntIndexAt(source, 2);

		return port == 0 ? new IfIndex(slot) : new IfIndex(slot, port, false);
	}

	/**
	 * Scans every row, reading each DataSource attribute, and deletes those that compare() matches
	 * to the source. A failing delete is skipped so the other matches are still removed, but a
	 * failing read ends the scan with an exception.
	 */
	private static void deleteEDGE_RMONEntry(MOID source, AxxMBTableMBean tbl,
			ManagementServer server) throws Exception {
		IfIndex srcIfIdx = createIfIndex(source);
		MOID[] rows = tbl.getRows();

		for (int i = 0; i < rows.length; i++) {
			MOID row = rows[i];
			IfIndex ifIdx = (IfIndex) server.getAttribute(row, "DataSource");
			if (compare(srcIfIdx, ifIdx)) {
				try {
					tbl.deleteRow(row);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Walks the table in the iterator's preferred batch size, fetching only SwitchPort, and
	 * deletes rows whose enum value equals the source's MOID index part. The iterator is closed in
	 * finally even when a delete throws.
	 */
	private static void deleteMETRO_RMONEntry(MOID source, AxxMBTableMBean tbl,
			ManagementServer server) throws Exception {
		AxxIterator it = tbl.getRowIterator(new String[] { "SwitchPort" });

		try {
			while (it.hasNext()) {
				String idx = MOIDUtil.getIndexPart(source);
				Object[] o = it.next_n(it.getPreferredBatchSize());
				for (int i = 0; i < o.length; i++) {
					MoAttributeList moAtts = (MoAttributeList) o[i];
					AxxMOIDEnum tmpSource = (AxxMOIDEnum) moAtts.getValue("SwitchPort");
					Object val = tmpSource.getValue();
					if (val.equals(idx)) {
						tbl.deleteRow(moAtts.getMOID());
					}
				}
			}
		} finally {
			it.close();
		}
	}

	/**
	 * Unmanaged ports are skipped. The first failure stops the loop and is rethrown as an
	 * OperationException carrying the cause's message, so ports earlier in the list keep the
	 * probes already installed.
	 */
	public void setup() {
		ManagementServer server = getManagementServer();
		MOIDList sources = getSources();
		Iterator iter = sources.iterator();

		while (iter.hasNext()) {
			MOID port = (MOID) iter.next();
			if (IMLookup.isManaged(port)) {
				try {
					setupRMONProbe(server, port, getInterval());
				} catch (Exception e) {
					throw new OperationException("Could not initialize RMON prope correctly. "
							+ e.getMessage());
				}
			}
		}
	}

	/**
	 * Any failure from either path is rethrown as a RuntimeException with the original exception
	 * as its cause.
	 */
	public static void setupRMONProbe(ManagementServer server, MOID port, int interval)
			throws Exception {

		try {
			if (server.getEquipmentType(port.getResourceId()).equals("AXXMETRO")) {
				setupMETRO_RMONProbe(server, port, interval);
			} else {
				setupEDGE_RMONProbe(server, port, interval);
			}
		} catch (Exception e) {
			throw new RuntimeException("Could not initialize RMON probes correctly", e);
		}
	}

	/**
	 * Deletes the port's existing rows before adding, so repeated setup replaces the probe instead
	 * of adding a second row. The new row is owned by "NMS", requests one bucket and carries the
	 * monitor's interval.
	 */
	private static void setupEDGE_RMONProbe(ManagementServer server, MOID port, int interval)
			throws Exception {
		AxxMBTableMBean tbl = getRMONTable(server, port.getResourceId(), false);
		deleteEDGE_RMONEntry(port, tbl, server);
		IfIndex ifIdx = createIfIndex(port);

		AttributeList atts = new AttributeList(4);

		atts.add("DataSource", ifIdx);
		atts.add("Owner", "NMS");
		atts.add("Interval", new Integer(interval));
		atts.add("BucketRequestedCount", new Integer(1));

		tbl.addRow(atts);
	}

	/**
	 * Follows the same delete-then-add order as the edge variant. SwitchPort is an enum whose only
	 * allowed value is the port's index part, bound to the port MOID.
	 */
	private static void setupMETRO_RMONProbe(ManagementServer server, MOID port, int interval)
			throws Exception {
		AxxMBTableMBean tbl = getRMONTable(server, port.getResourceId(), true);
		deleteMETRO_RMONEntry(port, tbl, server);

		AxxMOIDEnumConstraint constr = new AxxMOIDEnumConstraint("LANXWANX_PORT_LIST");
		String idx = MOIDUtil.getIndexPart(port);

		constr.addValue(idx, port, "");
		AttributeList atts = new AttributeList(2);

		atts.add("SwitchPort", new AxxMOIDEnum(idx, constr));
		atts.add("Interval", new Integer(interval));

		tbl.addRow(atts);
	}

	/**
	 * True when a probe row for the port already exists on its equipment.
	 */
	public static boolean rMNONProbeExists(ManagementServer server, MOID port) throws Exception {
		boolean isMetro = server.getEquipmentType(port.getResourceId()).equals("AXXMETRO");
		return isMetro ? metroRMNONProbeExists(server, port)
				: edgeRMNONProbeExists(server, port);
	}

	private static boolean edgeRMNONProbeExists(ManagementServer server, MOID port)
			throws Exception {
		IfIndex srcIfIdx = createIfIndex(port);
		AxxMBTableMBean tbl = getRMONTable(server, port.getResourceId(), false);
		MOID[] rows = tbl.getRows();

		for (int i = 0; i < rows.length; i++) {
			MOID row = rows[i];
			IfIndex ifIdx = (IfIndex) server.getAttribute(row, "DataSource");
			if (compare(srcIfIdx, ifIdx)) {
				return true;
			}
		}

		return false;
	}

	private static boolean metroRMNONProbeExists(ManagementServer server, MOID port)
			throws Exception {
		AxxMBTableMBean tbl = getRMONTable(server, port.getResourceId());
		AxxIterator it = tbl.getRowIterator(new String[] { "SwitchPort" });

		try {
			while (it.hasNext()) {
				String idx = MOIDUtil.getIndexPart(port);
				Object[] o = it.next_n(it.getPreferredBatchSize());
				for (int i = 0; i < o.length; i++) {
					MoAttributeList moAtts = (MoAttributeList) o[i];
					AxxMOIDEnum tmpSource = (AxxMOIDEnum) moAtts.getValue("SwitchPort");
					Object val = tmpSource.getValue();
					if (val.equals(idx)) {
						return true;
					}
				}
			}

			return false;
		} finally {
			it.close();
		}
	}

	/**
	 * Returns the first problem found as a message, or null when the monitor is acceptable. The
	 * interval must be 3..3600 seconds, and ports with a null equipment type are not checked. On
	 * "AXXMETRO" equipment the object id must start with one of the three listed prefixes, and no
	 * further port checks apply. Elsewhere the id must start with lan or wan, and a lanx port
	 * whose Layer value is 1 is rejected; a failed Layer read is ignored. Overlap with other
	 * monitors is checked last.
	 */
	public String validate(Map monitors) {
		MOIDList sources = getSources();

		if (sources.size() == 0) {
			return "No port is selected";
		}

		if (getInterval() <= 2) {
			return "Interval should be greater than 2 seconds";
		}

		if (getInterval() > 3600) {
			return "Interval should should not be greater than 3600 seconds";
		}

		ManagementServer server = getManagementServer();
		Iterator it = sources.iterator();

		while (it.hasNext()) {
			MOID port = (MOID) it.next();
			String eqType = server.getEquipmentType(port.getResourceId());

			if (eqType == null) {
				continue;
			}

			String oid = port.getObjectId().getId();

			if (eqType.equals("AXX155_R2")) {
				return "AXX155 R2 is not supported";
			} else if (eqType.equals("AXXMETRO")) {
				if (!oid.startsWith("86") && !oid.startsWith("208") && !oid.startsWith("190")) {
					return "Only LANx ports,WANx ports or VcGroups are allowed as source";
				}

				continue;
			}

			if (oid.startsWith("lanx")) {
				try {
					AxxEnum layer = (AxxEnum) server.getAttribute(port, "Layer");

					if (layer.value() == 1) {
						return "Bandwidth Utilization Measurements not supported for ports in Layer 1 mode";
					}
				} catch (Exception e) {
				}
			}

			if (!oid.startsWith("lan") && !oid.startsWith("wan") && !oid.startsWith("lanx")
					&& !oid.startsWith("wanx")) {
				return "Only LAN,LANx,WAN or WANx ports are allowed as source";
			}
		}

		String s = arePortsAlreadyMonitored(monitors);
		if (s != null) {
			return s;
		}

		return null;
	}

	/**
	 * Looks only at other monitors of TYPE, skipping this one by id. Reports the first of their
	 * ports that is also a source here, with its label and resource id. Monitors with a null
	 * source list are skipped.
	 */
	private String arePortsAlreadyMonitored(Map monitors) {
		MOIDList ports = getSources();
		String msg = null;

		Iterator iter = monitors.values().iterator();
		while (iter.hasNext()) {
			Monitor monitor = (Monitor) iter.next();
			if (monitor.getType().equals(TYPE) && !monitor.getId().equals(getId())) {
				MOIDList monList = monitor.getSources();
				if (monList != null) {
					Iterator iterator = monList.iterator();
					while (iterator.hasNext()) {
						MOID definedPort = (MOID) iterator.next();
						if (ports.contains(definedPort)) {
							msg = "Port " + IMUtil.getInstance().getLabel(definedPort) + " ("
									+ definedPort.getResourceId().getId()
									+ ") is already monitored";
							return msg;
						}
					}
				}
			}
		}
		return msg;
	}

	/**
	 * Only ifA's slot picks the rule: slot 0 compares the full interface index, and any other slot
	 * compares slot and port. Example: ifA with slot 3, port 2 matches any ifB with slot 3 and
	 * port 2, whatever its full index.
	 */
	public static boolean compare(IfIndex ifA, IfIndex ifB) {
		boolean res = false;

		int aSlot = ifA.getSlot();

		// Slot 0 is compared by the whole interface index
		if (aSlot == 0) {
			if (ifA.getIfIndex() == ifB.getIfIndex()) {
				res = true;
			}
		} else {
			int aPort = ifA.getPort();

			if (aSlot == ifB.getSlot() && aPort == ifB.getPort()) {
				res = true;
			}
		}

		return res;
	}

	/**
	 * Looks up the equipment type first and then opens the matching table variant.
	 */
	public static AxxMBTableMBean getRMONTable(ManagementServer server, RID rid)
			throws Exception {
		boolean isMetro = server.getEquipmentType(rid).equals("AXXMETRO");
		return getRMONTable(server, rid, isMetro);
	}

	/**
	 * Queries the equipment's RMON object with object id "147" on "AXXMETRO" equipment and "rmon"
	 * otherwise, and takes the first match. It then follows that object's history-control
	 * attribute reference and returns a proxy for the referenced table.
	 */
	private static AxxMBTableMBean getRMONTable(ManagementServer server, RID rid,
			boolean isMetro) throws Exception {
		MOIDList l = server
				.queryMBeans(new MOID(null, isMetro ? "147" : "rmon", rid));
		MOID rmon = l.getMOID(0);

		AttRef histTblRef = (AttRef) server.getAttribute(rmon, isMetro ? "EthernetStatisticsHistoryControl"
				: "HistoryControl");
		MOID histMoid = histTblRef.getMoid();
		return (AxxMBTableMBean) MBeanProxy.createInstance(histMoid, server);
	}

	/**
	 * Removes the probe rows of every source. Any exception, such as a failed table lookup,
	 * silently ends the loop and leaves later sources' rows in place. The superclass cleanup runs
	 * in every case.
	 */
	public void cleanUp() {
		try {
			ManagementServer server = getManagementServer();
			MOIDList sources = getSources();
			Iterator it = sources.iterator();

			while (it.hasNext()) {
				MOID source = (MOID) it.next();
				RID sourceRid = source.getResourceId();
				boolean isMetro = server.getEquipmentType(sourceRid).equals("AXXMETRO");
				AxxMBTableMBean tbl = getRMONTable(server, sourceRid, isMetro);

				if (isMetro) {
					deleteMETRO_RMONEntry(source, tbl, server);
				} else {
					deleteEDGE_RMONEntry(source, tbl, server);
				}
			}
		} catch (Exception e) {

		}

		super.cleanUp();
	}

}
