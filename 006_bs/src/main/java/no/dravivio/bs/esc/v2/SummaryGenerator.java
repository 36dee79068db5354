/*
 * Builds HTML summary pages from a WFModel. generateESSummary describes an Ethernet service with
 * its basic settings and one block per selected UNI. generateUNISummary describes a UNI with its
 * basic settings and an L2CP table. Both write into one StringBuffer through small table-building
 * helpers, read values with getValue or getAttribute, and format them with
 * Committable.prettyPrint, often through pp. Per-UNI blocks are first built into separate
 * StringBuilders held in a TreeMap keyed by MOID, then appended in key order with alternating
 * backgrounds. Any Exception is caught and printed, and the markup appended up to that point is
 * returned.
 */
package no.dravivio.bs.esc.v2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import no.dravivio.bs.esc.ESAttribute;
import no.dravivio.bs.esc.UNIContextAttribute;
import no.dravivio.bs.esc.UNISelectionTable;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.val.AxxAttributeListEnum;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxStringEnum;
import no.dravivio.im.common.ByteArray;
import no.dravivio.im.common.wfm.oldimpl.Committable;
import no.dravivio.im.common.wfm.oldimpl.WFModel;
import no.dravivio.im.tech.es.L2CPRangeMacAddress;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;

/**
 * Every method here is static and the class has no fields. generateESSummary and
 * generateUNISummary are the entry points, and each private helper appends into the buffer it is
 * handed.
 */
public class SummaryGenerator
{
	
	/**
	 * Opens html and body; generateESSummary appends the matching closing tags itself at the end
	 * of its try block.
	 */
	private static void generateHtmlStart(StringBuffer sb) {
		sb.append("<html>\n");
		sb.append("<body>\n");
	}

	/**
	 * Appends a full-width, single-cell table with a #8CABC8 background and the header text in
	 * bold white; it is used for the page title.
	 */
	private static void generateH1Header(StringBuffer sb, String header) 
	{
		sb.append("<table cellpadding=\"1\" cellspacing=\"0\" bgcolor=\"#8CABC8\" width=\"100%\" border=\"0\">\n");
		sb.append("<tr>\n<td width=\"100%\"><font color=\"#FFFFFF\"><b>" + header + "</b></font></td>\n</tr>\n");
		sb.append("</table>\n");
	}

	/**
	 * Same shape as the H1 header, but with a #EEF3F8 background and the default text colour; it
	 * is used for section headings.
	 */
	private static void generateH2Header(StringBuffer sb, String header) 
	{
		sb.append("<table cellpadding=\"1\" cellspacing=\"0\" bgcolor=\"#EEF3F8\" width=\"100%\" border=\"0\">\n");
		sb.append("<tr>\n<td><font><b>" + header + "</b></font></td>\n</tr>\n");
		sb.append("</table>\n");		
	}
	
	/**
	 * Writes one two-column row per entry of names, pairing names.get(i) with values.get(i).
	 * values must hold at least names.size() entries or get throws, and extra values are not
	 * written. An empty names list gives an empty table.
	 */
	private static void generateNameValueTable(StringBuffer sb, List<String> names, List<String> values) {
		sb.append("<table width=\"100%\" cellpadding=\"2\" cellspacing=\"5\" border=\"0\">\n");
		for (int i = 0; i < names.size(); i++) {
			sb.append("<tr>\n");
			sb.append("<td nowrap=\"true\" align=\"left\" width=\"30%\"><b>").append(names.get(i)).append("</b></td>\n");
			sb.append("<td nowrap=\"true\" align=\"left\">").append(values.get(i)).append("</td>\n");
			sb.append("</tr>\n");
		}
		sb.append("</table>\n");
	}
	
