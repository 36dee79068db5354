/*
 * Builds the model of a network element's management settings as a set of named attributes, tables
 * and single table rows, each bound to a managed object on the management server. initAttributes
 * registers them, and reset registers them again after the parent reset. The DCC table classes sit
 * between the server and the model: transform merges a row's referenced IP table entry into the
 * row when it is read, setValue records user edits in the edit map, and commit writes that map
 * back, first to the referenced IP table and then to the DCC row itself. MgtIpAddress, AreaAdress
 * and OsiIpAddress each pick one table row by a fixed index in evaluate, while GWIP accepts any
 * row.
 */
package no.dravivio.bs.mcn.ne;

import java.util.Iterator;
import java.util.Map;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.IStatusFeedback;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxEnumConstraint;
import no.dravivio.im.common.IPAddress;
import no.dravivio.im.common.wfm.oldimpl.IMAttribute;
import no.dravivio.im.common.wfm.oldimpl.IMTable;
import no.dravivio.im.common.wfm.oldimpl.IMTableRow;
import no.dravivio.im.common.wfm.oldimpl.ModelAttribute;
import no.dravivio.im.common.wfm.oldimpl.WFModel;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AxxMBTableMBean;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanProxy;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.MoAttributeList;
import no.dravivio.mgt.TableRef;

import org.apache.commons.collections.Predicate;
import org.apache.commons.collections.Transformer;

public class MCNModel extends WFModel {

	public MCNModel() throws MBeanException {
		super();
	}

	/**
	 * List of supported ne types.
	 *
	 * @return the supported ne type names
	 */
	public static String[] getNeTypes() {
		// A new array is built on each call, so a caller may change the returned one without
		// affecting later results.
		String[] s = {
		    "AXXEDGE_1_1",
		    "AXX155A",
		    "AXX155A_1_1",
		    "FOX515X"
		};
		return s;
	}

	@Override
    public void reset() {
		super.reset();
    	try {
	        // reset itself does not throw: a failure while registering attributes again is only
	        // logged.
	        initAttributes();
        } catch (MBeanException e) {
        	log.error("Could not reset model", e);
        }
    }

	/**
	 * Each MOID helper combines a managed object class, an instance name and this model's resource
	 * id; they are protected and can be overridden.
	 */
	protected MOID getManagementIFMOID() {
		return new MOID("no.dravivio.im.AXXEDGE.management.ManagementInterfaces","managementInterfaces", getResourceId());
	}

	protected MOID getIPMOID() {
		return new MOID("no.dravivio.im.AXXEDGE.ip.IP", "ip", getResourceId());
	}

	protected MOID getOSIMOID() {
		return new MOID("no.dravivio.im.AXXEDGE.osi.OSI", "osi", getResourceId());
	}

	protected MOID getMgtPortMOID() {
		return new MOID("no.dravivio.im.AXXEDGE.device.ManagementPort", "mgmtPort", getResourceId());
	}

