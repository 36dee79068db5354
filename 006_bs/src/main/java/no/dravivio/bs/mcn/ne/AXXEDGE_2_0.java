/*
 * Model shared by twelve type strings covering AXXEDGE, AXX155A, AXXCONNECT and OMS846 variants.
 * It adds a DCC table, an in-band table and a transparency table. The DCC and in-band tables act
 * as their own transformer. On read, the IpAddress column, which holds a TableRef, is replaced by
 * the IpAddress and SubnetMask found in the first row of the referenced table. On commit, those
 * two values are split out again and written as the only row of that table, and the other edits go
 * to the row object itself. The DCC table also folds IpEncapsulation into Mode on read as the
 * extra values 889 and 890, and unfolds them on commit.
 */
package no.dravivio.bs.mcn.ne;

import java.util.Iterator;
import java.util.Map;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.IStatusFeedback;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxEnumConstraint;
import no.dravivio.im.common.wfm.oldimpl.IMAttribute;
import no.dravivio.im.common.wfm.oldimpl.IMTable;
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

public class AXXEDGE_2_0 extends MCNModel
{
	
	// ----------------------------------------------------------------------
	// Constructors
	// ----------------------------------------------------------------------

	public AXXEDGE_2_0() throws MBeanException
	{
	}

	// ----------------------------------------------------------------------
	// Class methods
	// ----------------------------------------------------------------------

	public static String[] getNeTypes()
	{
		String[] res = {"AXXEDGE_2_0", "AXXEDGE_2_1", "AXXEDGE_2_2", 
						"AXXEDGE_2_3", "AXXEDGE_3_0", 
						"AXX155A_2_0",
						"AXXCONNECT", "AXXCONNECT_1_1", 
						"AXXCONNECT_1_2", "AXXCONNECT_2_0", 
						"OMS846", "OMS846_1_1"};
		return res;
	}
	
	// ----------------------------------------------------------------------
	// Protected methods
	// ----------------------------------------------------------------------

	protected void initAttributes() throws MBeanException
	{
		super.initAttributes();

		//
		// DCC channel table
		//

		MOID mgt = getManagementIFMOID();
		String[] dccAtts;
		if (isFeatureEnabled("osi")) {
			// The two column lists differ only in "LapdRole", which is present when the "osi"
			// feature is enabled. Both lists keep "IpAddress", so the IP handling in
			// DCCEdge20Table always runs.
			String[] atts = {"Id", "DccType", "IpAddress", "Description", "Slot", "Port", "Mode",
							 "LapdRole", "IpEncapsulation"};
			dccAtts = atts;
		} else {
			String[] atts = {"Id", "DccType", "IpAddress", "Description", "Slot", "Port", "Mode",
							 "IpEncapsulation"};
			dccAtts = atts;
		}
		add(new DCCEdge20Table("DccTable", "DCC_CHANNELS",
						 mgt, "Dcc", dccAtts, null));

		// In-band table
		add(new InbandExtendedTable("IPINBANDEXTENDEDTABLE", "IP_INBAND_EXTENDED",
									mgt, "Inband", 
									new String[] {"Id", "Description", "Slot", 
												  "Mode", "Port", "IpAddress"},
									"no.dravivio.im.AXXEDGE.management.Inband"));

		IMTable transparencyTable = new IMTable("TransparencyTable", "TRANSPARENCY",
											 mgt, "Transparency", 
											 new String[] {"Id", "DCC_B", "DccType", "DCC_A"},
											 "no.dravivio.im.AXXEDGE.management.Transparency");
		// The transformer is an inner-class instance of this same table, so it is created through
		// transparencyTable.new.
		transparencyTable.setTransformer(transparencyTable.new MoAttributeListTransformer());
		add(transparencyTable);
		
	}

	// ----------------------------------------------------------------------
	// Inner classes
	// ----------------------------------------------------------------------