	/**
	 * Builds the Ethernet service page in this order: title, basic settings, then the per-UNI
	 * blocks inside an outer table. The page is returned as a String even when building stops
	 * early on an exception.
	 */
	public static String generateESSummary(WFModel model) 
	{
		String htmlDoc = null;
		StringBuffer sb = new StringBuffer(1000);
		
		try {

			generateHtmlStart(sb);
			
			//Header
			generateH1Header(sb, "Ethernet Service Summary");
			
			//Basic Settings
			generateH2Header(sb, "Basic Settings");

			List<String> names = new ArrayList<String>();
			List<String> values = new ArrayList<String>();
			names.add("Service Name");
			names.add("Description");
			names.add("CE-VLAN ID preservation");
			names.add("CE-VLAN CoS preservation");
			
			// Read in the same order as the four labels added above, so the i-th attribute pairs
			// with the i-th label; an attribute whose value is null shows as an empty cell.
			String [] basicAttName = {"EsName", "EsDescription", "EsCeVlanPreservation", "EsCeCosPreservation"};
			
			for(int i = 0; i < basicAttName.length; i++){
				String pretty = "";
				Object value = model.getValue(basicAttName[i]);
				if (value != null) {
					pretty = Committable.prettyPrint(value);
				 }
				values.add(pretty);
			}
			generateNameValueTable(sb, names, values);
					
			//Included UNIs
			generateH2Header(sb, "Included UNIs");

			sb.append("<table width=\"100%\" cellpadding=\"2\" cellspacing=\"5\" border=\"0\">\n");
			sb.append("<tr>\n");
				
			// Keyed by the UNI's MOID so blocks come out in the map's key order rather than row
			// order; a later row with an equal MOID replaces the earlier block.
			TreeMap<MOID, StringBuilder> uniInfoHolder = new TreeMap<MOID, StringBuilder>();
				
			UNISelectionTable selected = (UNISelectionTable) model.getAttribute("EsSelectedUnis");
			AxxIterator rows = (AxxIterator) selected.getValue();
			while (rows.hasNext()) {
				// Rows are pulled in batches of up to ten until hasNext is false, and each batch
				// is handled in full before the next is requested.
				Object[] next_n = rows.next_n(10);
				for (int i = 0; i < next_n.length; i++) {
					StringBuilder uniSb = new StringBuilder();
					AttributeList uniRow = (AttributeList) next_n[i];
						
					// Both current-UNI values in the model are set to this row's Id before its
					// helpers run; after the loop they still hold the last row's Id.
					model.set("EsCurrentUNI", uniRow.getValue("Id"));
					model.set("EsCurrentBWPUNI", uniRow.getValue("Id"));
					// The call order fixes the section order inside each UNI block;
					// generateUniInfo runs first because it returns the MOID that the later
					// helpers look up by.
					MOID currentUNI = generateUniInfo(model, uniSb, uniRow);
					generateTargetRateLimitation(model, uniSb, uniRow, currentUNI);
					generateUniCeVlanIdMapping(model, uniSb, currentUNI);
					generateESStormProtection(model, uniSb, currentUNI);
					generateBandwidthAssignment(model, uniSb, uniRow, currentUNI);
					generateTransport(model, uniSb, uniRow, currentUNI);
					generateTransportCosMapping(model, uniSb, uniRow, currentUNI);
					uniInfoHolder.put(currentUNI, uniSb);
				}
			}
				
			//Alternating colors...
			Iterator<StringBuilder> uniInfoIter = uniInfoHolder.values().iterator();
			int uniCnt = 0;
			String [] tableColors = { "#FFFFFF", "#F8F8F8"};
			while (uniInfoIter.hasNext()) {
				StringBuilder b = uniInfoIter.next();
				// Even positions get #FFFFFF and odd ones #F8F8F8; for example the third block,
				// with uniCnt 2, is white again.
				int colSelect= uniCnt % 2;
				String clr = tableColors[colSelect];
				sb.append("<table width=\"100%\" cellpadding=\"1\" cellspacing=\"2\" bgcolor=\""+clr+"\" border=\"0\">\n");
				sb.append(b.toString());
				sb.append("</table>\n");
				uniCnt++;
			}
			sb.append("</tr>\n");
			sb.append("</table>\n");
				 				                           	                      
             sb.append("</body>\n</html>\n");		                      
											
			}
			catch (Exception e) { e.printStackTrace(); }
				// Runs after the try block, so when an exception interrupts the build, the partial
				// markup, without its closing tags, is still returned.
				htmlDoc = sb.toString();
				return htmlDoc;
			}	                         
	
	
	/**
	 * Shows only the Id attribute of the AttributeList that is carried as the label of the model's
	 * EsCosMapping value.
	 */
	private static void generateTransportCosMapping(WFModel model, StringBuilder uniSb, AttributeList uniRow, MOID currentUNI) 
	{
		generateTableSection(uniSb, "Cos Level to Transport Technology Settings");
		
		AxxAttributeListEnum cosMapping = (AxxAttributeListEnum) model.getValue("EsCosMapping");
		AttributeList transportAtts = (AttributeList) cosMapping.getLabel();
		Object cosMapName = transportAtts.getValue("Id");
		generateTableSectionRow(uniSb, "CoS Mapping", pp(cosMapName));
	}