    @Override
    protected void initAttributes() throws MBeanException {
        // Parent attributes are registered first, then the ones below in order; several share the
        // mgt, ip, osi and mgtPort objects built once here.
        super.initAttributes();

        MOID mgt = getManagementIFMOID();
        MOID ip = getIPMOID();
        MOID osi = getOSIMOID();
        MOID mgtPort = getMgtPortMOID();

        add(new ModelAttribute("SYSMODE", true));

        add(new IMAttribute("MGTPORT", "MANAGEMENT_PORT", mgt, "ManagementPort.Mode"));
        // LapdRole is a column only when the osi feature is enabled, giving nine columns instead
        // of eight.
        String[] dccAtts = isFeatureEnabled("osi") ?
        				new String[] {"Id","DccType", "IpAddress", "Description", "Slot", "Port", "Mode", "LapdRole", "IpEncapsulation"} :
        				new String[] {"Id","DccType", "IpAddress", "Description", "Slot", "Port", "Mode", "IpEncapsulation"};

		// The class name is null here; this table relies on its own transform and commit, which
		// move the IP address and subnet mask to and from the referenced IP table.
		add(new DCCEdgeTable("DccTable", "DCC_CHANNELS", mgt, "Dcc", dccAtts, null));

		IMTable tmp = new IMTable("IPINBANDTABLE", "IP_INBAND", ip, "IpInterface", new String[] {"Id", "InterfaceNumber", "PortReference", "InterfaceIpAddress", "InterfaceNetworkMask", "PortReference"}, "no.dravivio.im.AXXEDGE.ip.IPInterface");
		// The transformer is created through tmp, so it is bound to that table instance.
		tmp.setTransformer(tmp.new MoAttributeListTransformer());
		add(tmp);

		// Selects the row whose Index is 1 and exposes its AreaAddress column as
		// AREAADDRESSTABLE.AREAADDRESS1 in the GLOBAL_OSI_SETTINGS group.
		AreaAdress areaAddressTable = new AreaAdress(mgt, "Osi.AreaAddresses", new String[] {"Id", "Index", "AreaAddress"}, 1);
		add(areaAddressTable, "AREAADDRESSTABLE.AREAADDRESS1", "GLOBAL_OSI_SETTINGS", "AreaAddress");
		add(new IMAttribute("SYSTEMIDENTITY", "GLOBAL_OSI_SETTINGS", mgt, "Osi.SystemId"));
		add(new IMAttribute("NETWORKSELECTOR", "GLOBAL_OSI_SETTINGS", mgt, "Osi.Nsel"));
		add(new IMAttribute("GATEWAY", "GLOBAL_OSI_SETTINGS", mgt, "Osi.GatewayEnable"));
		add(new IMAttribute("GATEWAYNSAP", "GLOBAL_OSI_SETTINGS", mgt, "Osi.GatewayNsap"));

		// Picks the row of Osi.IpAddress with IfIndex 1001; one row object backs both the
		// IPADDRESS and the SUBNETMASK entries below.
		OsiIpAddress osiIpAddressTable = new OsiIpAddress(mgt, "Osi.IpAddress", new String[] {"Id", "IfIndex", "IpAddress", "SubnetMask"}, 1001);
		add(osiIpAddressTable, "OSIIPTABLE.MGTIPTABLE.IPADDRESS", "GLOBAL_OSI_SETTINGS", "IpAddress");
		add(osiIpAddressTable, "OSIIPTABLE.MGTIPTABLE.SUBNETMASK", "GLOBAL_OSI_SETTINGS", "SubnetMask");
		add(new IMAttribute("ISMODE", "GLOBAL_OSI_SETTINGS", mgt, "Osi.IsMode"));
		add(new IMAttribute("L1BUFFERSIZE", "GLOBAL_OSI_SETTINGS", osi, "OriginL1BufferSize"));
		add(new IMAttribute("L2BUFFERSIZE", "GLOBAL_OSI_SETTINGS", osi, "OriginL2BufferSize"));
		// tmp is reused for each plain table; each one gets its own transformer created from it
		// before it is added.
		tmp = new IMTable("ROUTINGTABLE", "GLOBAL_IP_SETTINGS", ip, "IpRoute", new String[] {"Id", "InterfaceNumber", "PortReference", "DestinationIpAddress", "DestinationNetworkMask", "NextHop", "RouteType", "PortReference"}, "no.dravivio.im.AXXEDGE.ip.IPRoute");
		tmp.setTransformer(tmp.new MoAttributeListTransformer());
		add(tmp);
		add(new IMAttribute("RIP", "GLOBAL_IP_SETTINGS", ip, "Rip.RipEnable"));
		add(new IMAttribute("OSPF", "GLOBAL_IP_SETTINGS", ip, "Ospf.OspfEnable"));
		tmp = new IMTable("OSPFTABLE", "GLOBAL_IP_SETTINGS", ip, "Ospf.OspfArea", new String[] {"Id", "AreaId", "ImportAsExternal", "Metric"}, "no.dravivio.im.AXXEDGE.ip.OSPFArea");
		tmp.setTransformer(tmp.new MoAttributeListTransformer());
		add(tmp);
		add(new IMAttribute("ROUTERID", "GLOBAL_IP_SETTINGS", ip, "Ospf.RouterId"));
		add(new ModelAttribute("SUMMARY", "Some summary. TBD"));
		tmp = new IMTable("OSPFINTERFACE", "OSPF_SETTINGS", ip, "Ospf.OspfInterface", new String[] {
														   "Id",
														   "InterfaceIpAddress",
														   "AreaId",
														   "OspfEnable",
														   "InterfaceType",
														   "InterfaceState",
														   "DesignatedRouter",
														   "BackupDesignatedRouter",
														   "MulticastForwarding",
														   "Priority",
														   "RouterDeadInterval",
														   "HelloInterval",
														   "TransitDelay",
														   "RetransmissionInterval",
														   "PollInterval",
														   "MetricValue",
														   "Demand",
														   "Events"}
											, "no.dravivio.im.AXXEDGE.ip.OSPFInterface");
		tmp.setTransformer(tmp.new MoAttributeListTransformer());
		add(tmp);
		// ACTIVEDCCTABLE uses the base DCCTable, which merges and writes IP data but does not
		// remap modes.
		add(new DCCTable("ACTIVEDCCTABLE", "DCC", mgt, "Dcc", new String[] {"Id", "DccType", "IpAddress", "Description", "Slot", "Port", "Mode", "LapdRole"}, null));

		// GWIP does not keep the 1000 passed here, and its evaluate accepts any row.
		GWIP defaultGatewayTable = new GWIP(mgt, "IpDefaultGateway", new String[] {"DefaultGatewayInterface", "DefaultGatewayIpAddress"}, 1000);
		add(defaultGatewayTable, "GATEWAYTABLE.IPADDRESS", "COMMON_SETTINGS", "DefaultGatewayIpAddress");
		add(new IMAttribute("MACFILTER", "MANAGEMENT_PORT", mgtPort, "MacFilter"));

		// Same root as OsiIpAddress but the ManagementPort.IpAddress attribute, and IfIndex 1000
		// instead of 1001.
		MgtIpAddress mit = new MgtIpAddress(mgt, "ManagementPort.IpAddress", new String[] {"Id", "IpAddress", "SubnetMask", "IfIndex"}, 1000);
		add(mit, "MGTIPTABLE.IPADDRESS", "MANAGEMENT_PORT", "IpAddress");
		add(mit, "MGTIPTABLE.SUBNETMASK", "MANAGEMENT_PORT", "SubnetMask");
    }

