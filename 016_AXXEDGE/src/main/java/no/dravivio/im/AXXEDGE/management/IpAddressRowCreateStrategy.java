/*
 * Creates rows in the IP address table through the row-create-and-go flow. init derives the
 * interface index from the new row's object id and adds it to the attribute list. For ordinary
 * interfaces it also reads that index's DCC mapping into fields. createIndexPart builds the row
 * index from the IpAddress attribute. setAttributes writes the varbinds, builds the new row's MOID
 * and, when the mapped DCC channel is in mode 2, cycles that channel's mode. The fields carry
 * state from init to setAttributes on one instance, so work for two rows interleaving on it would
 * mix their DCC values.
 */
package no.dravivio.im.AXXEDGE.management;

import java.util.HashMap;
import java.util.Map;

import no.dravivio.il.snmp.MappingEntry;
import no.dravivio.il.snmp.OperationMappingEntry;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.strategy.ComplexTableEntry;
import no.dravivio.il.snmp.strategy.RowCreateAndGoEntry;
import no.dravivio.il.snmp.strategy.RowCreateAndGoStrategy;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.OperationException;

import org.apache.log4j.Category;

/**
 * Adds IP address rows. The DCC fields set in init are read in setAttributes and cleared at the
 * start of init and by switchMode.
 */
public class IpAddressRowCreateStrategy extends RowCreateAndGoStrategy {
	private static String ID_MGMTPORT = "IpAddress.ManagementPort";
	private static String ID_OSI =      "IpAddress.Osi";
	private static String ATTR_IFIDX =  "IfIndex";
	private static String ATTR_IPADR =  "IpAddress";
	private static Category cat = Category.getInstance("im.AXXEDGE.management.IpAddressRowCreateStrategy");

	protected Integer slot = new Integer(0);
	protected Integer port = new Integer(0);
	protected Integer dccChannel = new Integer(0);
    protected boolean dccPPP = false;
    protected String OID_DCCMAPSLOT =   "axxEdgeDcnIpOverDccMapSlot.";
    protected String OID_DCCMAPSDH =    "axxEdgeDcnIpOverDccMapSdhPort.";
    protected String OID_DCCMAPDCC =    "axxEdgeDcnIpOverDccMapDccChannel.";
    protected String OID_DCCMODE =      "axxEdgeDcnIpOverDccMode.";
    protected String OID_CHANNELMODE =  "axxEdgeDcnDccChannelModeDccChannelMode.";

	/**
	 * Fixed interface indexes for the management port and OSI rows; the same values mark those
	 * rows in IpAddressComplexTableStrategy's filter.
	 */
	private int MGMT_IFINDEX = 1000;
	private int OSI_IFINDEX =  1001;

	@Override
	public void init(Object[] params,
					 SnmpAdapter adapter,
					 OperationMappingEntry opEntry)
	{
		int ifIndex = -1;
		// Drops values left from an earlier row, since resolveDccSettings overwrites them only
		// when a mapping exists.
		clearDccFields();
		try {
			String objIdStr = ((MOID)params[0]).getObjectId().getId();
			AttributeList attributes = (AttributeList)params[1];

			if (objIdStr.startsWith(ID_MGMTPORT)) {
				ifIndex = MGMT_IFINDEX;
			} else if (objIdStr.startsWith(ID_OSI)) {
				ifIndex = OSI_IFINDEX;
			} else {
				// Any other id must end in a number after the first ":", e.g. "IpAddress.x:7"
				// gives 7. A non-number throws NumberFormatException, which is logged below and
				// leaves IfIndex unset.
				ifIndex = Integer.parseInt(objIdStr.substring(objIdStr.indexOf(":") + 1));
                resolveDccSettings(adapter, ifIndex);
            }
			// Adds IfIndex to the caller's list so it is written with the new row.
			attributes.add(new Attribute(ATTR_IFIDX, new Integer(ifIndex)));
		}
		catch (Exception ex) {
			// Failures are logged, not rethrown, so row creation continues without the IfIndex
			// attribute.
			cat.error("init caught " + ex.getClass().getName() + ":" + ex.getMessage(), ex);
		}
	}