	/**
	 * Lists the transport type and the Id from the EsTransport label, then adds VLAN rows for one
	 * transport type only.
	 */
	private static void generateTransport(WFModel model, StringBuilder uniSb, AttributeList uniRow, MOID currentUNI) 
	{
		generateTableSection(uniSb, "Transport Settings");
		
		AxxEnum transportType = (AxxEnum) model.getValue("EsTransportType");
		generateTableSectionRow(uniSb, "Transport Type", pp(transportType));
		
		AxxAttributeListEnum transport = (AxxAttributeListEnum) model.getValue("EsTransport");
		AttributeList transportAtts = (AttributeList) transport.getLabel();
		Object transportName = transportAtts.getValue("Id");
		generateTableSectionRow(uniSb, "Transport", pp(transportName));
		
		// Only a type value of 2 adds the VLAN ID and Push VLAN Tag rows; any other value ends
		// after the Transport row.
		if (transportType.value() == 2) {
			Integer vlanId = (Integer) model.getValue("EsVlanId");
			generateTableSectionRow(uniSb, "VLAN ID", pp(vlanId));
			Boolean pushVlanId = (Boolean) model.getValue("EsPushVlanTag");
			generateTableSectionRow(uniSb, "Push VLAN Tag", pp(pushVlanId));
		}
		
	}