	/**
	 * One table row, chosen by evaluate as the row whose IfIndex equals the constructor argument,
	 * which replaces the field default.
	 */
	protected class MgtIpAddress extends IMTableRow implements Predicate{
		private int ifIndex = 1000;
		public MgtIpAddress(MOID root, String imAttPath, String[] columns, int ifIndex) {
			super(root, imAttPath, columns);
			this.ifIndex = ifIndex;
		}
		public boolean evaluate(Object o) {
			if (o instanceof AttributeList) {
				AttributeList l = (AttributeList)o;
				// IfIndex must be present and hold an Integer; otherwise this line throws instead
				// of returning false.
				Integer idx = (Integer)l.getAttribute("IfIndex").getValue();
				if (idx.intValue() == ifIndex) {
					return true;
				} else {
					return false;
				}
			}

			return false;
		}
	}

	protected class AreaAdress extends IMTableRow {
		private int index = 1;
		public AreaAdress(MOID root, String imAttPath, String[] columns, int index) {
			super(root, imAttPath, columns);
			this.index = index;
		}

		/**
		 * New rows are created with Index set to this row's index, so a created row carries the
		 * value evaluate looks for.
		 */
		protected void addMandatoryCreatableAttributes(AttributeList modAtts) {
			modAtts.add("Index", new Integer(index));
		}

		public boolean evaluate(Object o) {
			if (o instanceof AttributeList) {
				AttributeList l = (AttributeList)o;
				// Index must be present and hold an Integer; a row without it throws here.
				Integer idx = (Integer)l.getAttribute("Index").getValue();
				if (idx.intValue() == index) {
					return true;
				} else {
					return false;
				}
			}

			return false;
		}
	}

