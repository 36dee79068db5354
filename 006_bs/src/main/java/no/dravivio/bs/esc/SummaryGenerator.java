/*
 * Builds HTML text summarising values held in a workflow model: one summary for an Ethernet
 * service and its selected UNIs, and one for a single UNI's settings. Each of the two public
 * methods reads model values by attribute name, formats most of them with Committable.prettyPrint
 * and appends table markup to a single StringBuffer. Any exception is printed and swallowed, so
 * the caller gets whatever HTML was appended before the failure. For each selected UNI,
 * generateESSummary first writes that UNI into the model's current-UNI entries and then reads its
 * per-UNI maps and context attributes by the UNI's MOID. supportsCoS decides whether the CoS cells
 * are filled.
 */
package no.dravivio.bs.esc;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import no.dravivio.bs.esc.v1.ES_BWPCosSettingsImpl;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.val.AxxAttributeListEnum;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.ByteArray;
import no.dravivio.im.common.wfm.oldimpl.Committable;
import no.dravivio.im.common.wfm.oldimpl.WFModel;
import no.dravivio.im.tech.es.L2CPRangeMacAddress;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;

/**
 * WFM summary generator.
 */
public class SummaryGenerator
{
    /**
     * Generate a summary of the Ethernet Service Connection as specified in the wfmdata.
     * The output is HTML-data as text.
     *
     * @param wfmData
     * @return HTML data as a String
     */
    public static String generateESSummary(WFModel wfmData)
    {
        // sb is declared outside the try so that the catch path still reaches the final toString;
        // after a failure the returned document is cut short and its tags are left open.
        String htmlDoc = null;
        StringBuffer sb = new StringBuffer();

        try
        {
            // The label and name arrays are parallel: the label at index i is shown beside the
            // model value named at index i. The loop bounds on basicAttName.length, so both arrays
            // must keep the same length.
            String basicAttLabels[] = new String[] {"Service Name", "Description", "CE-VLAN ID preservation", "CE-VLAN CoS preservation"};
            String basicAttName[] = new String[] {"EsName", "EsDescription", "EsCeVlanPreservation", "EsCeCosPreservation"};

            sb.append("<html>\n");
            sb.append("<body>\n");
            sb.append("<table cellpadding=\"1\" cellspacing=\"0\" bgcolor=\"#8CABC8\" width=\"100%\" border=\"0\">\n");
            sb.append("<tr>\n<td width=\"100%\"><font color=\"#FFFFFF\"><b>Ethernet Service Summary</b></font></td>\n</tr>\n");
            sb.append("</table>\n");
            sb.append("<table cellpadding=\"1\" cellspacing=\"0\" bgcolor=\"#EEF3F8\" width=\"100%\" border=\"0\">\n");
            sb.append("<tr>\n<td><font><b>Basic Settings</b></font></td>\n</tr>\n");
            sb.append("</table>\n");

            sb.append("<table width=\"100%\" cellpadding=\"2\" cellspacing=\"5\" border=\"0\">\n");

            for (int i = 0; i < basicAttName.length; i++)
            {
                String pretty = "";
                Object value = wfmData.getValue(basicAttName[i]);
                // A null model value leaves the cell empty instead of being passed to prettyPrint.
                if (value != null) pretty = Committable.prettyPrint(value);
                sb.append("<tr>\n");
                sb.append("<td nowrap=\"true\" align=\"left\" width=\"30%\"><b>").append(basicAttLabels[i]).append("</b></td>\n");
                sb.append("<td nowrap=\"true\" align=\"left\">").append(pretty).append("</td>\n");
                sb.append("</tr>\n");
            }
            sb.append("</table>\n");

            sb.append("<table cellpadding=\"1\" cellspacing=\"0\" bgcolor=\"#EEF3F8\" width=\"100%\" border=\"0\">\n");
            sb.append("<tr>\n<td><font><b>Included UNIs</b></font></td>\n</tr>\n");
            sb.append("</table>\n");

            // The two background colours alternate between UNI blocks, indexed by uniCnt % 2 in
            // the output loop at the end.
            String[] tableColors = new String[] {"#FFFFFF", "#F8F8F8"};

            sb.append("<table width=\"100%\" cellpadding=\"2\" cellspacing=\"5\" border=\"0\">\n");
            sb.append("<tr>\n");

            // Per-UNI HTML is collected here rather than written to sb directly, so the blocks
            // come out in the MOID key order of the TreeMap, not in selection-table order. A
            // second row with the same UNI MOID replaces the earlier block.
            TreeMap<MOID, StringBuffer> uniInfoHolder = new TreeMap<MOID, StringBuffer>();

            // ***************************
            // ***  Included UNIs
            // ***************************
            UNISelectionTable selected = (UNISelectionTable)wfmData.getAttribute("EsSelectedUnis");
            // If the "EsSelectedUnis" attribute is absent, selected is null and this line throws;
            // the catch then returns only the header and basic settings.
            AxxIterator uniRows = (AxxIterator)selected.getValue();

            while (uniRows.hasNext())
            {

                // Rows are fetched in batches of up to 10. The inner loop covers whatever the
                // batch returns, so a short last batch is handled.
                Object[] next_n = uniRows.next_n(10);

                for (int i = 0; i < next_n.length; i++)
                {
                    StringBuffer uniSb = new StringBuffer();

                    AttributeList next = (AttributeList)next_n[i];

                    // The row's Id is stored under two current-UNI keys, and the next lines store
                    // the UNI's attribute list under a third. All three are set before this row's
                    // per-UNI data is read, and after the loop they still hold the last row's
                    // values.
                    wfmData.set("EsCurrentUNI", next.getValue("Id"));
                    wfmData.set("EsCurrentBWPUNI", next.getValue("Id"));
                    AxxAttributeListEnum uniInfo = (AxxAttributeListEnum)next.getValue("UNI");

                    // The "UNI" cell is an enum whose label is itself an AttributeList. Its "Id"
                    // gives the MOID that keys every per-UNI lookup below and the uniInfoHolder
                    // entry.
                    AttributeList uniData = (AttributeList)uniInfo.getLabel();
                    MOID currentUNI = (MOID)uniData.getValue("Id");

                    wfmData.set("EsCurrentL2CPUNI", uniInfo.getLabel());

                    String UNI_INFO = "";

                    // Every attribute of the UNI list is printed in order and followed by a
                    // non-breaking space, forming the bold heading. For example, values "uni1" and
                    // "port 3" give "uni1&nbsp;port 3&nbsp;".
                    for (int j = 0; j < uniData.size(); j++)
                    {
                        String pretty = Committable.prettyPrint(uniData.getAttribute(j).getValue());
                        UNI_INFO += pretty + "&nbsp;";
                    }

                    uniSb.append("<tr>\n");
                    uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"100%\"><b>" + UNI_INFO + "</b></td>\n");
                    uniSb.append("</tr>\n");
                    uniSb.append("<tr></tr>\n");

                    // ***************************
                    // ***  CE-VLAN ID mapping
                    // ***************************

                    UNIContextAttribute defCeVlanUse = (UNIContextAttribute)wfmData.getAttribute("EsUniDefaultCeVlansEnabled");
                    // Both context attributes are queried with the current UNI's MOID when the
                    // default-mapping rows are written below.
                    UNIContextAttribute defServiceId = (UNIContextAttribute)wfmData.getAttribute("EsUniDefaultCeVlansServiceId");

                    ESAttribute ceVlanTbl = (ESAttribute) wfmData.getAttribute("EsUniCeVlans");
                    // The result of this call is discarded; only getAddMap is read after it, so
                    // the call is kept ahead of that read.
                    ceVlanTbl.getValue();
                    // getAddMap maps each UNI MOID to that UNI's row map. If this UNI has no
                    // entry, current is null, the next line throws and the outer catch returns a
                    // truncated document.
                    Map current = (Map)ceVlanTbl.getAddMap().get(currentUNI);

                    Object[] rowData = current.values().toArray();

                    // Each CE-VLAN row becomes three strings: from id, to id and service id. They
                    // are listed in the iteration order of the row map's values.
                    String[][] CE_VLAN_DATA = new String[rowData.length][3];

                    for (int j = 0; j < rowData.length; j++)
                    {
                        AttributeList row = (AttributeList)rowData[j];

                        CE_VLAN_DATA[j][0] = Committable.prettyPrint(row.getValue("FromCeVlanId"));
                        CE_VLAN_DATA[j][1] = Committable.prettyPrint(row.getValue("ToCeVlanId"));
                        CE_VLAN_DATA[j][2] = Committable.prettyPrint(row.getValue("ServiceId"));
                    }

                    uniSb.append("<tr>\n");
                    uniSb.append("<table width=\"100%\" cellpadding=\"1\" cellspacing=\"2\" border=\"0\">\n");
                    uniSb.append("<tr>\n");
                    uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"2%\"></td>\n");
                    uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"98%\">CE-VLAN ID to EVC mapping</td>\n");
                    uniSb.append("</tr>\n");
                    uniSb.append("</table>\n");
                    uniSb.append("</tr>\n");

                    uniSb.append("<tr>\n");
                    uniSb.append("<table width=\"100%\" cellpadding=\"1\" cellspacing=\"2\" border=\"0\">\n");
                    uniSb.append("<tr>\n");
                    uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"10%\"></td>\n");
                    uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"20%\">Use Default Mapping</td>\n");
                    // This value is concatenated directly rather than passed through prettyPrint,
                    // so a null shows as the text "null".
                    uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"70%\">" + defCeVlanUse.getValue(currentUNI)+ "</td>\n");
                    uniSb.append("</tr>\n");
                    uniSb.append("</table>\n");
                    uniSb.append("</tr>\n");

                    uniSb.append("<tr>\n");
                    uniSb.append("<table width=\"100%\" cellpadding=\"1\" cellspacing=\"2\" border=\"0\">\n");
                    uniSb.append("<tr>\n");
                    uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"10%\"></td>\n");
                    uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"20%\">Default Service Id</td>\n");
                    // Unlike the line above, the default service id goes through prettyPrint.
                    uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"70%\">" + Committable.prettyPrint(defServiceId.getValue(currentUNI))+ "</td>\n");
                    uniSb.append("</tr>\n");
                    uniSb.append("</table>\n");
                    uniSb.append("</tr>\n");

                    uniSb.append("<tr>\n");
                    uniSb.append("<table width=\"100%\" cellpadding=\"1\" cellspacing=\"2\" border=\"0\">\n");
                    uniSb.append("<tr>\n");
                    uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"10%\"></td>\n");
                    uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"20%\"><i>Ranges</i></td>\n");
                    uniSb.append("</tr>\n");
                    uniSb.append("</table>\n");
                    uniSb.append("</tr>\n");

                    uniSb.append("<tr>\n");
                    uniSb.append("<table width=\"100%\" cellpadding=\"1\" cellspacing=\"2\" border=\"0\">\n");
                    uniSb.append("<tr>\n");
                    uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"10%\"></td>\n");
                    uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"20%\">From CE-VLAN ID</td>\n");
                    uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"20%\">To CE-VLAN ID</td>\n");
                    uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"50%\">Service Name</td>\n");
                    uniSb.append("</tr>\n");

                    // Each range row starts with an empty cell so that its three values line up
                    // under the header cells, which are offset by the 10% spacer.
                    for (int j = 0; j < CE_VLAN_DATA.length; j++)
                    {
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
                    uniSb.append("<tr></tr>\n");

                    // *********************
                    // ****** Target Rate Limitation
                    // ******    Target Rate Limitation
                    // ******    CoS Type
                    // ******    CoS Profile
                    // *********************

                    String trlTxt = Committable.prettyPrint(next.getValue("TargetRateLimitation"));
                    // trlTxt is the printed form of the same TargetRateLimitation value that is
                    // later cast to AxxEnum to choose the BWP layout.
                    String targetInfo = "Target Rate Limitation : " + trlTxt;

                    // Both CoS strings stay empty unless the feature check passes, so the cells
                    // are still written and the column layout does not change.
                    String cosTypeInfo = "";
                    String cosProfIno = "";
                    if (supportsCoS(wfmData))
                    {
                        String costTxt = Committable.prettyPrint(next.getValue("CosType"));
                        String cospTxt = Committable.prettyPrint(next.getValue("CosProfile"));

                        // An enum value of 999 blanks both CoS cells even when the feature is
                        // enabled. Any other value shows the type and profile texts.
                        int costype_value = ((AxxEnum)next.getValue("CosType")).value();
                        cosTypeInfo = costype_value == 999 ? "" : "CoS Type : " + costTxt;
                        cosProfIno = costype_value == 999 ? "" : "CoS Profile : " + cospTxt;
                    }

                    uniSb.append("<tr>\n");
                    uniSb.append("<table width=\"100%\" cellpadding=\"1\" cellspacing=\"2\" border=\"0\">\n");
                    uniSb.append("<tr>\n");
                    uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"2%\"></td>\n");
                    uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"28%\">" + targetInfo + "</td>\n");
                    uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"20%\">" + cosTypeInfo + "</td>\n");
                    uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"50%\">" + cosProfIno + "</td>\n");
                    uniSb.append("</tr>\n");
                    uniSb.append("</table>\n");
                    uniSb.append("</tr>\n");

                    // This zero-row default is replaced in both branches below. trl_as_table
                    // records which layout the output step must use.
                    String[][] TRL_DATA = new String[0][2];
                    boolean trl_as_table = false;
                    // Determine if TRL otions should be presented as a table
                    AxxEnum trl_level = (AxxEnum)next.getValue("TargetRateLimitation");
                    // Limitation values 1 and 3 give a fixed two-row list of ingress bandwidth
                    // profile and colour-to-priority mapping. Every other value lists the UNI's
                    // rows from the BWP/CoS table as a three-column table.
                    if (trl_level.value() == 1 ||
                         trl_level.value() == 3)
                    {
                        // ****************************
                        // ***** BWP for
                        // *****   Ingress
                        // *****       - Bandwidth Profile
                        // *****       - Colour-To-Priority Mapping
                        // ****************************
                        TRL_DATA = new String[2][2];
                        // Each row is a label and a printed value, matching the two value cells
                        // written by the non-table output branch.
                        TRL_DATA[0][0] = "Ingress BWP";
                        TRL_DATA[0][1] = Committable.prettyPrint(next.getValue("IngressBandwidthProfile"));

                        TRL_DATA[1][0] = "Ingress CTP";
                        TRL_DATA[1][1] = Committable.prettyPrint(next.getValue("IngressColourToPriorityMapping"));
                    }
                    else
                    {
                        ES_BWPCosSettingsImpl bwpCosTbl = (ES_BWPCosSettingsImpl) wfmData.getAttribute("EsUNI_BWP_COS");
                        // As with the CE-VLAN table, the result is discarded and the call comes
                        // before getAddMap.
                        bwpCosTbl.getValue();
                        // A UNI with no entry in this map gives a null bwpForUni, and the next
                        // line throws into the outer catch.
                        Map bwpForUni = (Map)bwpCosTbl.getAddMap().get(currentUNI);

                        Object[] bwpRowData = bwpForUni.values().toArray();

                        TreeMap<String,String[]> sortedBwpRows = new TreeMap<String,String[]>();

                        for (int j = 0; j < bwpRowData.length; j++)
                        {
                            AttributeList row = (AttributeList)bwpRowData[j];

                            String dir = Committable.prettyPrint(row.getValue("Direction"));
                            String group = Committable.prettyPrint(row.getValue("CosTypeValues"));
                            String bwprof = Committable.prettyPrint(row.getValue("Bandwidth"));
                            String ctpprof = Committable.prettyPrint(row.getValue("ColourToPriorityMapping"));

                            // The key prefix sorts ingress rows ("a") before all others ("z"), and
                            // the group text orders rows within a direction. For example, ingress
                            // group "0-3" becomes "a0-3" and egress group "4-7" becomes "z4-7".
                            // Any direction other than "ingress" is labelled Egress, and two rows
                            // with the same direction and group collide, so the later one wins.
                            String key = dir.equals("ingress") ? "a" : "z";
                            String dir_group = dir.equals("ingress") ? "Ingress " : "Egress ";

                            key = key + group;
                            dir_group = dir_group + group;
                            String[] data = new String[] { dir_group, bwprof, ctpprof};
                            sortedBwpRows.put(key, data);
                        }
                        // The array is presized so that toArray fills it in place and returns it
                        // with the rows in sorted key order, each holding group label, BWP and
                        // CTP.
                        TRL_DATA = new String[sortedBwpRows.values().size()][3];
                        TRL_DATA = sortedBwpRows.values().toArray(TRL_DATA);
                        trl_as_table = true;
                    }

                    // Only limitation levels 1 and 3 reach this branch, which prints two value
                    // cells per row and no header.
                    if (!trl_as_table)
                    {
                        uniSb.append("<tr>\n");
                        uniSb.append("<table width=\"100%\" cellpadding=\"1\" cellspacing=\"2\" border=\"0\">\n");

                        for (int j = 0; j < TRL_DATA.length; j++)
                        {
                            uniSb.append("<tr>\n");
                            uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"10%\"></td>\n");
                            uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"20%\">" + TRL_DATA[j][0] + "</td>\n");
                            uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"20%\">" + TRL_DATA[j][1] + "</td>\n");
                            uniSb.append("</tr>\n");
                        }
                        uniSb.append("</table>\n");
                        uniSb.append("</tr>\n");
                    }
                    else
                    {
                        uniSb.append("<tr>\n");
                        uniSb.append("<table width=\"100%\" cellpadding=\"1\" cellspacing=\"2\" border=\"0\">\n");
                        uniSb.append("<tr>\n");
                        uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"10%\"></td>\n");
                        uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"20%\">Group</td>\n");
                        uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"20%\">BWP</td>\n");
                        uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"50%\">CTP</td>\n");
                        uniSb.append("</tr>\n");

                        for (int j = 0; j < TRL_DATA.length; j++)
                        {
                            String[] row = TRL_DATA[j];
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

                    uniSb.append("<tr></tr>\n");

                    // Encapsulation type and label are read from the selection row itself, not
                    // from the model, and are both formatted with prettyPrint.
                    String encapTyp = Committable.prettyPrint(next.getValue("Encapsulation"));
                    String encapLbl = Committable.prettyPrint(next.getValue("EncapsulationLabel"));

                    uniSb.append("<tr>\n");
                    uniSb.append("<table width=\"100%\" cellpadding=\"1\" cellspacing=\"2\" border=\"0\">\n");
                    uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"2%\"></td>\n");
                    uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"28%\">Encapsulation settings</td>\n");
                    uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"20%\">Type : " + encapTyp + "</td>\n");
                    uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"50%\">Label : " + encapLbl + "</td>\n");
                    uniSb.append("</table>\n");
                    uniSb.append("</tr>\n");

                    uniSb.append("<tr></tr>\n");
                    uniSb.append("</table>\n");
                    uniSb.append("</tr>\n");
                    uniSb.append("<tr></tr>\n");

                    // The finished block is stored by UNI MOID and written out only after every
                    // batch has been read.
                    uniInfoHolder.put(currentUNI, uniSb);
                }
            }

            // Blocks are emitted in MOID order. uniCnt alternates the colours: the first block
            // gets #FFFFFF, the second #F8F8F8, the third #FFFFFF again.
            Iterator uniInfoIter = uniInfoHolder.values().iterator();
            int uniCnt = 0;

            while(uniInfoIter.hasNext())
            {
                StringBuffer b = (StringBuffer)uniInfoIter.next();
                int colSelect = uniCnt % 2;
                String clr = tableColors[colSelect];
                // Each UNI's markup is wrapped in its own coloured table inside the row opened
                // before the UNI loop.
                sb.append("<table width=\"100%\" cellpadding=\"1\" cellspacing=\"2\" bgcolor=\"" + clr + "\" border=\"0\">\n");
                sb.append(b.toString());
                sb.append("</table>\n");
                uniCnt++;
            }

            // These close the row and table opened before the UNI loop, then the body and
            // document.
            sb.append("</tr>\n");
            sb.append("</table>\n");
            sb.append("</body>\n" + "</html>\n");
        }
        catch (Exception e)
        {
            // The exception is only printed. Control falls through to return the partial sb, so
            // callers cannot tell a failed summary from a complete one.
            e.printStackTrace();
        }
        htmlDoc = sb.toString();
        return htmlDoc;
    }

    /**
     * Generate a summary of the UNI Connection as specified in the wfmdata.
     * The output is HTML-data as text.
     *
     * @param wfmData
     * @return HTML data as a String
     */
    public static String generateUNISummary(WFModel wfmData)
    {
        // The same pattern as the service summary: the buffer lives outside the try, and a failure
        // returns the markup built so far.
        String htmlDoc = null;
        StringBuffer sb = new StringBuffer();
        try
        {
            // These are parallel arrays of label and model attribute name, as in the service
            // summary; their lengths must match.
            String basicAttLabels[] = new String[] {"UNI Name", "UNI Port", "Untagged VLAN ID", "Service Multiplexing/Bundling"};
            String basicAttName[] = new String[] {"UniName", "UniPortValue", "UniUntaggedVlan", "UniBundling"};

            sb.append("<html>\n<body>\n");
            sb.append("<table cellpadding=\"1\" cellspacing=\"0\" bgcolor=\"#8CABC8\" width=\"100%\" border=\"0\">\n");
            sb.append("<tr>\n<td width=\"100%\"><font color=\"#FFFFFF\"><b>UNI Summary</b></font></td>\n</tr>\n");
            sb.append("</table>\n");
            sb.append("<table cellpadding=\"1\" cellspacing=\"0\" bgcolor=\"#EEF3F8\" width=\"100%\" border=\"0\">\n");
            sb.append("<tr>\n<td><font><b>Basic Settings</b></font></td>\n</tr>\n");
            sb.append("</table>\n");

            sb.append("<table width=\"100%\" cellpadding=\"2\" cellspacing=\"5\" border=\"0\">\n");

            // The cast value is unboxed by the if below, so a null "UniEditLayer" throws and the
            // summary stops after the section header.
            Boolean edit_layer = (Boolean)wfmData.getValue("UniEditLayer");
            // When layer editing is on, a Port Layer row comes before the four basic rows;
            // otherwise the table starts with UNI Name.
            if (edit_layer)
            {
                Object value = wfmData.getValue("UniLayer");
                sb.append("<tr>\n");
                sb.append("<td nowrap=\"true\" align=\"left\" width=\"30%\"><b>").append("Port Layer").append("</b></td>\n");
                sb.append("<td nowrap=\"true\" align=\"left\">").append(Committable.prettyPrint(value)).append("</td>\n");
                sb.append("</tr>\n");
            }

            for (int i = 0; i < basicAttName.length; i++)
            {
                String pretty = "";
                Object value = wfmData.getValue(basicAttName[i]);
                if (value != null) pretty = Committable.prettyPrint(value);
                sb.append("<tr>\n");
                sb.append("<td nowrap=\"true\" align=\"left\" width=\"30%\"><b>").append(basicAttLabels[i]).append("</b></td>\n");
                sb.append("<td nowrap=\"true\" align=\"left\">").append(pretty).append("</td>\n");
                sb.append("</tr>\n");
            }

            // Default Port Priority
            String def_pri_value = "";
            // Default Port Priority uses the enum's own label rather than prettyPrint. A missing
            // value makes getLabel throw and truncates the output.
            AxxEnum def_pri_enum = (AxxEnum)wfmData.getValue("UniDefaultPortPriority");
            def_pri_value = def_pri_enum.getLabel();
            sb.append("<tr>\n");
            sb.append("<td nowrap=\"true\" align=\"left\" width=\"30%\"><b>Default Port Priority</b></td>\n");
            sb.append("<td nowrap=\"true\" align=\"left\">").append(def_pri_value).append("</td>\n");
            sb.append("</tr>\n");

            Boolean edit_flowclass = (Boolean)wfmData.getValue("SystemFlowClassification");
            // The Flow Classification row is added only when the system-level flag is true; a null
            // flag throws on unboxing.
            if (edit_flowclass)
            {
                Object value = wfmData.getValue("UniFlowClassification");
                sb.append("<tr>\n");
                sb.append("<td nowrap=\"true\" align=\"left\" width=\"30%\"><b>").append("Flow Classification").append("</b></td>\n");
                sb.append("<td nowrap=\"true\" align=\"left\">").append(Committable.prettyPrint(value)).append("</td>\n");
                sb.append("</tr>\n");
            }
            sb.append("</table>\n");

            // ********************************************
            // *** Storm Protection section
            sb.append("<table cellpadding=\"1\" cellspacing=\"0\" bgcolor=\"#EEF3F8\" width=\"100%\" border=\"0\">\n");
            sb.append("<tr>\n<td><font><b>Storm Protection Settings</b></font></td>\n</tr>\n");
            sb.append("</table>\n");

            sb.append("<table width=\"100%\" cellpadding=\"2\" cellspacing=\"5\" border=\"0\">\n");
            // The header row has an empty first cell so that Enabled and Max packets sit above the
            // value columns of the two storm rows.
            sb.append("<tr>\n");
            sb.append("<td nowrap=\"true\" align=\"left\"><b></b></td>");
            sb.append("<td nowrap=\"true\" align=\"left\"><b>Enabled</b></td>");
            sb.append("<td nowrap=\"true\" align=\"left\"><b>Max packets</b></td>");
            // Broadcast and multicast
            Boolean bscp_enabled_val = (Boolean)wfmData.getValue("UniBcStormProtection");
            Boolean mscp_enabled_val = (Boolean)wfmData.getValue("UniMcStormProtection");
            // The flags are shown as yes/no. A null flag throws on unboxing, while the max-packet
            // values go through prettyPrint.
            String bcsp_enabled = bscp_enabled_val ? "yes" : "no";
            String mcsp_enabled = mscp_enabled_val ? "yes" : "no";
            String bcsp_maxpkts = Committable.prettyPrint(wfmData.getValue("UniBcMaxPackets"));
            String mcsp_maxpkts = Committable.prettyPrint(wfmData.getValue("UniMcMaxPackets"));
            sb.append("<tr>\n");
            sb.append("<td nowrap=\"true\" align=\"left\" width=\"30%\"><b>Broadcast Storm Protection</b></td>\n");
            sb.append("<td nowrap=\"true\" align=\"left\">").append(bcsp_enabled).append("</td>\n");
            sb.append("<td nowrap=\"true\" align=\"left\">").append(bcsp_maxpkts).append("</td>\n");
            sb.append("</tr>\n");

            sb.append("<tr>\n");
            sb.append("<td nowrap=\"true\" align=\"left\" width=\"30%\"><b>Multicast Storm Protection</b></td>\n");
            sb.append("<td nowrap=\"true\" align=\"left\">").append(mcsp_enabled).append("</td>\n");
            sb.append("<td nowrap=\"true\" align=\"left\">").append(mcsp_maxpkts).append("</td>\n");
            sb.append("</tr>\n");

            sb.append("</tr></table>\n");

            // ****************************
            // *** L2CP Settings
            sb.append("<table cellpadding=\"1\" cellspacing=\"0\" bgcolor=\"#EEF3F8\" width=\"100%\" border=\"0\">\n");
            sb.append("<tr>\n<td><font><b>L2CP Settings</b></font></td>\n</tr>\n");
            sb.append("</table>\n");
            // The L2CP table has four columns: a range label, two addresses and the disposition.
            sb.append("<table width=\"100%\" cellpadding=\"2\" cellspacing=\"5\" border=\"0\">\n");
            sb.append("<tr>\n");
            sb.append("<td nowrap=\"true\" align=\"left\"><b>Range</b></td>");
            sb.append("<td nowrap=\"true\" align=\"left\"><b>From Address</b></td>");
            sb.append("<td nowrap=\"true\" align=\"left\"><b>To Address</b></td>");
            sb.append("<td nowrap=\"true\" align=\"left\"><b>Disposition</b></td>");

            // L2CP rows are read in batches of up to 10, like the UNI rows of the service summary.
            AxxIterator l2cpIter = (AxxIterator)wfmData.getValue("UNI_L2CP_Settings");
            // l2cpRowBase holds the number of rows in earlier batches, so the range number can use
            // the row's overall position.
            int l2cpRowBase = 0;

            while (l2cpIter.hasNext())
            {
                Object[] next_n = l2cpIter.next_n(10);
                for (int i = 0; i < next_n.length; i++)
                {
                    AttributeList next_row = (AttributeList)next_n[i];

                    // Three cases follow: Use true prints a numbered range row; Use null prints an
                    // "Others" row with only the disposition; Use false prints nothing.
                    Boolean inUse = (Boolean)next_row.getValue("Use");

                    if (inUse != null && inUse.booleanValue() == true)
                    {
                        Integer fa = ((L2CPRangeMacAddress)next_row.getValue("From")).getValue();
                        Integer ta = ((L2CPRangeMacAddress)next_row.getValue("To")).getValue();
                        Object disp_value = next_row.getValue("Disposition");

                        // Only the low byte of each Integer survives byteValue; for example, 300
                        // keeps 300 & 0xFF = 44. ByteArray formats that byte, and the result is
                        // appended after the fixed five-byte prefix.
                        String fromAddr = "01:80:C2:00:00:" + (new ByteArray(new byte[] {fa.byteValue()}));
                        String toAddr = "01:80:C2:00:00:" + (new ByteArray(new byte[] {ta.byteValue()}));
                        String disp = Committable.prettyPrint(disp_value);

                        sb.append("<tr>");
                        // i is the index within the current batch of up to 10, offset by the rows
                        // of earlier batches, so numbering continues across batches. Unused rows
                        // still take an index; if row 2 is unused, the next used row shows "Range 3".
                        sb.append("<td nowrap=\"true\" align=\"left\">Range ").append(l2cpRowBase + i + 1).append("</td>");
                        sb.append("<td nowrap=\"true\" align=\"left\">").append(fromAddr).append("</td>");
                        sb.append("<td nowrap=\"true\" align=\"left\">").append(toAddr).append("</td>");
                        sb.append("<td nowrap=\"true\" align=\"left\">").append(disp).append("</td>");
                        sb.append("</tr>\n");
                    }
                    else if (inUse == null)
                    {
                        // The catch-all row takes no addresses, so both address cells show "---"
                        // and only its disposition is looked up.
                        Object others_disp_value = next_row.getValue("Disposition");
                        String others_disp = Committable.prettyPrint(others_disp_value);
                        sb.append("<tr>");
                        sb.append("<td nowrap=\"true\" align=\"left\">Others</td>");
                        sb.append("<td nowrap=\"true\" align=\"left\">---</td>");
                        sb.append("<td nowrap=\"true\" align=\"left\">---</td>");
                        sb.append("<td nowrap=\"true\" align=\"left\">").append(others_disp).append("</td>");
                        sb.append("</tr>\n");
                    }
                }
                // The base grows by the full batch length, including unused and "Others" rows,
                // which keeps the numbering tied to each row's position.
                l2cpRowBase += next_n.length;
            }
            // This closes the header row left open before the L2CP loop, along with the table.
            sb.append("</tr></table>\n");


        } catch (Exception e)
        {
            // As in the service summary, the exception is printed and the partial HTML is still
            // returned.
            e.printStackTrace();
        }
        htmlDoc = sb.toString();
        return htmlDoc;
    }
    
    /**
     * This is true when the model reports the "esrelx" feature as enabled. It is the only
     * condition that makes generateESSummary fill the CoS type and profile cells.
     */
    private static boolean supportsCoS(WFModel attrList)
    {
        return attrList.isFeatureEnabled("esrelx");
    }
}