	/**
	 * Handle the fact that ipAddress and subnetMask must be set 
	 * individually on the object referred to by ipAddress
	 */
	protected class InbandExtendedTable extends IMTable
		implements Predicate, Transformer
	{
		/**
		 * These keys are used both as column names and as the names of the fields read from and
		 * written to the referenced IP table.
		 */
		protected String IPADDRESS = "IpAddress";
		protected String SUBNETMASK = "SubnetMask";

		/**
		 * Built when the object is created, from the two key fields declared just above it. These
		 * are the only columns loaded from the referenced IP table.
		 */
		protected String[] ipFields = {IPADDRESS, SUBNETMASK};

		public InbandExtendedTable(String name, String group, MOID root, String imAtt, 
							String[] columns, String moidClass)
		{
			super(name, group, root, imAtt, columns, moidClass);
			// The table acts as its own row filter (evaluate) and its own row transformer
			// (transform).
			setPredicate(this);
			setTransformer(this);
		}

		/**
		 * When the mode is set to 1, pending ipAddress and subnetMask
		 * edits for the row are dropped before the new value is applied.
		 */
		public void setValue(Object value)
		{
			// Values that are not an AttributeList are ignored completely, and super.setValue is
			// not called for them.
			if (value instanceof AttributeList) {
				AttributeList atts = (AttributeList)value;
				AxxEnum mode = (AxxEnum)atts.getValue("Mode");
				// The pending edit is looked up in the edit map by the row's Id MOID. Example: a
				// pending edit {IpAddress, SubnetMask, Description} followed by a set with Mode 1
				// keeps only Description before the new values are applied.
				if (mode != null && mode.value() == 1) {
					MOID id = (MOID)atts.getValue("Id");
					Map editMap = getEditMap();
					AttributeList editedAtts = (AttributeList)editMap.get(id);
					if (editedAtts != null) {
						editedAtts.removeAttribute(IPADDRESS);
						editedAtts.removeAttribute(SUBNETMASK);
					}
				}
				super.setValue(value);
			}
		}

		protected boolean hasIpAddress()
		{
			// Linear scan of the column list. It runs once per row in transform and once per
			// edited row in commit.
			String[] cols = getColumns();
			for (int i=0; i<cols.length; i++) {
				String s = cols[i];
				if (s.equals(IPADDRESS)) {
					return true;
				}
			}
			return false;
		}

		//
		// Implements Transformer
		//

		public Object transform(Object o)
		{
			// A MoAttributeList is unwrapped, so what is returned is the plain AttributeList.
			if (o instanceof MoAttributeList) {
				o = ((MoAttributeList)o).getAttributeList();
			}
			if (hasIpAddress() && o instanceof AttributeList) {
				AttributeList atts = (AttributeList)o;
				// Unlike evaluate, this reads Mode without a null check, so every row reaching
				// this point must carry a Mode.
				AxxEnum mode = (AxxEnum)atts.getValue("Mode");
				// If mode not none then get the ipAddress and subnetMask
				if (999 != mode.value()) {
					// The TableRef is always removed. Only the first row of the referenced table
					// is read, through next_n(1), and its IpAddress and SubnetMask are merged into
					// this row. A ref with a null MOID leaves the row with no IP columns at all.
					Attribute ipRef = atts.removeAttribute(IPADDRESS);
					if (ipRef != null) {
						TableRef ipTableRef = (TableRef)ipRef.getValue();
						if (ipTableRef.getMoid() != null) {
							AxxIterator it = loadTable(ipTableRef.getMoid(), 
													   ipFields, 
													   getManagementServer());
							if (it.hasNext()) {
								Object[] elem = it.next_n(1);
								if (0 < elem.length) {
									AttributeList ipAtts = (AttributeList)elem[0];
									atts.addAll(ipAtts);
								}
							}
							it.close();
						}
					}
				} else {
					// For mode 999 both columns are present but empty, so the row keeps its shape.
					atts.set(IPADDRESS, null);
					atts.set(SUBNETMASK, null);
				}
			}
			return o;
		}

		//
		// Implements Predicate
		//
		
		public boolean evaluate(Object o)
		{
			// Rows pass unless their Mode is 999. Objects that are not an AttributeList, and rows
			// with no Mode, are kept.
			boolean res = true;
			if (o instanceof AttributeList) {
				AttributeList atts = (AttributeList)o;
				AxxEnum mode = (AxxEnum)atts.getValue("Mode");
				if(mode != null) {
					int modeValue = mode.value();
					if(modeValue == 999) {
						res = false;
					}
				}
			}
			return res;
		}

		//
		// Overrides IMTable
		//

		/**
		 * Commit of the in-band table. 
		 */
		public boolean commit(IStatusFeedback fb)
		{
			int errorCount = 0;
			fb.setStatusText("Updating " + prettyPrint(getMOID()) + " table");
			Map editMap = getEditMap();
			ManagementServer server = getManagementServer();

			Iterator it = editMap.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry ent = (Map.Entry)it.next();
				MOID rowMoid = (MOID)ent.getKey();
				AttributeList attList = (AttributeList)ent.getValue();
				// Attributes are removed from the clone returned by clone(), never directly from
				// the list held in the edit map.
				attList = (AttributeList)attList.clone();
				Attribute ipAtt = null;
				Attribute subnetAtt = null;
				if (hasIpAddress()) {
					try {
						ipAtt = attList.removeAttribute(IPADDRESS);
						subnetAtt = attList.removeAttribute(SUBNETMASK);
						// The IP table is rewritten only when both address and mask were edited.
						// If only one of them was edited, it has already been removed from the
						// list and is written nowhere.
						if (ipAtt != null && subnetAtt != null) {
							AttributeList ipAttList = new AttributeList();
							ipAttList.add(ipAtt);
							ipAttList.add(subnetAtt);
							// The row object's IpAddress attribute on the server holds the
							// TableRef that points to the IP table.
							TableRef ipTableRef = (TableRef)server.getAttribute(rowMoid, IPADDRESS);
							MOID ipTableMoid = ipTableRef.getMoid();
							AxxMBTableMBean ipTable = 
								(AxxMBTableMBean)MBeanProxy.createInstance(ipTableMoid, server);
							// Ensure that there is only one ip/subnet address pair
							// by deleting the existing entry if present and inserting 
							// a new.
							AxxIterator ipIt = loadTable(ipTableMoid, ipFields, server);
							try {
								// The iterator is used only for its size. Clearing before addRow
								// keeps the IP table at one row; the iterator is closed even if
								// clear or addRow throws.
								if (ipIt.size() > 0) {
									// Remove the row as there can only be one row in the ip table
									ipTable.clear();
								}
								ipTable.addRow(ipAttList);
							} finally {
								ipIt.close();
							}
						}
					} catch (Exception e) {
						String msg = "Could not set IP address and subnet mask." +
							e.getMessage() + 
							" Please see log for more details.";
						log.error(msg, e);
						fb.setStatusText(msg);
						errorCount++;
					}
				}
				try {
					// Id only identifies the row, so it is removed. The server call is skipped
					// when no other edit remains.
					attList.removeAttribute("Id");
					if (attList.size() > 0) {
						server.setAttributes(rowMoid, attList);
					}
				} catch (Exception e) {
					String msg = "Could not set in-band table attributes:" +
						IMAttribute.prettyPrint(attList) +
						".Please see log for more details.";
					log.error(msg, e);
					fb.setStatusText(msg);
					errorCount++;
				}
			}
			// Returns true only if no step failed for any row. The edit map itself is not cleared
			// here.
			return errorCount == 0;
		}

	}

	protected class DCCEdge20Table extends DCCTable
	{
		/**
		 * Name of the column that transform merges into Mode and that commit rebuilds from Mode.
		 */
		protected String IPENCAPSULATION = "IpEncapsulation";
		
		public DCCEdge20Table(String name, String group, MOID root, String imAtt, 
						String[] cols, String moidClass)
		{
			super(name, group, root, imAtt, cols, moidClass);
			// Registers this subclass's transform as the table's row transformer.
			setTransformer(this);
		}

		//
		// Extend commit to handle IpEncapsulation
		//

		public boolean commit(IStatusFeedback fb)
		{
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
				Attribute ipAtt = null;
				Attribute subnetAtt = null;
				// IP address and mask handling works the same way as in
				// InbandExtendedTable.commit, using the IP helpers of DCCTable.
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
							AxxMBTableMBean ipTable = 
								(AxxMBTableMBean)MBeanProxy.createInstance(ipTableMoid, server);
							// Ensure that there is only one ip/subnet address pair
							// by deleting the existing entry if present and inserting 
							// a new.
							AxxIterator ipIt = loadTable(ipTableMoid, ipFields, server);
							try {
								if (ipIt.size() > 0) {
									// Remove the row as there can only be one row 
									// in the ip table
									ipTable.clear();
								}
								ipTable.addRow(ipAttList);
							} finally {
								ipIt.close();
							}
						}
					} catch (Exception e) {
						String msg = "Could not set IP address and subnet mask." +
							e.getMessage() + 
							" Please see log for more details.";
						log.error(msg, e);
						fb.setStatusText(msg);
						errorCount++;
					}
				}
				try{
					// Unfolds the merged modes. Mode 2 sends IpEncapsulation 1. Mode 889 becomes 2
					// with IpEncapsulation 3. Mode 890 becomes 2 with IpEncapsulation 2. Example:
					// an edit of Mode 890 sends Mode 2 and IpEncapsulation 2. Other modes are sent
					// unchanged and get no IpEncapsulation.
					AxxEnum mode = (AxxEnum)attList.getValue("Mode");
					if(mode != null){
						// Special handling of IP encapsulation
						if(mode.value() == 2){
							Attribute ipEnCap = 
								new Attribute(IPENCAPSULATION, new AxxEnum(1));
							attList.add(ipEnCap);
						}else if(mode.value() == 889){
							mode.setValue(2);
							Attribute ipEnCap = 
								new Attribute(IPENCAPSULATION, new AxxEnum(3));
							attList.add(ipEnCap);
						}else if(mode.value() == 890){
							mode.setValue(2);
							Attribute ipEnCap = 
								new Attribute(IPENCAPSULATION, new AxxEnum(2));
							attList.add(ipEnCap);							
						}
					}
					// As in the in-band table, Id is removed and the set is skipped when nothing
					// is left.
					attList.removeAttribute("Id");
					if (attList.size() > 0) {
						server.setAttributes(dccRowMoid, attList);
					}
				} catch (Exception e) {
					String msg = "Could not set DCC table attributes:" +
						IMAttribute.prettyPrint(attList) +
						".Please see log for more details.";
					log.error(msg, e);
					fb.setStatusText(msg);
					errorCount++;
				}
			}
			return errorCount == 0;
		}

		//
		// Transform IpEncapsulation and Mode
		//

		public Object transform(Object o)
		{
			if (o instanceof MoAttributeList) {
				o = ((MoAttributeList)o).getAttributeList();
			}
			if (hasIpAddress() && o instanceof AttributeList) {
				AttributeList dccAtts = (AttributeList)o;
				// Here the IP table rows arrive as MoAttributeList and are unwrapped before
				// merging. There is no null check on the TableRef's MOID.
				Attribute ipRef = dccAtts.removeAttribute(IPADDRESS);
				if (ipRef != null) {
					TableRef ipTableRef = (TableRef)ipRef.getValue();
					AxxIterator it = loadTable(ipTableRef.getMoid(), 
											   ipFields, 
											   getManagementServer());
					if (it.hasNext()) {
						Object[] elem = it.next_n(1);
						if (0 < elem.length) {
							MoAttributeList ipAtts = (MoAttributeList)elem[0];
							dccAtts.addAll(ipAtts.getAttributeList());
						}
					}
					it.close();
				}

				// Take out IpEncapsulation and Mode and set Mode correctly
				Attribute modeAtt = dccAtts.removeAttribute("Mode");
				AxxEnum mode = (AxxEnum)modeAtt.getValue();
				AxxEnumConstraint constraint = (AxxEnumConstraint)mode.getConstraint();
				AxxEnum[] valueSet = constraint.getAxxValueSet();

				AxxEnumConstraint newConstraint = new AxxEnumConstraint();
				// Value 2 is relabelled as proprietary IP over DCC. Value 4 is kept only when it
				// is the row's current mode. All other values are copied with their labels and
				// descriptions.
				for(int i = 0; i < valueSet.length; i++){
					AxxEnum tmpEnum = valueSet[i];
					String enum_lbl = tmpEnum.getLabel();
					boolean add = true;
					if(tmpEnum.value() == 2){//Replace ip over dcc
						enum_lbl = "IP over DCC, proprietary";
					}
					if(tmpEnum.value() == 4 && mode.value() != 4){// Remove proprietary tdm
						add = false;
					}// if
					if(add)
						newConstraint.addValue(tmpEnum.value(), enum_lbl, tmpEnum.getDescription());
				}// for
				// Add new modes
				newConstraint.addValue(889, "IP over DCC, ppp/crc16", "");
				newConstraint.addValue(890, "IP over DCC, ppp/crc32", "");
				// A fresh AxxEnum carries the new constraint, so the enum read from the row keeps
				// its original constraint.
				mode = new AxxEnum(mode.value());
				mode.setDynamicConstraint(newConstraint);
				dccAtts.add("Mode", mode);

				// Take out IpEncapsulation
				Attribute ipEnCapAtt = dccAtts.removeAttribute(IPENCAPSULATION);
				// Set correct Mode for ip over dcc proprietary
				AxxEnum ipEnCap = (AxxEnum)ipEnCapAtt.getValue();
				// Example: Mode 2 with IpEncapsulation 2 is shown as 890 (ppp/crc32), and with
				// IpEncapsulation 3 it is shown as 889 (ppp/crc16). Any other encapsulation leaves
				// Mode at 2.
				if(mode.value() == 2 && ipEnCap.value() == 2){
					mode.setValue(890);
				}else if(mode.value() == 2 && ipEnCap.value() == 3){
					mode.setValue(889);
				}
			}
			return o;
		}
	}

}