	protected class OsiIpAddress extends IMTableRow {
		/**
		 * Selects by IfIndex like MgtIpAddress; the 1001 default is replaced by the constructor
		 * argument.
		 */
		private int ifIndex = 1001;
		public OsiIpAddress(MOID root, String imAttPath, String[] columns, int ifIndex) {
			super(root, imAttPath, columns);
			this.ifIndex = ifIndex;
		}
		public boolean evaluate(Object o) {
			if (o instanceof AttributeList) {
				AttributeList l = (AttributeList)o;
				Integer idx = (Integer)l.getAttribute("IfIndex").getValue();
				if (idx.intValue() == ifIndex) {
					return true;
				} else {
					return false;
				}
			}

			return false;
		}
	}

	protected class GWIP extends IMTableRow {
		public GWIP(MOID root, String imAttPath, String[] columns, int index) {
			super(root, imAttPath, columns);
		}



		public Object getValue() {

			// Reads the DefaultGatewayIpAddress column of the first loaded row; a non-null value
			// that is not already an IPAddress is cast to String and wrapped in one.
			Object val = getValueInFirstRow("DefaultGatewayIpAddress", loadTable());
			if (val != null && !(val instanceof IPAddress)) {
				val = new IPAddress((String)val);
			}
			return val;
		}

		public Object getValue(String imAttName) {
			Object value = null;
			// Uses the row chosen through evaluate; with no row, no such column or a null value
			// the result is null, and any other non-IPAddress value is cast to String and wrapped.
			AttributeList attList = _getRow();
			if (attList != null) {
				Attribute att = attList.getAttribute(imAttName);
				if (att != null) {
					value = att.getValue();
				}
				if (value != null && !(value instanceof IPAddress)) {
					value = new IPAddress((String)value);
				}
			}
			return value;
		}
		/**
		 * Accepts every AttributeList, so no row is filtered out; other objects are rejected.
		 */
		public boolean evaluate(Object o) {
			if (o instanceof AttributeList) {
				return true;
			}
			return false;
		}
	}

	/**
	 * DCC table that, after the normal transform, forces any Mode outside 1, 2 and 5 to 1 and
	 * queues that change as an edit.
	 */
	protected class ActiveDCCTable extends DCCTable {

		public ActiveDCCTable(String name, String group, MOID root, String imAtt,
				String[] cols, String moidClass) {
	        super(name, group, root, imAtt, cols, moidClass);
        }

		public Object transform(Object o) {
			// When given an AttributeList, super.transform changes that list in place, so its
			// return value is not needed here.
			super.transform(o);

			if (o instanceof MoAttributeList) {
				o = ((MoAttributeList)o).getAttributeList();
			}

			if (o instanceof AttributeList) {
				AttributeList dccAtts = (AttributeList)o;
		        Attribute modeAtt = dccAtts.getAttribute("Mode");
		        // Mode must be present and hold an AxxEnum; neither is checked.
		        AxxEnum modeVal = (AxxEnum)modeAtt.getValue();
		        if (modeVal.value() != 1 &&
		        		modeVal.value() != 2 &&
		        		5 != modeVal.value()) {
		        	// allow only modes 1, 2 and 5; any other mode is reset to 1
					modeVal.setValue(1);
					// Only Id and Mode go into the edit; example: a row read with mode 3 is
					// returned showing 1, and an edit of Id plus Mode 1 is queued for it.
					AttributeList editedRow = new AttributeList();
					editedRow.add(dccAtts.getAttribute("Id"));
					editedRow.add(modeAtt);
					editRow(editedRow);
		        }

			}
			return o;
		}

	}

	/**
	 * DCC table that hides IpEncapsulation behind an extra Mode value 888: transform folds the
	 * pair into Mode on read and commit unfolds it on write.
	 */
	protected class DCCEdgeTable extends DCCTable {
		protected String IPENCAPSULATION = "IpEncapsulation";
		public DCCEdgeTable(String name, String group, MOID root, String imAtt,
				String[] cols, String moidClass) {
			super(name, group, root, imAtt, cols, moidClass);
			setTransformer(this);
		}

