/*
 * Renders two HTML summaries from a workflow model: one for an Ethernet service with its selected
 * UNIs, and one for a single UNI. Both methods read named values from the WFModel and turn each
 * one into text through Committable.prettyPrint or an enum label. They append fixed table markup
 * to one StringBuffer and return its contents as a string. The service summary also writes the
 * current UNI into three model values before it reads the per-UNI tables keyed by that UNI, so it
 * changes model state while it runs. Any exception stops generation, and the markup built up to
 * that point is still returned.
 */
package no.dravivio.bs.esc.v1;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import no.dravivio.bs.esc.ESAttribute;
import no.dravivio.bs.esc.UNIContextAttribute;
import no.dravivio.bs.esc.UNISelectionTable;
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
 * Holds only static methods and keeps no state of its own; each call works only on the model
 * passed in.
 */
public class SummaryGenerator {
	

	
	
	
    /**
     * Builds the Ethernet service summary: a title, four basic settings, then one coloured block
     * per selected UNI. Each block holds that UNI's CE-VLAN mapping, rate limitation,
     * encapsulation and L2CP rows. The UNI blocks are built in separate buffers and kept in a
     * TreeMap keyed by the UNI's MOID. They are appended only after every selected row has been
     * read, so they appear in key order rather than selection order. Each UNI processed sets
     * EsCurrentUNI, EsCurrentBWPUNI and EsCurrentL2CPUNI in the model, and the last UNI read is
     * the one left set.
     */
    public static String generateESSummary(WFModel model) {
    	
    	

	        String htmlDoc = null;
	        // One buffer collects the whole page. The catch below does not clear it, so a failure
	        // part-way through returns a partial document.
	        StringBuffer sb = new StringBuffer();
	        try {
	        	
	        	
	        	
	        	// Display labels are paired by index with the model keys in basicAttName, so both
	        	// arrays must keep the same length and order. For example, index 2 pairs CE-VLAN
	        	// ID preservation with EsCeVlanPreservation.
	        	String[] basicAttLabels = new String[] { 
	        			
	        			"Service Name", 
	        			"Description",
	        			"CE-VLAN ID preservation",
	        			"CE-VLAN CoS preservation"
	        			};
		        
	        	
	        	
	        	String[] basicAttName = new String[] { 
	        			
	        			"EsName", 
	        			"EsDescription",
	        			"EsCeVlanPreservation",
	        			"EsCeCosPreservation" 
	        			};
	        	
	        	
		        
	        	
	        	
	            // Base table
		        //==========================================================================================================
	        	
	            sb.append("<html>\n");
	            sb.append("<body>\n");
	        	
	            // Title
	            sb.append("<table cellpadding=\"1\" cellspacing=\"0\" bgcolor=\"#8CABC8\" width=\"100%\" border=\"0\">\n");
	            sb.append("<tr>\n<td width=\"100%\"><font color=\"#FFFFFF\"><b>Ethernet Service Summary</b></font></td>\n</tr>\n");
	            sb.append("</table>\n");
	            
	            // Basic Settings
		        //===========
	            sb.append("<table cellpadding=\"1\" cellspacing=\"0\" bgcolor=\"#EEF3F8\" width=\"100%\" border=\"0\">\n");
	            sb.append("<tr>\n<td><font><b>Basic Settings</b></font></td>\n</tr>\n");
	            sb.append("</table>\n");
	            
	            sb.append("<table width=\"100%\" cellpadding=\"2\" cellspacing=\"5\" border=\"0\">\n");
	            
	            // A null model value skips prettyPrint and leaves an empty cell, so a missing
	            // setting still produces its labelled row.
	            for (int i = 0; i < basicAttName.length; i++) {
	                String pretty="";
	                Object value = model.getValue(basicAttName[i]);
	                if (value != null)
	                    pretty=Committable.prettyPrint(value);
	                sb.append("<tr>\n");
	                sb.append("<td nowrap=\"true\" align=\"left\" width=\"30%\"><b>").append(basicAttLabels[i]).append("</b></td>\n");
	                sb.append("<td nowrap=\"true\" align=\"left\">").append(pretty).append("</td>\n");
	                sb.append("</tr>\n");
	            }
	            sb.append("</table>\n");

	            
	            
	         // Create table with included UNIs
		     //================================
		        //==========================================================================================================
	            sb.append("<table cellpadding=\"1\" cellspacing=\"0\" bgcolor=\"#EEF3F8\" width=\"100%\" border=\"0\">\n");
	            sb.append("<tr>\n<td><font><b>Included UNIs</b></font></td>\n</tr>\n");
	            sb.append("</table>\n");
	         	
	         	String[] tableColors = null;
		        	
	         	// Alternating background colours of the UNI tables
	         	String row1Bg			= "#FFFFFF";
	         	String row2Bg      		= "#F8F8F8";
	         	
	         	// Index 0 or 1 is picked by the UNI counter modulo 2 when the finished UNI blocks
	         	// are appended at the end.
	         	tableColors = new String[] { row1Bg, row2Bg };

	            
	            // This table and its first row stay open while the UNI blocks are collected; they
	            // are closed only after the blocks have been appended.
	            sb.append("<table width=\"100%\" cellpadding=\"2\" cellspacing=\"5\" border=\"0\">\n");	          
	            sb.append("<tr>\n");
	            
	            // Maps each UNI's MOID to its finished HTML buffer. With no comparator, the keys'
	            // natural ordering sets the output order, and a UNI that appears twice keeps only
	            // the buffer put last.
	            TreeMap uniInfoHolder = new TreeMap();
	            // The value of the selected-UNI attribute is used as an iterator of AttributeList
	            // rows. It is read up to ten rows per next_n call until hasNext is false.
	            UNISelectionTable selected = (UNISelectionTable) model.getAttribute("EsSelectedUnis");
	            AxxIterator rows = (AxxIterator) selected.getValue();
	            while(rows.hasNext()) {
		            
	                // next_n can return fewer than ten entries, so the inner loop runs over the
	                // length actually returned.
	                Object[] next_n = rows.next_n(10);
	                for (int i = 0; i < next_n.length; i++) {
	                	
	                	StringBuffer uniSb = new StringBuffer();
	                	
		                // Each selection row carries its own Id and a UNI enum. Before the UNI's
		                // details are read, the row Id is written into EsCurrentUNI and
		                // EsCurrentBWPUNI and the UNI label into EsCurrentL2CPUNI, replacing the
		                // previous UNI's values.
		                AttributeList next = (AttributeList) next_n[i];
		                
		                // EVC Summary.
		                model.set("EsCurrentUNI", next.getValue("Id"));
		                
		                // EVC BWP filter.
		                model.set("EsCurrentBWPUNI", next.getValue("Id"));	                
		                
		                // The UNI value must be an AxxAttributeListEnum whose label is itself an
		                // AttributeList of the UNI's attributes. Every attribute of that list is
		                // printed in the heading below.
		                AxxAttributeListEnum uniInfo = (AxxAttributeListEnum) next.getValue("UNI");
		                AttributeList uniData = (AttributeList) uniInfo.getLabel();
		                // This MOID comes from the UNI data, not from the selection row. It is the
		                // key for every per-UNI map lookup below and for uniInfoHolder.
		                MOID currentUNI = ((MOID)uniData.getValue("Id"));
		                
		                // L2CP Summary.
		                model.set("EsCurrentL2CPUNI", uniInfo.getLabel());
		                
		                String UNI_INFO = "";
		                // Every attribute of the UNI is printed, each followed by a non-breaking
		                // space. Two values "A" and "B" give "A&nbsp;B&nbsp;".
		                for (int j = 0; j < uniData.size(); j++) {
		                	
		                  String pretty = Committable.prettyPrint(uniData.getAttribute(j).getValue());	                  
		                  UNI_INFO += pretty + "&nbsp;";
		                  
		                }
		                
		                // The heading is the joined attribute string, shown bold in one full-width
		                // cell and followed by an empty row as a spacer.
		                uniSb.append("<tr>\n");
		                uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"100%\"><b>" + UNI_INFO + "</b></td>\n");
		                uniSb.append("</tr>\n");	                
		                uniSb.append("<tr></tr>\n");
		                
		                
		                
		                //  Create table with CE-VLAN settings for each UNI
		    	        //================================================
		    	        //==========================================================================================================
		                
		                UNIContextAttribute defCeVlanUse = (UNIContextAttribute) model.getAttribute("EsUniDefaultCeVlansEnabled");
		                // Both defaults are per-UNI attributes read further down with
		                // getValue(currentUNI). The use flag is concatenated as it is, so a null
		                // prints as the text null, while the service id goes through prettyPrint.
		                UNIContextAttribute defServiceId = (UNIContextAttribute) model.getAttribute("EsUniDefaultCeVlansServiceId");
		                
		                ESAttribute ceVlanTbl = (ESAttribute) model.getAttribute("EsUniCeVlans");
		                ceVlanTbl.getValue();
		                // The add map of EsUniCeVlans is keyed by UNI MOID and holds a map of rows
		                // for each UNI. An entry for currentUNI must exist; without one the values
		                // call throws and the outer catch ends the summary. Rows keep the inner
		                // map's iteration order, unlike the BWP and L2CP rows, which are re-sorted
		                // below.
		                Map current = (Map) ceVlanTbl.getAddMap().get(currentUNI);
		                Object[] rowData = current.values().toArray();
		                
		                // Each CE-VLAN row becomes three printed columns: from id, to id and
		                // service id. With no rows, the ranges table below shows only its header.
		                String[][] CE_VLAN_DATA = new String[rowData.length][3];
		                
		                for(int j = 0; j < rowData.length; j++){
		                	AttributeList row = (AttributeList)rowData[j];
		        			CE_VLAN_DATA[j][0] = Committable.prettyPrint(row.getValue("FromCeVlanId"));
		        			CE_VLAN_DATA[j][1] = Committable.prettyPrint(row.getValue("ToCeVlanId"));
		        			CE_VLAN_DATA[j][2] = Committable.prettyPrint(row.getValue("ServiceId"));
		        		}		                
		                
		                // Each section is its own nested table wrapped in a row of the UNI buffer,
		                // so the sections stack vertically inside the coloured block.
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
		                uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"70%\">" + defCeVlanUse.getValue(currentUNI) + "</td>\n");
		                uniSb.append("</tr>\n");
		                uniSb.append("</table>\n");                
		                uniSb.append("</tr>\n");

		                
		                uniSb.append("<tr>\n");
		        		uniSb.append("<table width=\"100%\" cellpadding=\"1\" cellspacing=\"2\" border=\"0\">\n");		                		                
		                uniSb.append("<tr>\n");
		                uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"10%\"></td>\n");
		                uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"20%\">Default Service Id</td>\n");	                
		                uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"70%\">" + Committable.prettyPrint(defServiceId.getValue(currentUNI)) + "</td>\n");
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
		                
		                // Rows are printed in the order they were collected, each preceded by an
		                // empty indent cell that lines up with the header's spacer column.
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
		                uniSb.append("<tr></tr>\n");
		                
		                
		                
		                //  Create table with Target Rate Limitation settings for each UNI
		    	        //================================================
		    	        //==========================================================================================================
		    	        
		                String trlTxt = Committable.prettyPrint(next.getValue("TargetRateLimitation"));
		                // The rate limitation is shown here as printed text and is read again
		                // below as an AxxEnum to choose the detail layout.
		                String targetInfo = "Target Rate Limitation : " + trlTxt;
		            		
	            		// The CoS texts stay empty, and so do their cells, unless the feature
	            		// check passes.
	            		String cosTypeInfo = "";
	            		String cosProfIno = "";
	            		AxxEnum costype_value = null;
	            		
	            		// CosType and CosProfile are read only when supportsCoS is true. A CosType
	            		// whose value() is 999 blanks both texts, so neither the type nor the
	            		// profile is shown for that UNI.
	            		if (supportsCoS(model)) {
		            		String costTxt = Committable.prettyPrint(next.getValue("CosType"));
		            		String cospTxt = Committable.prettyPrint(next.getValue("CosProfile"));
		            		costype_value = (AxxEnum) next.getValue("CosType");
		            		
		            		cosTypeInfo = costype_value.value() == 999 ? "" : "CoS Type : " + costTxt;
		            		cosProfIno = costype_value.value() == 999 ? "" : "CoS Profile : " + cospTxt;	            		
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
		                		    	
		                
		                // Starts as an empty array so TRL_DATA is never null; each branch below
		                // replaces it.
		                String[][] TRL_DATA = new String[0][2];
		                
		                // Picks the renderer: false gives two label and value columns, true gives
		                // the Group, BWP and CTP table with three columns.
		                boolean trl_as_table=false;
		                
		                // Values 1 and 3 select the fixed two-row ingress layout built from the
		                // selection row's own attributes. Every other value reads per-CoS rows
		                // from EsUNI_BWP_COS.
		                AxxEnum trl_level = (AxxEnum) next.getValue("TargetRateLimitation");
		                if(   trl_level.value() == 1
		                   || trl_level.value() == 3){		                
		              
			                // Ingress-VLAN
			        		//============
				    		
		        			TRL_DATA = new String[2][2];

			    		    // The two fixed rows are the ingress bandwidth profile and the ingress
			    		    // colour-to-priority mapping, each printed with prettyPrint.
			    		    TRL_DATA[0][0] = "Ingress BWP";		                
			    		    TRL_DATA[0][1] = Committable.prettyPrint(next.getValue("IngressBandwidthProfile"));		                
			    		    
			    		    TRL_DATA[1][0] = "Ingress CTP";
			    		    TRL_DATA[1][1] = Committable.prettyPrint(next.getValue("IngressColourToPriorityMapping"));
		    		    
		                }else{
		                	
		                   // COS based
		                   //==============================================
					    
		                   ES_BWPCosSettingsImpl bwpCosTbl = (ES_BWPCosSettingsImpl) model.getAttribute("EsUNI_BWP_COS");
		                   // As with the CE-VLAN table, the add-map entry for currentUNI holds
		                   // this UNI's rows and must be present.
		                   bwpCosTbl.getValue();
		                   Map bwpForUni = (Map) bwpCosTbl.getAddMap().get(currentUNI);
		                   
		                   Object[] bwpRowData = bwpForUni.values().toArray();
		                   

		                   // The sort key is "a" for ingress and "z" for any other direction,
		                   // followed by the CoS group text. For example, ingress group "1" gives
		                   // key "a1" and label "Ingress 1", while egress group "0" gives "z0" and
		                   // "Egress 0". All ingress rows therefore come before egress rows, each
		                   // ordered by group string. Two rows with the same direction and group
		                   // share a key, and only the later one is kept.
		                   TreeMap sortedBwpRows = new TreeMap();
		                   
		                   for(int j = 0; j < bwpRowData.length; j++){		                	   
		                	   AttributeList row = (AttributeList)bwpRowData[j];
		                	   
		                	   String dir          = Committable.prettyPrint(row.getValue("Direction"));
		                	   String group        = Committable.prettyPrint(row.getValue("CosTypeValues"));
		                	   String bwprof       = Committable.prettyPrint(row.getValue("Bandwidth"));
		                	   String ctpprof      = Committable.prettyPrint(row.getValue("ColourToPriorityMapping"));
		                	   
		                	   String key        = dir.equals("ingress") ? "a" : "z";
		                       String dir_group  = dir.equals("ingress") ? "Ingress " : "Egress ";

		                	   key        += group;
		                	   dir_group  += group;
		                	   
		               		   String[] data = new String[] {dir_group,bwprof,ctpprof};
		               		   
		               		   sortedBwpRows.put(key, data);		               		   
		                   }
		                   
		                   
		                   // The sized String[][] is passed to toArray so the result has the
		                   // element type the cast needs. Each value is the three-element String[]
		                   // built above.
		                   TRL_DATA = new String[sortedBwpRows.values().size()][3];
		                   TRL_DATA = (String[][]) sortedBwpRows.values().toArray(TRL_DATA);		                   
		                   trl_as_table=true;		                   		               
		                   
		                }
		                
		                // The two-column layout prints only TRL_DATA[j][0] and [1]. It is reached
		                // only from the 1-or-3 branch, whose rows have exactly two entries.
		                if(trl_as_table==false){
			                
		        			uniSb.append("<tr>\n");		                
		        			uniSb.append("<table width=\"100%\" cellpadding=\"1\" cellspacing=\"2\" border=\"0\">\n");
		        			for(int j = 0; j < TRL_DATA.length; j++){
		        				
		        				uniSb.append("<tr>\n");		                
		        				uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"10%\"></td>\n");
		        				uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"20%\">" + TRL_DATA[j][0] + "</td>\n");
		        				uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"20%\">" + TRL_DATA[j][1] + "</td>\n");		                
		        				uniSb.append("</tr>\n");		                
		        			}
		        			uniSb.append("</table>\n");
		        			uniSb.append("</tr>\n");
		                    
		                }else{
		        			// The CoS layout prints all three columns of each sorted row under the
		        			// Group, BWP and CTP headings.
		        			uniSb.append("<tr>\n");		                
		        			uniSb.append("<table width=\"100%\" cellpadding=\"1\" cellspacing=\"2\" border=\"0\">\n");
		        			
		        			uniSb.append("<tr>\n");		                
		        			uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"10%\"></td>\n");
		        			uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"20%\">Group</td>\n");
		        			uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"20%\">BWP</td>\n");
		        			uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"50%\">CTP</td>\n");		                
		        			uniSb.append("</tr>\n");

		        			for(int j = 0; j < TRL_DATA.length; j++){
		        				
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
		                
		                // An empty row separates the rate limitation section from the
		                // encapsulation section.
		                uniSb.append("<tr></tr>\n");	                
		                		    	

		                
		                // Encapsulation Settings
			    	    //===================================================================
		    	        //==========================================================================================================
		    	        
		                String encapTyp = Committable.prettyPrint(next.getValue("Encapsulation"));
		                // Encapsulation type and label come from the selection row and are shown
		                // side by side with fixed Type and Label prefixes.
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
		                

		    	        // L2CP Settings
		    	        //===================================================================
		    	        //==========================================================================================================

		    	        TreeMap sorted_l2cp_rows = new TreeMap();

		                // L2CP rows for the UNI come from the add map of FCP_L2CP_Settings, again
		                // keyed by currentUNI. They are re-sorted in a TreeMap keyed by the
		                // printed protocol text, so two rows with the same protocol text keep only
		                // the later disposition.
		                ESAttribute evcL2cpTbl = (ESAttribute) model.getAttribute("FCP_L2CP_Settings");
		                evcL2cpTbl.getValue();
		                Map current_l2cp = (Map) evcL2cpTbl.getAddMap().get(currentUNI);
		                
		                Object[] l2cp_rowData = current_l2cp.values().toArray();
		                
		                for(int j = 0; j < l2cp_rowData.length; j++){
		                	AttributeList row = (AttributeList)l2cp_rowData[j];

		                	String range = Committable.prettyPrint(row.getValue("Protocol"));
		                	String disp  = Committable.prettyPrint(row.getValue("Disposition"));		                	
		                	String[] data = new String[] {range, disp};
		                	
		                	sorted_l2cp_rows.put(range, data);
		                	
		        		}
		                
		                // This uses the same sized-array toArray as the BWP rows; each element is
		                // a two-element array of protocol and disposition.
		                String[][] L2CP_DATA = new String[sorted_l2cp_rows.values().size()][2];
		                L2CP_DATA = (String[][]) sorted_l2cp_rows.values().toArray(L2CP_DATA);

		                		        		
		        		uniSb.append("<tr>\n");		                
		        		uniSb.append("<table width=\"100%\" cellpadding=\"1\" cellspacing=\"2\" border=\"0\">\n");
		        		
		        		uniSb.append("<tr>\n");
		                uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"2%\"></td>\n");
		                uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"98%\">EVC L2CP Settings</td>\n");
		                uniSb.append("</tr>\n");
		                
		                uniSb.append("</table>\n");		                
		                uniSb.append("</tr>\n");
		                
		                
		        		uniSb.append("<tr>\n");		                
		        		uniSb.append("<table width=\"100%\" cellpadding=\"1\" cellspacing=\"2\" border=\"0\">\n");
		        		
		        		// An empty L2CP list still yields one row reading No data, so the section
		        		// never appears blank.
		        		if(L2CP_DATA.length > 0){
			                for (int j = 0; j < L2CP_DATA.length; j++) {
	
			                	uniSb.append("<tr>\n");		                	
			                	uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"10%\"></td>\n");
			                	uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"20%\">" + L2CP_DATA[j][0] + "</td>\n");
			                	uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"20%\">" + L2CP_DATA[j][1] + "</td>\n");
			                	uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"50%\"></td>\n");		                	
			                	uniSb.append("</tr>\n");
			                	
			                }		        			
		        		}else{
		        			uniSb.append("<tr>\n");		                	
		        			uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"10%\"></td>\n");
		        			uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"20%\">No data</td>\n");
		        			uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"20%\"></td>\n");
		        			uniSb.append("<td nowrap=\"true\" align=\"left\" width=\"50%\"></td>\n");		                	
		        			uniSb.append("</tr>\n");		        			
		        		}
		                
		                uniSb.append("</table>\n");
		                
		    	        
		                uniSb.append("</tr>\n");		                
		                uniSb.append("<tr></tr>\n");


		    	        // Add UNI Information to the map, sorted by UNI.
		    	        //===================================================================
		    	        //==========================================================================================================

		                uniInfoHolder.put(currentUNI, uniSb);
		                
		                
	                }
	               
	            } // end while   
	      	
	            
	            // Append UNIs to output
	    	    //===================================================================
	        	
	            Iterator uniInfoIter = uniInfoHolder.values().iterator();
	            // Counts the appended blocks so colours alternate by position. The first block
	            // gets #FFFFFF, the second #F8F8F8 and the third #FFFFFF again. The colour follows
	            // sorted order, not selection order.
	            int uniCnt=0;
	            while (uniInfoIter.hasNext()) {
	                
	                StringBuffer b = (StringBuffer)uniInfoIter.next();
	                int colSelect = uniCnt%2;
	                String clr = tableColors[colSelect];
	                
	                // Each UNI buffer is wrapped in its own table that carries the chosen
	                // background colour.
	                sb.append("<table width=\"100%\" cellpadding=\"1\" cellspacing=\"2\" bgcolor=\""+clr+"\" border=\"0\">\n");	                
	                sb.append(b.toString());
	                sb.append("</table>\n");
	                uniCnt++;
	            }
	                           
	            
	            // Closes the row and table that were opened before the UNI loop.
	            sb.append("</tr>\n");
		        sb.append("</table>\n");



	        sb.append("</html>\n</body>\n");
	
	        } catch (Exception e) {
	            // Any exception, such as a failed cast or a null lookup in the model, is printed
	            // and swallowed. The method then returns whatever markup had already been
	            // appended.
	            e.printStackTrace();
	        }
	 	        
	        htmlDoc = sb.toString();
	        return htmlDoc;
    }
  

    
    
    
    
    
    
	
	/**
	 * Builds the UNI summary page: a title, basic settings with optional port layer and flow
	 * classification rows, broadcast and multicast storm protection, and the UNI's L2CP ranges. It
	 * only reads from the model and sets no model values. Rows follow fixed order and iterator
	 * order, with no sorting.
	 */
	public static String generateUNISummary(WFModel model) {
    	
    	

        String htmlDoc = null;
        StringBuffer sb = new StringBuffer();
        try {
        	
        	
        	// Display labels are paired by index with the model keys in basicAttName below; both
        	// arrays must stay the same length and in matching order.
        	String[] basicAttLabels = new String[] { 
        			
        			"UNI Name", 
        			"UNI Port",
        			"Untagged VLAN ID",
        			"Service Multiplexing/Bundling"
        			};
	        
        	
        	
        	String[] basicAttName = new String[] { 
        			
        			"UniName", 
        			"UniPortValue",
        			"UniUntaggedVlan",
        			"UniBundling" 
        			};
        	
        	
	        
        	
        	
            // Base table
	        //==========================================================================================================
        	
            sb.append("<html>\n<body>\n");
        	
            // Title
            sb.append("<table cellpadding=\"1\" cellspacing=\"0\" bgcolor=\"#8CABC8\" width=\"100%\" border=\"0\">\n");
            sb.append("<tr>\n<td width=\"100%\"><font color=\"#FFFFFF\"><b>UNI Summary</b></font></td>\n</tr>\n");
            sb.append("</table>\n");
            
            
            // Basic Settings
	        //===========
            
            sb.append("<table cellpadding=\"1\" cellspacing=\"0\" bgcolor=\"#EEF3F8\" width=\"100%\" border=\"0\">\n");
            sb.append("<tr>\n<td><font><b>Basic Settings</b></font></td>\n</tr>\n");
            sb.append("</table>\n");
                        
            sb.append("<table width=\"100%\" cellpadding=\"2\" cellspacing=\"5\" border=\"0\">\n");

            
            // System port layer
            Boolean edit_layer = (Boolean) model.getValue("UniEditLayer");
            // The Port Layer row appears only when UniEditLayer is true. The Boolean is unboxed,
            // so a null value throws and the outer catch ends the page at this point.
            if (edit_layer) {
            
                Object value = model.getValue("UniLayer");

                sb.append("<tr>\n");
	            sb.append("<td nowrap=\"true\" align=\"left\" width=\"30%\"><b>").append("Port Layer").append("</b></td>\n");
	            sb.append("<td nowrap=\"true\" align=\"left\">").append(Committable.prettyPrint(value)).append("</td>\n");
	            sb.append("</tr>\n");
            }
            
            // As in the service summary, a null value gives an empty cell rather than skipping the
            // row.
            for (int i = 0; i < basicAttName.length; i++) {
                String pretty="";
                Object value = model.getValue(basicAttName[i]);
                if (value != null){
                    pretty=Committable.prettyPrint(value);
                }
                sb.append("<tr>\n");
                sb.append("<td nowrap=\"true\" align=\"left\" width=\"30%\"><b>").append(basicAttLabels[i]).append("</b></td>\n");
                sb.append("<td nowrap=\"true\" align=\"left\">").append(pretty).append("</td>\n");
                sb.append("</tr>\n");
            }
            
            
            String def_pri_value = "";
            // Default port priority is shown by its enum label rather than through prettyPrint. It
            // always follows the four basic rows, so the value must be a non-null AxxEnum.
            AxxEnum def_pri_enum = (AxxEnum) model.getValue("UniDefaultPortPriority");
            def_pri_value=def_pri_enum.getLabel();
            
            sb.append("<tr>\n");
            sb.append("<td nowrap=\"true\" align=\"left\" width=\"30%\"><b>Default Port Priority</b></td>\n");
            sb.append("<td nowrap=\"true\" align=\"left\">").append(def_pri_value).append("</td>\n");
            sb.append("</tr>\n");
            

            // System flow classification
            Boolean edit_flowclass = (Boolean) model.getValue("SystemFlowClassification");
            // The Flow Classification row appears only when SystemFlowClassification is true, with
            // the same unboxing rule as the port layer flag.
            if (edit_flowclass) {

                Object value = model.getValue("UniFlowClassification");

                sb.append("<tr>\n");
	            sb.append("<td nowrap=\"true\" align=\"left\" width=\"30%\"><b>").append("Flow Classification").append("</b></td>\n");
	            sb.append("<td nowrap=\"true\" align=\"left\">").append(Committable.prettyPrint(value)).append("</td>\n");
	            sb.append("</tr>\n");		            
            }
            
            sb.append("</table>\n");
            
            
            
	        // Storm Protection
	        //==========================================================================================================
            
	        sb.append("<table cellpadding=\"1\" cellspacing=\"0\" bgcolor=\"#EEF3F8\" width=\"100%\" border=\"0\">\n");
	        sb.append("<tr>\n<td><font><b>Storm Protection Settings</b></font></td>\n</tr>\n");
	        sb.append("</table>\n");                
	        
	        //==========================================================================================================
            
            sb.append("<table width=\"100%\" cellpadding=\"2\" cellspacing=\"5\" border=\"0\">\n");	          
            // The header row has three cells: an empty one above the protocol labels, then Enabled
            // and Max packets.
            sb.append("<tr>\n");
            sb.append("<td nowrap=\"true\" align=\"left\"><b></b></td>");
            sb.append("<td nowrap=\"true\" align=\"left\"><b>Enabled</b></td>");            
            sb.append("<td nowrap=\"true\" align=\"left\"><b>Max packets</b></td>");
                        
            // Both flags are unboxed through booleanValue and printed as yes or no. The max packet
            // counts are printed whether or not protection is on.
            Boolean bscp_enabled_val = (Boolean) model.getValue("UniBcStormProtection");
            Boolean mscp_enabled_val = (Boolean) model.getValue("UniMcStormProtection");
            
            String bcsp_enabled = bscp_enabled_val.booleanValue() ? "yes" : "no";
            String mcsp_enabled = mscp_enabled_val.booleanValue() ? "yes" : "no";
            
            String bcsp_maxpkts = Committable.prettyPrint(model.getValue("UniBcMaxPackets"));
            String mcsp_maxpkts = Committable.prettyPrint(model.getValue("UniMcMaxPackets"));
            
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
	        
	        
	        // UNI L2CP Settings
	        //==========================================================================================================
	        
  	        sb.append("<table cellpadding=\"1\" cellspacing=\"0\" bgcolor=\"#EEF3F8\" width=\"100%\" border=\"0\">\n");
            sb.append("<tr>\n<td><font><b>L2CP Settings</b></font></td>\n</tr>\n");
            sb.append("</table>\n");                
            
	        
            // The header columns are Range, From Address, To Address and Disposition; each data
            // row below fills the same four cells.
            sb.append("<table width=\"100%\" cellpadding=\"2\" cellspacing=\"5\" border=\"0\">\n");	          
            sb.append("<tr>\n");
            sb.append("<td nowrap=\"true\" align=\"left\"><b>Range</b></td>");
            sb.append("<td nowrap=\"true\" align=\"left\"><b>From Address</b></td>");
            sb.append("<td nowrap=\"true\" align=\"left\"><b>To Address</b></td>");
            sb.append("<td nowrap=\"true\" align=\"left\"><b>Disposition</b></td>");
            
            // UNI_L2CP_Settings is read as an iterator of rows, fetched ten at a time like the UNI
            // selection in the service summary.
            AxxIterator l2cpIter = (AxxIterator) model.getValue("UNI_L2CP_Settings");
            int l2cpRowBase = 0;
            
            while(l2cpIter.hasNext()){
            
	           Object[] next_n = l2cpIter.next_n(10);
	           for (int i = 0; i < next_n.length; i++) {
	               AttributeList next_row = (AttributeList) next_n[i];
	                
	               // The Use flag selects one of three outcomes. True prints a numbered range row,
	               // null prints the Others row with only a disposition, and false prints nothing
	               // for that row.
	               Boolean inUse = (Boolean) next_row.getValue("Use");	                
	               
	               if(inUse != null && inUse.booleanValue()){
		               // From and To hold integers that byteValue narrows to their low eight bits.
		               // Each is appended as a one-byte ByteArray after a fixed address prefix, so
		               // values above 255 wrap; for example, 256 gives the same byte as 0.
		               Integer fa = ((L2CPRangeMacAddress)next_row.getValue("From")).getValue();
		               Integer ta = ((L2CPRangeMacAddress)next_row.getValue("To")).getValue();
		               
		               Object disp_value = next_row.getValue("Disposition");
		               
		               String fromAddr = "01:80:C2:00:00:" + new ByteArray(new byte[]{fa.byteValue()});
		               String toAddr = "01:80:C2:00:00:" + new ByteArray(new byte[]{ta.byteValue()});
		               
		               String disp   = Committable.prettyPrint(disp_value);
		               
	                   sb.append("<tr>");
	                   // The number is the row's index among all rows read, plus one, so it goes on
	                   // across batches and also counts rows that were skipped. For example, the
	                   // 12th row read is shown as "Range 12".
	                   sb.append("<td nowrap=\"true\" align=\"left\">Range " + (l2cpRowBase + i + 1) + "</td>");
	                   sb.append("<td nowrap=\"true\" align=\"left\">" + fromAddr + "</td>");
	                   sb.append("<td nowrap=\"true\" align=\"left\">" + toAddr + "</td>");
	                   sb.append("<td nowrap=\"true\" align=\"left\">" + disp + "</td>");
	                   sb.append("</tr>\n");
	               }else if(inUse == null){
	            	   
	                   Object others_disp_value = next_row.getValue("Disposition");
	                   String others_disp   = Committable.prettyPrint(others_disp_value);
	                   sb.append("<tr>");
	                   sb.append("<td nowrap=\"true\" align=\"left\">Others</td>");
	                   sb.append("<td nowrap=\"true\" align=\"left\">---</td>");
	                   sb.append("<td nowrap=\"true\" align=\"left\">---</td>");
	                   sb.append("<td nowrap=\"true\" align=\"left\">" + others_disp + "</td>");
	                   sb.append("</tr>\n");
	            	   
	               }               
	            }
	            // For example, batches of 10 and then 3 rows leave the base at 10 for the second
	            // batch and at 13 at the end.
	            l2cpRowBase += next_n.length;
            }	            
            
            // Closes the L2CP table, including the header row that was opened above the data rows.
            sb.append("</tr></table>\n");            
        
        } catch (Exception e) {
            // As in the service summary, a failure anywhere is printed and the partial page built
            // so far is returned.
            e.printStackTrace();
        }
        
        htmlDoc = sb.toString();
        return htmlDoc;
        
    }

	/**
	 * Reports whether the model has the esrelx feature enabled. generateESSummary uses it to
	 * decide whether CosType and CosProfile are read and shown for each UNI.
	 */
	private static boolean supportsCoS(WFModel model) {
		boolean isCosEnabled = model.isFeatureEnabled("esrelx");
		
		return isCosEnabled;		
	}
  
}