    protected void resolveDccSettings(SnmpAdapter adapter, int ifIndex) {
        // DCC values are read only when a slot mapping exists for this ifIndex. Otherwise the
        // fields keep the values init cleared them to.
        if (adapter.getAttribute(OID_DCCMAPSLOT + ifIndex,
                                 true,
                                 null) != null) {

            slot = (Integer)adapter.getAttribute(OID_DCCMAPSLOT + ifIndex,
                                                 null);
            port = (Integer)adapter.getAttribute(OID_DCCMAPSDH +   ifIndex,
                                                 null);
            dccChannel = (Integer)adapter.getAttribute(OID_DCCMAPDCC +   ifIndex,
                                                       null);
            // The mode OID is keyed slot.port.channel, e.g. slot 3, port 1, channel 2 reads
            // "axxEdgeDcnIpOverDccMode.3.1.2"; only mode 2 sets dccPPP.
            dccPPP = ((Integer)adapter.getAttribute(OID_DCCMODE +
                                                    slot.toString() +
                                                    "." +
                                                    port.toString() +
                                                    "." +
                                                    dccChannel.toString(),
                                                    null)).intValue() == 2;
        }
    }

	@Override
	protected Object setAttributes( SnmpAdapter adapter,
									MOID tableMoid,
									RowCreateAndGoEntry entry,
									String oidAppend,
									Map varbinds)
	{
		MOID result = null;

		if (cat.isDebugEnabled()) {
			cat.debug("values to adapter: " + varbinds);
		}

		// The cast requires varbinds to be a HashMap, otherwise ClassCastException.
		Map adapterResult = adapter.setAttributes( (HashMap)varbinds, this);

		if (cat.isDebugEnabled()) {
			cat.debug("adapter result: " + adapterResult);
		}

		// A null result means the set failed and becomes an OperationException below.
		if ( adapterResult != null) {
			MappingEntry containingAtt = entry.getBeanMapping().getContainingAttribute();
			String tableOid = "";

			if ( containingAtt instanceof ComplexTableEntry) {
				tableOid = ((ComplexTableEntry) containingAtt).getSnmpOid();
			} else {
				cat.error("Could not find table entry oid after row added! Use getRows() on table mbean");
				cat.error("Entry was of type " + containingAtt.getClass().getName() + "!!!!");
			}

			String rowid = "IpAddress." + tableOid + ":" + oidAppend.substring(1);

			result = new MOID( entry.getBeanMapping().getBeanClassname(),rowid,tableMoid.getResourceId());

            // Runs only after a successful set, and only when init found the channel in mode 2.
            if (dccPPP) {
                switchMode(adapter);
            }
		} else {
			throw new OperationException("Row creation failed. Check parameters and config");
		}

		return result;
	}

    protected void switchMode(SnmpAdapter adapter) {
        // Uses the same slot.port.channel key as the mode read in resolveDccSettings.
        int mode = ((Integer)adapter.getAttribute(OID_CHANNELMODE +
                                                  slot.toString() +
                                                  "." +
                                                  port.toString() +
                                                  "." +
                                                  dccChannel.toString(),
                                                  null)).intValue();

        // A channel already in mode 1 is left untouched.
        if (mode != 1) {

            if (cat.isDebugEnabled()) {cat.debug("Switching " + slot.toString() + "." + port.toString() + "." + dccChannel.toString());}

            // toggle through mode 1 and back to the original mode
            adapter.setAttribute(OID_CHANNELMODE +
                                 slot.toString() +
                                 "." +
                                 port.toString() +
                                 "." +
                                 dccChannel.toString(),
                                 new Integer(1),
                                 null);
            adapter.setAttribute(OID_CHANNELMODE +
                                 slot.toString() +
                                 "." +
                                 port.toString() +
                                 "." +
                                 dccChannel.toString(),
                                 new Integer(mode),
                                 null);
        }
        // Runs whether or not the mode was switched, so the next row starts from cleared values.
        clearDccFields();
    }

    private void clearDccFields() {
        slot = new Integer(0);
        port = new Integer(0);
        dccChannel = new Integer(0);
        dccPPP = false;
    }

	@Override
	protected String createIndexPart( AttributeList alist,
									  String[] indices,
									  boolean removeIndices)
	{
		StringBuffer sb = new StringBuffer();

		Attribute att = alist.getAttribute(ATTR_IPADR);
		if(att != null) {
			// The index is the OID form of the IpAddress attribute value alone; with removeIndices
			// set the attribute is taken out of the list once used.
			sb.append(toOid(att.getValue()));
			if(removeIndices) {
				alist.remove(alist.indexOf(att));
			}
		} else {
			throw new IllegalArgumentException("Attribute ipAddress not found in addRow; is index and mandatory");
		}

		return sb.toString();
	}
}