	/**
	 * Writes one row holding a fixed caption followed by the row's prettyPrinted
	 * TargetRateLimitation, laid out beside empty cells of 2%, 20% and 50% width.
	 */
	private static void generateTargetRateLimitation(WFModel model, StringBuilder uniSb, AttributeList next, MOID currentUNI) 
		{
			String trlTxt = Committable.prettyPrint(next.getValue("TargetRateLimitation"));
			String targetInfo = "Target Rate Limitation : " + trlTxt;
			uniSb.append("<tr>\n");
            uniSb.append("<table width=\"100%\" cellpadding=\"1\" cellspacing=\"2\" border=\"0\">\n");
            uniSb.append("<tr>\n");
            uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"2%\"></td>\n");
            uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"28%\">" + targetInfo + "</td>\n");
            uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"20%\"></td>\n");
            uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"50%\"></td>\n");
            uniSb.append("</tr>\n");
            uniSb.append("</table>\n");
            uniSb.append("</tr>\n");
			
			
		}

	/**
	 * Collects this UNI's CE-VLAN rows from the EsUniCeVlans add map into a string array. It then
	 * writes a section with the two default-mapping values, a spacer and the range table.
	 */
	private static void generateUniCeVlanIdMapping(WFModel model, StringBuilder uniSb, MOID currentUNI) {
	
			UNIContextAttribute defCeVlanUse = (UNIContextAttribute) model.getAttribute("EsUniDefaultCeVlansEnabled");
			UNIContextAttribute defServiceId = (UNIContextAttribute) model.getAttribute("EsUniDefaultCeVlansServiceId");
			
			ESAttribute ceVlanTbl = (ESAttribute) model.getAttribute("EsUniCeVlans");
		    ceVlanTbl.getValue();
			// Looks up the row map for this UNI. If the UNI has no entry, current is null, the
			// next line throws, and the outer catch in generateESSummary ends the summary.
			Map current = (Map) ceVlanTbl.getAddMap().get(currentUNI);
			Object [] rowData = current.values().toArray();
			// One array row per map value, with three columns (from ID, to ID, service ID), in the
			// order the map returns its values.
			String [][] CE_VLAN_DATA = new String[rowData.length][3];
			
			for (int j = 0; j < rowData.length; j++) {
				AttributeList row = (AttributeList) rowData[j];
				CE_VLAN_DATA[j][0] = Committable.prettyPrint(row.getValue("FromCeVlanId"));
				CE_VLAN_DATA[j][1] = Committable.prettyPrint(row.getValue("ToCeVlanId"));
				CE_VLAN_DATA[j][2] = Committable.prettyPrint(row.getValue("ServiceId"));
			}
			
			generateTableSection(uniSb, "CE-VLAN ID to EVC mapping");
			String name = "Use Default Mapping";
			// Uses toString rather than prettyPrint. If getValue returns null, the call throws and
			// the summary ends through the outer catch.
			String value1 = defCeVlanUse.getValue(currentUNI).toString();
			generateTableSectionRow(uniSb, name, value1);
			name = "Default Service Id";
			value1 = Committable.prettyPrint(defServiceId.getValue(currentUNI));
			generateTableSectionRow(uniSb, name, value1);
			// An empty nested table separates the default values from the mapping table below.
			generateEmptyTableSectionRow(uniSb);
			generateTableSectionCeVlanTable(uniSb, CE_VLAN_DATA); 	
	}


	/**
	 * Writes a header row, then one row per array entry reading columns 0 to 2; an empty array
	 * leaves only the header.
	 */
	private static void generateTableSectionCeVlanTable(StringBuilder uniSb, String[][] CE_VLAN_DATA) {
        uniSb.append("<tr>\n");
        uniSb.append("<table width=\"100%\" cellpadding=\"1\" cellspacing=\"2\" border=\"0\">\n");
        uniSb.append("<tr>\n");
        uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"10%\"></td>\n");
        uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"20%\">From CE-VLAN ID</td>\n");
        uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"20%\">To CE-VLAN ID</td>\n");
        uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"50%\">Service Name</td>\n");
        uniSb.append("</tr>\n");
		for (int j = 0; j < CE_VLAN_DATA.length; j++) {
			String[] row = CE_VLAN_DATA[j];
			uniSb.append("<tr>\n");
            uniSb.append("<td nowrap=\"true\" align=\"left\"></td>\n");
            uniSb.append("<td nowrap=\"true\" align=\"left\">" + row[0] + "</td>\n");
            uniSb.append("<td nowrap=\"true\" align=\"left\">" + row[1] + "</td>\n");
            uniSb.append("<td nowrap=\"true\" align=\"left\">" + row[2] + "</td>\n");
            uniSb.append("</tr>\n");
		}
        uniSb.append("</table>\n");
        uniSb.append("</tr>\n");	
	}
	
	/**
	 * Adds a nested table with no rows, which serves as vertical spacing between parts of a
	 * section.
	 */
	private static void generateEmptyTableSectionRow(StringBuilder uniSb) {
		uniSb.append("<tr>\n");
		uniSb.append("<table width=\"100%\" cellpadding=\"1\" cellspacing=\"2\" border=\"0\">\n");
		uniSb.append("</table>\n");
        uniSb.append("</tr>\n");
	}

	/**
	 * Each name/value line in a UNI block is its own nested table wrapped in a tr, with a blank
	 * 10% indent, a 20% name cell and a 70% value cell.
	 */
	private static void generateTableSectionRow(StringBuilder uniSb, String name, String value) 
	{
		uniSb.append("<tr>\n");
        uniSb.append("<table width=\"100%\" cellpadding=\"1\" cellspacing=\"2\" border=\"0\">\n");
        uniSb.append("<tr>\n");
        uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"10%\"></td>\n");
        uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"20%\">" + name + "</td>\n");
        uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"70%\">" + value + "</td>\n");
        uniSb.append("</tr>\n");
        uniSb.append("</table>\n");
        uniSb.append("</tr>\n");
	}

	/**
	 * Section title row: a 2% indent, then the title across the remaining 98%, so titles sit
	 * further left than the 10%-indented rows beneath them.
	 */
	private static void generateTableSection(StringBuilder uniSb, String blockName) 
	{
		 uniSb.append("<tr>\n");
         uniSb.append("<table width=\"100%\" cellpadding=\"1\" cellspacing=\"2\" border=\"0\">\n");
         uniSb.append("<tr>\n");
         uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"2%\"></td>\n");
         uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"98%\">" + blockName + "</td>\n");
         uniSb.append("</tr>\n");
         uniSb.append("</table>\n");
         uniSb.append("</tr>\n");
	}

	/**
	 * Reads the UNI label from the row and writes all its attribute values as the bold first line
	 * of the block. It returns the label's Id as the MOID the other helpers key on.
	 */
	private static MOID generateUniInfo(WFModel model, StringBuilder uniSb, AttributeList next) 
		{
			AxxAttributeListEnum uniInfo = (AxxAttributeListEnum) next.getValue("UNI");
			AttributeList uniData = (AttributeList) uniInfo.getLabel();
			MOID currentUNI = (MOID) uniData.getValue("Id");
			// Every attribute of the UNI label is joined, each followed by a non-breaking space.
			// For example, values "a" and "b" give "a&nbsp;b&nbsp;".
			String UNI_INFO = "";
			for (int j = 0; j < uniData.size(); j++) {
				String pretty = Committable.prettyPrint(uniData.getAttribute(j).getValue());
				UNI_INFO = UNI_INFO + pretty + "&nbsp;";
			}
			uniSb.append("<tr>\n");
			uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"100%\"><b>" + UNI_INFO + "</b></td>\n");
			uniSb.append("</tr>\n");
			return currentUNI;
		}

	/**
	 * Chooses between a single ingress profile and a per-CoS table, based on the row's
	 * TargetRateLimitation value.
	 */
	private static void generateBandwidthAssignment(WFModel model, StringBuilder uniSb, AttributeList uniRow, MOID currentUNI) 
		{
			generateTableSection(uniSb, "UNI Bandwidth Profiles");
			
			AxxEnum trl_level = (AxxEnum) uniRow.getValue("TargetRateLimitation");
			
			// Values 1 and 3 show the row's own IngressBandwidthProfile and CoSLevel; any other
			// value shows CosProfile followed by the per-CoS table.
			if (trl_level.value() == 1 || trl_level.value() == 3) {
			
				AxxStringEnum bwp = (AxxStringEnum) uniRow.getValue("IngressBandwidthProfile");
				AxxEnum cosLevel = (AxxEnum) uniRow.getValue("CoSLevel");
				generateTableSectionRow(uniSb, "Ingress BWP", pp(bwp));
				generateTableSectionRow(uniSb, "Cos Level", pp(cosLevel));
			} else {
				AxxStringEnum cosProfile = (AxxStringEnum) uniRow.getValue("CosProfile");
				generateTableSectionRow(uniSb, "Cos BWP", pp(cosProfile));
				generateCosBandwidthProfiles(model, uniSb, currentUNI);
			}	
		}

	/**
	 * Writes a header, then one row per entry of this UNI's map in EsUNI_BWP_COS, showing
	 * CosTypeValues, IngressBandwidthProfile and CoSLevel through pp.
	 */
	private static void generateCosBandwidthProfiles(WFModel model, StringBuilder uniSb, MOID currentUNI) 
		{
			generateTableSection(uniSb, "Cos Bandwidth Profiles");	
					
			uniSb.append("<tr>\n");
			uniSb.append("<table width=\"100%\" cellpadding=\"1\" cellspacing=\"2\" border=\"0\">\n");
			uniSb.append("<tr>\n");
			uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"10%\"></td>\n");
			uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"20%\">Cos Type Values</td>\n");
			uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"30%\">Ingress BWP</td>\n");
			uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"30%\">Cos Level</td>\n");
			uniSb.append("</tr>\n");
		
			ES_BWPCosSettingsImpl table = (ES_BWPCosSettingsImpl) model.getAttribute("EsUNI_BWP_COS");
			// The raw map is used as holding AttributeList values. If the UNI has no entry, rows
			// is null and the values call below throws.
			Map <MOID, AttributeList> rows = (Map) table.getAddMap().get(currentUNI);
			
			Iterator<AttributeList> sIt = rows.values().iterator();
			while (sIt.hasNext()) {
			
				AttributeList modelRow = sIt.next();
				Object cosTypeValues = modelRow.getValue("CosTypeValues");
				Object bwp = modelRow.getValue("IngressBandwidthProfile");
				Object cosLevel = modelRow.getValue("CoSLevel");				
				uniSb.append("<tr>\n");
				uniSb.append("<td nowrap=\"true\" align=\"left\"></td>\n");
				uniSb.append("<td nowrap=\"true\" align=\"left\">" + pp(cosTypeValues) + "</td>\n");
				uniSb.append("<td nowrap=\"true\" align=\"left\">" + pp(bwp) + "</td>\n");
				uniSb.append("<td nowrap=\"true\" align=\"left\">" + pp(cosLevel) + "</td>\n");
				uniSb.append("</tr>\n");
			}
			uniSb.append("</table>\n");
			uniSb.append("</tr>\n");		
		}

	/**
	 * Same layout as the CoS profile table, with one row per entry of this UNI's map in
	 * EsUniStormProtection.
	 */
	private static void generateESStormProtection(WFModel model, StringBuilder uniSb, MOID cuni) 
		{
			generateTableSection(uniSb, "Storm Protection");	

			uniSb.append("<tr>\n");
			uniSb.append("<table width=\"100%\" cellpadding=\"1\" cellspacing=\"2\" border=\"0\">\n");
			uniSb.append("<tr>\n");
			uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"0%\"></td>\n");
			uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"10%\">Storm Protection</td>\n");
			uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"10%\">Enable</td>\n");
			uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"10%\">Max Information Rate</td>\n");
			uniSb.append("</tr>\n");
			
			ES_StormProtectionSettings modelStormTbl = (ES_StormProtectionSettings) model.getAttribute("EsUniStormProtection");
			Map <MOID, AttributeList> rows = (Map) modelStormTbl.getAddMap().get(cuni);
								
			Iterator<AttributeList> sIt = rows.values().iterator();
			while (sIt.hasNext()) {
				AttributeList modelRow = sIt.next();
				AxxEnum stormProt = (AxxEnum) modelRow.getValue("StormProtection");
				// MaxInformationRate is unboxed to int, so a null value throws. The number is
				// printed with a fixed Mbps suffix; for example, 100 becomes "100 Mbps".
				int mir = (Integer) modelRow.getValue("MaxInformationRate");
				Boolean enable = (Boolean) modelRow.getValue("Enable");
				uniSb.append("<tr>\n");
				uniSb.append("<td nowrap=\"true\" align=\"left\"></td>\n");
				uniSb.append("<td nowrap=\"true\" align=\"left\">" + pp(stormProt) + "</td>\n");
				uniSb.append("<td nowrap=\"true\" align=\"left\">" + pp(enable) + "</td>\n");
				uniSb.append("<td nowrap=\"true\" align=\"left\">" + mir + " Mbps</td>\n");
				uniSb.append("</tr>\n");
			}
			uniSb.append("</table>\n");
			uniSb.append("</tr>\n");
		
		}

	/**
	 * Public shorthand for Committable.prettyPrint, used by most of the per-UNI helpers.
	 */
	public static String pp(Object value) 
			{
				return Committable.prettyPrint(value);
			}


	/**
	 * Builds the UNI page: title, then a basic settings table with optional layer and
	 * flow-classification rows, then an L2CP table whose form depends on L2CpMode. As in
	 * generateESSummary, the markup built so far is returned if anything throws.
	 */
	public static String generateUNISummary(WFModel model) {
	
				String htmlDoc = null;
				StringBuffer sb = new StringBuffer();
				
				try {

					// Read first because the flow-classification label below depends on it. If the
					// value is null, unboxing throws before any markup is written and an empty
					// string is returned.
					int switchMode = (Integer) model.getValue("SystemBridgeMode");
									
					// Parallel arrays: label i is shown with the value of attribute name i.
					String [] basicAttLabels = {"UNI Name", "UNI Port", "Untagged VLAN ID", "Service Multiplexing/Bundling"};
					String [] basicAttName = {"UniName", "UniPortValue", "UniUntaggedVlan", "UniBundling"};
					
					// Title
					sb.append("<html>\n<body>\n");
					// Same markup as generateH1Header and generateH2Header, written inline.
					sb.append("<table cellpadding=\"1\" cellspacing=\"0\" bgcolor=\"#8CABC8\" width=\"100%\" border=\"0\">\n");
					sb.append("<tr>\n<td width=\"100%\"><font color=\"#FFFFFF\"><b>UNI Summary</b></font></td>\n</tr>\n");
					sb.append("</table>\n");

					// Basic Settings.
					sb.append("<table cellpadding=\"1\" cellspacing=\"0\" bgcolor=\"#EEF3F8\" width=\"100%\" border=\"0\">\n");
					sb.append("<tr>\n<td><font><b>Basic Settings</b></font></td>\n</tr>\n");
					sb.append("</table>\n");
					
					sb.append("<table width=\"100%\" cellpadding=\"2\" cellspacing=\"5\" border=\"0\">\n");
					
					Boolean edit_layer = (Boolean) model.getValue("UniEditLayer");
					
					// The Port Layer row comes before the basic rows and appears only when
					// UniEditLayer is true; a null Boolean throws on unboxing.
					if(edit_layer){
							Object value = model.getValue("UniLayer");
							sb.append("<tr>\n");
							sb.append("<td nowrap=\"true\" align=\"left\" width=\"30%\"><b>").append("Port Layer").append("</b></td>\n");
							sb.append("<td nowrap=\"true\" align=\"left\">").append(Committable.prettyPrint(value)).append("</td>\n");
							sb.append("</tr>\n");
					}
					
					for(int i = 0; i < basicAttName.length; i++){
							String pretty = "";
							Object value = model.getValue(basicAttName[i]);
							if (value != null) {
								pretty = Committable.prettyPrint(value);
							 }
							sb.append("<tr>\n");
							sb.append("<td nowrap=\"true\" align=\"left\" width=\"30%\"><b>").append(basicAttLabels[i]).append("</b></td>\n");
							sb.append("<td nowrap=\"true\" align=\"left\">").append(pretty).append("</td>\n");
							sb.append("</tr>\n");
					}

					//Default Port Priority
					String def_pri_value = "";
							
					AxxEnum def_pri_enum = (AxxEnum) model.getValue("UniDefaultPortPriority");

					// Shows the enum's label directly rather than going through prettyPrint.
					def_pri_value = def_pri_enum.getLabel();
					
					sb.append("<tr>\n");
					sb.append("<td nowrap=\"true\" align=\"left\" width=\"30%\"><b>Default Port Priority</b></td>\n");
					sb.append("<td nowrap=\"true\" align=\"left\">").append(def_pri_value).append("</td>\n");
					sb.append("</tr>\n");
					
					Boolean edit_flowclass = (Boolean) model.getValue("SystemFlowClassification");
					
					// Shown only when SystemFlowClassification is true. The label reads
					// Encapsulation when the bridge mode value is 2 and Flow Classification for
					// any other value.
					if (edit_flowclass){
						Object value = model.getValue("UniFlowClassification");
						sb.append("<tr>\n");
						sb.append("<td nowrap=\"true\" align=\"left\" width=\"30%\"><b>");
						if (switchMode == 2) {
							sb.append("Encapsulation");
						} else {
							sb.append("Flow Classification");					        
						}
						sb.append("</b></td>\n");
						sb.append("<td nowrap=\"true\" align=\"left\">").append(Committable.prettyPrint(value)).append("</td>\n");
						sb.append("</tr>\n");
					} 			
		
					sb.append("</table>\n");
					
					AxxEnum l2cpMode = (AxxEnum) model.getValue("L2CpMode");
					// A mode value of 1 picks the per-protocol table, and every other value picks
					// the address-range table.
					if (l2cpMode.value() == 1) { //single address
						generateL2CPSingleSummary(model, sb);
					} else { // range address
						generateL2CPRangeSummary(model, sb);
					}
					 
				}catch (Exception e){ e.printStackTrace();}
				
				htmlDoc = sb.toString();
				return htmlDoc;
			}

		/**
		 * Lists each protocol with its disposition, and adds a destination MAC column only when
		 * the UniLayer value is above 1.
		 */
		private static void generateL2CPSingleSummary(WFModel model, StringBuffer sb) {
			 
			 
			AxxEnum axxEnum = (AxxEnum) model.getValue("UniLayer");
			// The same layer test decides the header cell and each row's extra cell, so the
			// columns stay aligned.
			int layer = (Integer) axxEnum.getValue();
			
			sb.append("<table cellpadding=\"1\" cellspacing=\"0\" bgcolor=\"#EEF3F8\" width=\"100%\" border=\"0\">\n");
			sb.append("<tr>\n<td><font><b>L2CP Settings</b></font></td>\n</tr>\n");
			sb.append("</table>\n");
			sb.append("<table width=\"100%\" cellpadding=\"2\" cellspacing=\"5\" border=\"0\">\n");
			
			sb.append("<tr>\n");
			sb.append("<td nowrap=\"true\" align=\"left\"><b>Protocol</b></td>");
			sb.append("<td nowrap=\"true\" align=\"left\"><b>Disposition</b></td>");
			if (layer > 1) {
				sb.append("<td nowrap=\"true\" align=\"left\"><b>Destination MAC (Tunneling)</b></td>");
			}			

			AxxIterator l2cpIter = (AxxIterator) model.getValue("UNI_L2CP_Settings_Single");
			
			while (l2cpIter.hasNext()) {
				// Rows are read in batches of up to ten, as in the UNI loop of generateESSummary.
				Object[] next_n = l2cpIter.next_n(10);
				for (int i = 0; i < next_n.length; i++) {
					AttributeList next_row = (AttributeList) next_n[i];
					
					AxxEnum prot = (AxxEnum) next_row.getValue("Protocol");
					AxxEnum disp = (AxxEnum) next_row.getValue("Disposition");
					String protStr = Committable.prettyPrint(prot);
					String dispStr = Committable.prettyPrint(disp);
					sb.append("<tr>");
					sb.append("<td nowrap=\"true\" align=\"left\">").append(protStr).append("</td>");
					sb.append("<td nowrap=\"true\" align=\"left\">").append(dispStr).append("</td>");
					if (layer > 1) {
						String daMacStr = Committable.prettyPrint(next_row.getValue("DaMac"));
						sb.append("<td nowrap=\"true\" align=\"left\">").append(daMacStr).append("</td>");
					}
					sb.append("</tr>\n");
				}
			}
			
			sb.append("</tr></table>\n");
			return;
		}

		
		/**
		 * Lists L2CP address ranges. Rows with Use true become numbered ranges, a row with no Use
		 * value becomes the Others row, and rows with Use false are left out.
		 */
		private static void generateL2CPRangeSummary(WFModel model, StringBuffer sb) {
			
			AxxEnum axxEnum = (AxxEnum) model.getValue("UniLayer");
			int layer = (Integer) axxEnum.getValue();
			
			sb.append("<table cellpadding=\"1\" cellspacing=\"0\" bgcolor=\"#EEF3F8\" width=\"100%\" border=\"0\">\n");
			sb.append("<tr>\n<td><font><b>L2CP Settings</b></font></td>\n</tr>\n");
			sb.append("</table>\n");
			sb.append("<table width=\"100%\" cellpadding=\"2\" cellspacing=\"5\" border=\"0\">\n");
		
			sb.append("<tr>\n");
			sb.append("<td nowrap=\"true\" align=\"left\"><b>Range</b></td>");
			sb.append("<td nowrap=\"true\" align=\"left\"><b>From Address</b></td>");
			sb.append("<td nowrap=\"true\" align=\"left\"><b>To Address</b></td>");
			sb.append("<td nowrap=\"true\" align=\"left\"><b>Disposition</b></td>");
			if (layer > 1) {
				sb.append("<td nowrap=\"true\" align=\"left\"><b>Destination MAC (tunneling)</b></td>");
			}
			
			
			AxxIterator l2cpIter = (AxxIterator) model.getValue("UNI_L2CP_Settings");
			// Count of rows in all earlier batches; it is added to the in-batch index so range
			// numbers continue across batches.
			int l2cpRowBase = 0;
					
			while (l2cpIter.hasNext()) {
				Object[] next_n = l2cpIter.next_n(10);
				for (int i = 0; i < next_n.length; i++) {
					AttributeList next_row = (AttributeList) next_n[i];
					Boolean inUse = (Boolean) next_row.getValue("Use");
							
					if (inUse != null && inUse) { 
						
						Integer fa = ((L2CPRangeMacAddress) next_row.getValue("From")).getValue();
						Integer ta = ((L2CPRangeMacAddress) next_row.getValue("To")).getValue();
						Object dispValue = next_row.getValue("Disposition");
						// Each address is a fixed prefix plus the ByteArray form of one byte taken
						// from the range value. byteValue keeps only the low 8 bits, so 270 and 14
						// give the same byte.
						String fromAddr = "01:80:C2:00:00:" + new ByteArray(new byte[]{fa.byteValue()});
						String toAddr = "01:80:C2:00:00:" + new ByteArray(new byte[]{ta.byteValue()});
						String disp = Committable.prettyPrint(dispValue);
						Object daMac = next_row.getValue("DaMac");
						
						// When the layer is above 1, a DaMac that is not a String is cast to
						// AxxEnum and replaced by its label. At layer 1 or below, DaMac is read
						// but not written.
						if (layer > 1) {
							if (daMac.getClass() != String.class) { 
								AxxEnum changeVal = (AxxEnum) daMac; 
								daMac = changeVal.getLabel();
							}
						}
						
						sb.append("<tr>");
						// The range number is the index across all rows, batches included, and rows
						// skipped as unused still use up an index. For example, the 12th row shows
						// "Range 12".
						sb.append("<td nowrap=\"true\" align=\"left\">Range ").append(l2cpRowBase + i + 1).append("</td>");
						sb.append("<td nowrap=\"true\" align=\"left\">").append(fromAddr).append("</td>");
						sb.append("<td nowrap=\"true\" align=\"left\">").append(toAddr).append("</td>");
						sb.append("<td nowrap=\"true\" align=\"left\">").append(disp).append("</td>");
						if (layer > 1) {
							sb.append("<td nowrap=\"true\" align=\"left\">").append(daMac).append("</td>");
						}
						sb.append("</tr>\n");
				
					} else if (inUse == null) {
						Object others_disp_value = next_row.getValue("Disposition");
						String others_disp = Committable.prettyPrint(others_disp_value);
						sb.append("<tr>");
						sb.append("<td nowrap=\"true\" align=\"left\">Others").append("</td>");
						sb.append("<td nowrap=\"true\" align=\"left\">---</td>");
						sb.append("<td nowrap=\"true\" align=\"left\">---</td>");
						sb.append("<td nowrap=\"true\" align=\"left\">").append(others_disp).append("</td>");
						sb.append("</tr>\n");
					}
					
				}
				// Added after each batch, so the next batch's numbering continues from here; for
				// example, the second batch starts at base 10.
				l2cpRowBase += next_n.length;
			}
			
			sb.append("</tr></table>\n");
			return;
		}
}