		/**
		 * Writes each edited row in two steps that fail independently: the IP address and mask go
		 * to the IP table the row references, the other edits to the row itself. Each failure is
		 * logged, shown through fb and counted, and the loop goes on; true is returned only when
		 * nothing failed.
		 */
		public boolean commit(IStatusFeedback fb) {
			int errorCount = 0;
			fb.setStatusText("Updating " + prettyPrint(getMOID()) + " table");
			Map editMap = getEditMap();
			ManagementServer server = getManagementServer();
			Iterator it = editMap.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry ent = (Map.Entry)it.next();
				MOID dccRowMoid = (MOID)ent.getKey();
				AttributeList attList = (AttributeList)ent.getValue();
				// The edit is cloned, so removing attributes below does not change the stored
				// edit.
				attList = (AttributeList)attList.clone();

				// dispose ip / mask
				Attribute ipAtt = null;
				Attribute subnetAtt = null;
				if (hasIpAddress()) {
					try {
						ipAtt = attList.removeAttribute(IPADDRESS);
						subnetAtt = attList.removeAttribute(SUBNETMASK);

						// Both must be edited together; if only one is, it has already been
						// removed above and is not written at all.
						if (ipAtt != null && subnetAtt != null) {
							AttributeList ipAttList = new AttributeList();
							ipAttList.add(ipAtt);
							ipAttList.add(subnetAtt);
							// On the server the row's IpAddress attribute is a reference to a
							// separate IP table, which holds the address and mask.
							TableRef ipTableRef = (TableRef)server.getAttribute(dccRowMoid, IPADDRESS);
							MOID ipTableMoid = ipTableRef.getMoid();
							AxxMBTableMBean ipTable = (AxxMBTableMBean)MBeanProxy.createInstance(ipTableMoid, server);
							AxxIterator ipIt = loadTable(ipTableMoid, ipFields, server);
							try {
								// The existing table is loaded only to check whether it has a row;
								// the iterator is closed in the finally block even when clear or
								// addRow throws.
								if (ipIt.size() > 0) {
									ipTable.clear(); // replace any existing row
								}

								ipTable.addRow(ipAttList);
							} finally {
								ipIt.close();
							}
						}


					} catch (Exception e) {
						String msg = "Could not set IP address and subnet mask." + e.getMessage() + " Please see log for more details.";
						log.error(msg, e);
						fb.setStatusText(msg);
						++errorCount;
					}
				}


				try {
					// Example of the mapping below: 888 is sent as Mode 2 with IpEncapsulation 2,
					// a plain 2 as Mode 2 with IpEncapsulation 1, and other modes without
					// IpEncapsulation.
					AxxEnum mode = (AxxEnum)attList.getValue("Mode");
					if (mode != null) {

						if (mode.value() == 2) {
							// mode 2 is sent with IP encapsulation 1
							Attribute ipEnCap = new Attribute(IPENCAPSULATION, new AxxEnum(0x1));
							attList.add(ipEnCap);
						} else if (mode.value() == 888) {
							// UI-only "ppp" mode: sent as mode 2 with IP encapsulation 2
							mode.setValue(2);
							Attribute ipEnCap = new Attribute(IPENCAPSULATION, new AxxEnum(0x2));
							attList.add(ipEnCap);
						}
					}
					// Id is the row key, not a settable value; if only Id and the IP fields were
					// edited, nothing is left and no call is made.
					attList.removeAttribute("Id");
	                if (attList.size() > 0) {
	                	server.setAttributes(dccRowMoid, attList);
	                }
				} catch (Exception e) {
					String msg = "Could not set DCC table attributes:" + IMAttribute.prettyPrint(attList)
							+ ".Please see log for more details.";
					log.error(msg, e);
					fb.setStatusText(msg);
					++errorCount;
				}
			}
			return errorCount == 0;
		}

