package no.dravivio.im.AXXEDGE.management;

import java.util.HashMap;
import java.util.Map;

import no.dravivio.il.snmp.MappingEntry;
import no.dravivio.il.snmp.OperationMappingEntry;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.SnmpTable;
import no.dravivio.il.snmp.strategy.ComplexTableEntry;
import no.dravivio.il.snmp.strategy.RowCreateAndGoEntry;
import no.dravivio.il.snmp.strategy.RowCreateAndGoStrategy;
import no.dravivio.im.common.IPAddress;
import no.dravivio.im.common.ObjectIdentifier;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.OperationException;

import org.apache.log4j.Category;

public class IpDefaultGatewayRowCreateStrategy extends RowCreateAndGoStrategy {
	private static Category cat = Category.getInstance("im.AXXEDGE.bridge.IpDefaultGatewayRowCreateStrategy");

	@Override
	public void init( Object[] params,
					  SnmpAdapter adapter,
					  OperationMappingEntry opEntry)
	{
		String[] colOids = new String[]{
			"ipCidrRouteDest",
			"ipCidrRouteMask"
		};

		SnmpTable routeTable =
			adapter.getTable("ipCidrRouteTable",
							 colOids,
							 -1,
							 null);

		// An empty table lets creation go ahead; otherwise only the first row is compared.
		if (routeTable.getRowCount() != 0) {
			IPAddress dest = (IPAddress) routeTable.getValueAt(0, 0);
			IPAddress mask = (IPAddress) routeTable.getValueAt(0, 1);

			if (dest.equals("0.0.0.0") && mask.equals("0.0.0.0")) {
				throw new OperationException("Default Gateway is allready defined.");
			}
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

		// Each fixed column value is keyed by column name plus the row index, so it goes out in
		// the same set as the caller's values.
		varbinds.put("ipCidrRouteType" + oidAppend, new Integer(4));
		varbinds.put("ipCidrRouteInfo" + oidAppend, new ObjectIdentifier("0.0"));
		varbinds.put("ipCidrRouteMetric1" + oidAppend, new Integer(1));
		varbinds.put("ipCidrRouteMetric2" + oidAppend, new Integer(-1));
		varbinds.put("ipCidrRouteMetric3" + oidAppend, new Integer(-1));
		varbinds.put("ipCidrRouteMetric4" + oidAppend, new Integer(-1));
		varbinds.put("ipCidrRouteMetric5" + oidAppend, new Integer(-1));
		varbinds.put("ipCidrRouteNextHopAS" + oidAppend, new Integer(0));

		cat.debug("values to adapter: " + varbinds);

		// The cast requires varbinds to be a HashMap; a null result turns into OperationException
		// below.
		Map adapterResult = adapter.setAttributes( (HashMap)varbinds, this);

		cat.debug("adapter result: " + adapterResult);

		if ( adapterResult != null) {
			MappingEntry containingAtt =
				entry.getBeanMapping().getContainingAttribute();
			String tableOid = "";

			if ( containingAtt instanceof ComplexTableEntry) {
				// Unlike the IP address strategy, the row id uses the entry's OID prefix rather
				// than its SNMP table OID and has no class-name prefix.
				tableOid = ((ComplexTableEntry) containingAtt).getOidPrefix();
			} else {
				cat.error(
					"Could not find table entry oid after row added! Use getRows() on table mbean");
				cat.error("Entry was of type " +
						  containingAtt.getClass().getName() + "!!!!");
			}

			// Drops the leading character of oidAppend, e.g. prefix "r" and
			// ".0.0.0.0.0.0.0.0.0.1.2.3.4" give "r:0.0.0.0.0.0.0.0.0.1.2.3.4".
			String rowid = tableOid + ":" + oidAppend.substring(1);

			result = new MOID(entry.getBeanMapping().getBeanClassname(),
							  rowid,
							  tableMoid.getResourceId());
		} else {
			throw new OperationException(
				"Row creation failed. Check parameters and config");
		}

		return result;
	}

	@Override
	protected String createIndexPart( AttributeList alist,
									  String[] indices,
									  boolean removeIndices)
	{
		StringBuffer sb = new StringBuffer();
		// Every index starts with these nine zero components; if toOid returns ".10.0.0.1", the
		// result is ".0.0.0.0.0.0.0.0.0.10.0.0.1".
		sb.append(".0.0.0.0.0.0.0.0.0");

		// Only indices[0] is read; a missing attribute throws IllegalArgumentException, and with
		// removeIndices set the attribute is taken out of the list.
		Attribute att = alist.getAttribute(indices[0]);
		if (att != null) {
			sb.append(toOid(att.getValue()));
			if (removeIndices) {
				alist.remove(alist.indexOf(att));
			}
		} else {
			throw new IllegalArgumentException("Attribute " + indices[0]
											   +
											   " not found in addRow; is index and mandatory");
		}

		return sb.toString();
	}
}