		/**
		 * Unwraps the row, then replaces the IpAddress reference with the IpAddress and SubnetMask
		 * of the first row of the referenced IP table, accepting that row as either list type.
		 */
		public Object transform(Object o) {
			if (o instanceof MoAttributeList) {
				o = ((MoAttributeList)o).getAttributeList();
			}
			if (hasIpAddress() && o instanceof AttributeList) {
				AttributeList dccAtts = (AttributeList)o;
				Attribute ipRef = dccAtts.removeAttribute(IPADDRESS);
				if (ipRef != null) {
					TableRef ipTableRef = (TableRef)ipRef.getValue();
					AxxIterator it = loadTable(ipTableRef.getMoid(), ipFields, getManagementServer());
		            if (it.hasNext()) {
		                Object[] elem = it.next_n(1);
		                if (0 < elem.length) {
		                	AttributeList ipAtts = null;
		                	if (elem[0] instanceof AttributeList) {
		                		ipAtts = (AttributeList)elem[0];
		                	} else {
		                		ipAtts = ((MoAttributeList)elem[0]).getAttributeList();
		                	}
		                    dccAtts.addAll(ipAtts);
		                }
		            }
					it.close();
				}

				// This part runs only for tables with an IpAddress column; Mode and
				// IpEncapsulation must both be in the row, as their values are used without
				// checks.
				Attribute modeAtt = dccAtts.removeAttribute("Mode");
		        AxxEnum mode = (AxxEnum)modeAtt.getValue();
		        AxxEnumConstraint constraint = (AxxEnumConstraint)mode.getConstraint();
		        AxxEnum[] vals = constraint.getAxxValueSet();
		        // The mode's constraint is copied value by value and extended with 888, so ppp is
		        // offered next to the device's own modes.
		        AxxEnumConstraint newConstraint = new AxxEnumConstraint();
		        for (int i = 0; i < vals.length; i++) {
			        AxxEnum tmpEnum = vals[i];
			        newConstraint.addValue(tmpEnum.value(), tmpEnum.getLabel(), tmpEnum.getDescription());
		        }
		        newConstraint.addValue(888, "ppp", "");

				// recreate the mode value with the extended constraint
		        mode = new AxxEnum(mode.value());
				mode.setDynamicConstraint(newConstraint);

		        dccAtts.add("Mode", mode);

		        // connect ipencap
		        Attribute ipEnCapAtt = dccAtts.removeAttribute(IPENCAPSULATION);
		        AxxEnum ipEnCap = (AxxEnum)ipEnCapAtt.getValue();
		        // IpEncapsulation is removed from the row and used only here; example: mode 2 with
		        // encapsulation 2 is shown as 888, while mode 2 with encapsulation 1 stays 2, the
		        // reverse of commit.
		        if (mode.value() == 2 && ipEnCap.value() == 2) {
		        	mode.setValue(888);
		        }
			}
			return o;
		}
	}

	/**
	 * Base DCC table: it is its own transformer, and its commit moves each row's IP address and
	 * mask into the row's referenced IP table.
	 */
	protected class DCCTable extends IMTable implements Transformer {
		protected String IPADDRESS = "IpAddress";
		protected String SUBNETMASK = "SubnetMask";

		/**
		 * Columns read from the referenced IP table, both in transform and when commit checks for
		 * an existing row.
		 */
		protected String[] ipFields = {IPADDRESS, SUBNETMASK};

		public DCCTable(String name, String group, MOID root, String imAtt,
				String[] cols, String moidClass) {
	        super(name, group, root, imAtt, cols, moidClass);
	        setTransformer(this);
        }

		/**
		 * Case-sensitive scan of the columns for IpAddress; the result decides whether IP data is
		 * merged on read and split off on write.
		 */
		public boolean hasIpAddress() {
			String[] cols = this.getColumns();
			for (int i = 0; i < cols.length; i++) {
				String s = cols[i];
				if (s.equals(IPADDRESS)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Stores the edited row. When the row's mode is set to 1, pending IP address
		 * and subnet mask edits for that row are discarded.
		 */
		public void setValue(Object value) {

			AttributeList newRow = (AttributeList)value;

			// Id holds the row's MOID, which is also the key of the edit map; a row without Id
			// throws here.
			MOID rowMoid = (MOID)newRow.getAttribute("Id").getValue();

			Attribute modeAtt = newRow.getAttribute("Mode");
			if (modeAtt != null) {
				AxxEnum mode = (AxxEnum)modeAtt.getValue();
				// Example: an earlier edit set an address and mask, then the mode is set to 1;
				// those two are removed from the pending edit before the new values are stored.
				if (mode.value() == 1) {
					// drop pending ip / mask edits of this row
					Map editMap = getEditMap();
					AttributeList currentModifiedRow = (AttributeList) editMap.get(rowMoid);
					if (currentModifiedRow != null) {
						currentModifiedRow.removeAttribute("IpAddress");
						currentModifiedRow.removeAttribute("SubnetMask");
					}
				}
			}

			// The new row is stored only after the earlier edit has been trimmed.
			super.setValue(value);
		}

		/**
		 * Same two-step write as the edge table's commit, without any Mode or IpEncapsulation
		 * mapping.
		 */
		public boolean commit(IStatusFeedback fb) {
			int errorCount = 0;
			fb.setStatusText("Updating " + prettyPrint(getMOID()) + " table");
			Map editMap = getEditMap();
			ManagementServer server = getManagementServer();
			Iterator it = editMap.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry ent = (Map.Entry)it.next();
				MOID dccRowMoid = (MOID)ent.getKey();
				AttributeList attList = (AttributeList)ent.getValue();
				attList = (AttributeList)attList.clone();

				// dispose ip / mask
				Attribute ipAtt = null;
				Attribute subnetAtt = null;
				if (hasIpAddress()) {
					try {
						ipAtt = attList.removeAttribute(IPADDRESS);
						subnetAtt = attList.removeAttribute(SUBNETMASK);

						if (ipAtt != null && subnetAtt != null) {
							AttributeList ipAttList = new AttributeList();
							ipAttList.add(ipAtt);
							ipAttList.add(subnetAtt);
							TableRef ipTableRef = (TableRef)server.getAttribute(dccRowMoid, IPADDRESS);
							MOID ipTableMoid = ipTableRef.getMoid();
							AxxMBTableMBean ipTable = (AxxMBTableMBean)MBeanProxy.createInstance(ipTableMoid, server);
							AxxIterator ipIt = loadTable(ipTableMoid, ipFields, server);
							try {
								if (ipIt.size() > 0) {
									ipTable.clear(); // replace any existing row
								}

								ipTable.addRow(ipAttList);
							} finally {
								ipIt.close();
							}
						}


					} catch (Exception e) {
						String msg = "Could not set IP address and subnet mask." + e.getMessage() + " Please see log for more details.";
						log.error(msg, e);
						fb.setStatusText(msg);
						++errorCount;
					}
				}

				try {
					attList.removeAttribute("Id");
	                if (attList.size() > 0) {
	                	server.setAttributes(dccRowMoid, attList);
	                }
				} catch (Exception e) {
					String msg = "Could not set DCC table attributes:" + IMAttribute.prettyPrint(attList)
							+ ".Please see log for more details.";
					log.error(msg, e);
					fb.setStatusText(msg);
					++errorCount;
				}
			}
			return errorCount == 0;
		}
		/**
		 * Transforms the search result row. Includes the ip address and subnet masks.
		 */
		public Object transform(Object o) {
			if (o instanceof MoAttributeList) {
				o = ((MoAttributeList)o).getAttributeList();
			}
			if (hasIpAddress() && o instanceof AttributeList) {
				AttributeList dccAtts = (AttributeList)o;
				Attribute ipRef = dccAtts.removeAttribute(IPADDRESS);
				if (ipRef != null) {
					TableRef ipTableRef = (TableRef)ipRef.getValue();
					AxxIterator it = loadTable(ipTableRef.getMoid(), ipFields, getManagementServer());
		            if (it.hasNext()) {
		                Object[] elem = it.next_n(1);
		                if (0 < elem.length) {
		                	// Unlike the edge table, the first IP table element is expected to be
		                	// a MoAttributeList; any other type fails the cast.
		                	MoAttributeList ipAtts = (MoAttributeList)elem[0];
		                    dccAtts.addAll(ipAtts.getAttributeList());
		                }
		            }
					it.close();
				}
			}
			return o;
		}

	}
}
