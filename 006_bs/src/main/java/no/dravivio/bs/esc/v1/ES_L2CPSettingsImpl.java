/*
 * Builds the L2CP settings table for the UNI chosen in the model value "EsCurrentL2CPUNI". On the
 * first load for a UNI it reads that UNI's Layer, its L2cpRange table and its
 * Layer2ControlProtocolUNI table from the management server. Each protocol row with a disposition
 * becomes an AttributeList holding Id, Protocol, a remapped EVC disposition and a MAC range
 * string. The rows are cached in the inherited uniDataMap under the UNI MOID, so later loads reuse
 * them without reading the network again. Range strings come from resolveRangeInfo, which hands
 * protocol value 4 to resolveOthers to list the gaps in 0x00–0xFF.
 */
package no.dravivio.bs.esc.v1;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import no.dravivio.bs.esc.ESAttribute;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.common.EmptyIterator;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.ByteArray;
import no.dravivio.im.tech.es.L2CPRangeMacAddress;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AxxMBTableMBean;
import no.dravivio.mgt.MBeanProxy;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MoAttributeList;
import no.dravivio.mgt.TableRef;

/**
 * Class where settings for L2CP protocols on the selected UNI is implemented.
 * This entry contains a table of the settings which can be set for the UNI
 * <ul>
 * <li> Layer2ControlProtocolUNI - Selected protokoll table
 * <li> L2cpRange -  Mac range information for the selected protokoll
 * </ul>
 * <i>Resposible colnames:</i> Id, Protocol, disposition, RangeInfo
 */
public class ES_L2CPSettingsImpl extends UNIContextTable implements ESAttribute
{
	/**
	 * Enumeration names for the EVC-side disposition built in readRowsFromUNI; in each L1/L2 or
	 * PEER/FWD pair, the choice depends on whether the UNI Layer value is 1.
	 */
	private static final String EVC_DISP_ENUM_L1 = "EVC_L2_CONTROL_PROT_DISP_L1";
	private static final String EVC_DISP_ENUM_L2 = "EVC_L2_CONTROL_PROT_DISP_L2";
	private static final String EVC_DISP_DISCARD_ENUM = "EVC_L2_CONTROL_PROT_DISP_DISCARD";
	private static final String EVC_DISP_PEER_ENUM = "EVC_L2_CONTROL_PROT_DISP_PEER";
	private static final String EVC_DISP_PEER_FWD = "EVC_L2_CONTROL_PROT_DISP_FWD";
	private static final String ATTS_ID = "Id";
	private static final String ATTS_PROT = "Protocol";
	private static final String ATTS_DISP = "Disposition";
	private static final String ATTS_RNG = "RangeInfo";
	/**
	 * NE_ names are tables and columns on the UNI in the management server; the ATTS_ names above
	 * are the keys of the rows this table returns.
	 */
	private static final String NE_ATTS_L2CP_RANGE_TABLE = "L2cpRange";
	private static final String NE_ATTS_RANGE_FROM = "From";
	private static final String NE_ATTS_RANGE_TO = "To";
	private static final String NE_ATTS_RANGE_ID = "Range";
	private static final String NE_ATTS_PROT = "Protocol";
	private static final String NE_ATTS_DISP = "Disposition";
	private static final String NE_ATTS_L2CP_TABLE = "Layer2ControlProtocolUNI";
	/**
	 * UNI Disposition values mapped explicitly in readRowsFromUNI; every other value takes the
	 * tunnel case, whose EVC value is DISP_TUNNEL.
	 */
	private static final int DISCARD_BY_UNI = 1;
	private static final int PEER_BY_UNI = 2;
	private static final int DISP_TUNNEL = 2;
	/**
	 * RangeInfo is not listed, so getAllColumnNames reports three columns even though each row
	 * also carries ATTS_RNG.
	 */
	private String[] columns = new String[] {ATTS_ID, ATTS_PROT, ATTS_DISP};
		
	/**
	 * Constructor taking action and attribute name.
	 * 
	 * @param name The atrribute name
	 * @param act The action name
	 */
	public ES_L2CPSettingsImpl(String name, String act)
	{
		super(name, act);
	}

	@Override
	protected String getRowClassname()
	{
		return "dummy";
	}

	/**
	 * Returns all columns
	 * 
	 * @return List
	 */
	public List getAllColumnNames()
	{
		return Arrays.asList(columns);
	}
	
	/**
	 * Returns the label of the attribute
	 * 
	 * @return String
	 */
	public String getLabel()
	{
		return "L2CP settings for EVCs";
	}
	
	/**
	 * Returns the MOID of the UNI currently selected for L2CP settings, or null.
	 * 
	 * @see no.dravivio.bs.esc.v1.UNIContextTable#getCurrentSelectedUNI()
	 */
	@Override
	protected Object getCurrentSelectedUNI()
	{
		// Any model value other than an AttributeList, including null, yields null here, and
		// loadTable then returns an empty iterator.
		Object currentSelection  = getModel().getValue("EsCurrentL2CPUNI");
		if(currentSelection instanceof AttributeList)
		{
			return (MOID)((AttributeList) currentSelection).getValue(ATTS_ID);
		}
		return null;
	}
	
	/**
	 * Overriden loadTable-method.....<br>
	 * If no UNI is selected, an empty iterator is returned.
	 * 
	 * @return AxxIterator
	 */
	@Override
	protected AxxIterator loadTable()
	{
		// Stays the empty iterator unless the selection is a MOID.
		Object o  = new EmptyIterator();
		Object currentSelection  = getCurrentSelectedUNI();
		
		if(currentSelection instanceof MOID)
		{
			MOID selectedUNI = (MOID) currentSelection;
			// readRowsFromUNI returns an empty map when reading fails, and that map is cached like
			// any other, so that UNI shows no rows on later loads too.
			Map uniRows =  (Map) uniDataMap.get(selectedUNI);
			if(uniRows==null)
			{
				HashMap pass_to_evc_rows = readRowsFromUNI(selectedUNI);
				uniDataMap.put(selectedUNI, pass_to_evc_rows);
				o=  new AxxIteratorWrapper(pass_to_evc_rows.values());
			}
			else
			{
				o = new AxxIteratorWrapper(uniRows.values());
			}
		}
		return (AxxIterator) o;
	}
	
	/**
	 * Reads rows from the network.
	 * Reads data from tables 'L2cpRange' and 'Layer2ControlProtocolUNI', and converts from
	 * UNI data to EVC(this) settings
	 * 
	 * @param selectedUNI MOID
	 * @return HashMap
	 */
	private HashMap readRowsFromUNI(MOID selectedUNI)
	{
		HashMap holder = new HashMap();
		try
		{
			// Read before both tables; a null Layer is treated the same as any value other than 1.
			AxxEnum layer = (AxxEnum)getManagementServer().getAttribute(selectedUNI,"Layer");
			

			// Maps the Range enum value to int[]{from, to}; it is filled before the protocol table
			// because resolveRangeInfo looks ranges up by the protocol's enum value.
			HashMap range_data = new HashMap();
			String[] range_cols = new String[]{NE_ATTS_RANGE_ID,NE_ATTS_RANGE_FROM,NE_ATTS_RANGE_TO};
			TableRef l2cpUniRange = (TableRef)getManagementServer().getAttribute(selectedUNI,NE_ATTS_L2CP_RANGE_TABLE);
			AxxMBTableMBean l2cpUniRangeTable = (AxxMBTableMBean)MBeanProxy.createInstance(l2cpUniRange.getMoid(),getManagementServer());
			AxxIterator l2cpUniRangeIt = l2cpUniRangeTable.getRowIterator(range_cols);
			while(l2cpUniRangeIt.hasNext())
			{
				// Rows arrive in batches of up to 10; the loop ends when hasNext is false.
				Object[] next_n = l2cpUniRangeIt.next_n(10);
				for (int i = 0; i < next_n.length; i++)
				{
					MoAttributeList next_row = (MoAttributeList)next_n[i];
					AxxEnum rng = (AxxEnum)next_row.getValue(NE_ATTS_RANGE_ID);
					L2CPRangeMacAddress from = (L2CPRangeMacAddress) next_row.getValue(NE_ATTS_RANGE_FROM);
					L2CPRangeMacAddress to = (L2CPRangeMacAddress) next_row.getValue(NE_ATTS_RANGE_TO);
					Integer rng_key = new Integer(rng.value());
					int[] rng_val = new int[] {from.getValue(),to.getValue()};
					// A repeated Range value overwrites the earlier entry.
					range_data.put(rng_key,rng_val);
				}
			}
			l2cpUniRangeIt.close();
			
			String[] cols = new String[]{NE_ATTS_PROT,NE_ATTS_DISP};
			TableRef l2cpUni = (TableRef)getManagementServer().getAttribute(selectedUNI,NE_ATTS_L2CP_TABLE);
			AxxMBTableMBean l2cpUniTable = (AxxMBTableMBean)MBeanProxy.createInstance(l2cpUni.getMoid(),getManagementServer());
			AxxIterator l2cpUniIt = l2cpUniTable.getRowIterator(cols);
			while(l2cpUniIt.hasNext())
			{
				Object[] next_n = l2cpUniIt.next_n(10);
				for (int i = 0; i < next_n.length; i++)
				{
					MoAttributeList next_row = (MoAttributeList)next_n[i];
					AxxEnum uni_disp = (AxxEnum) next_row.getValue(NE_ATTS_DISP);
						
					// Rows with no Disposition are left out of the table entirely.
					if(uni_disp!=null)
					{
						AxxEnum evc_disp = null;
						// Example: value 1 gives DISCARD; value 2 with Layer 1 gives FWD,
						// otherwise PEER; value 3 with Layer 1 gives enum value 2 under
						// EVC_DISP_ENUM_L1.
						switch (uni_disp.value())
						{
							case DISCARD_BY_UNI: 	evc_disp = new AxxEnum(EVC_DISP_DISCARD_ENUM);
													break;
							case PEER_BY_UNI:
													if(layer!=null && layer.value()==1)
													{
														evc_disp = new AxxEnum(EVC_DISP_PEER_FWD);
													}
													else
													{
														evc_disp = new AxxEnum(EVC_DISP_PEER_ENUM);
													}
														break;
							default:
							{
									String eid = layer!=null && layer.value()==1 ?  EVC_DISP_ENUM_L1 : EVC_DISP_ENUM_L2;
									int def = DISP_TUNNEL;
									evc_disp = new AxxEnum(def,eid);
							}
						}

						// make attributelist with information needed in target gui
						AttributeList newRow = new AttributeList();
						newRow.add(ATTS_ID,next_row.getMOID());
						newRow.add(ATTS_PROT,next_row.getValue(NE_ATTS_PROT));
						newRow.add(ATTS_DISP,evc_disp);
						// The protocol's enum value doubles as the key into range_data.
						newRow.add(ATTS_RNG,resolveRangeInfo((AxxEnum)next_row.getValue(NE_ATTS_PROT),range_data));
						// Keyed by the UNI row MOID in a HashMap, so loadTable lists rows in hash
						// order, not table order.
						holder.put(next_row.getMOID(),newRow);
					}
				}
			}
			l2cpUniIt.close();
		}	
		catch(Exception e)
		{
			// Any exception ends the read; the rows gathered so far are still returned.
			log.error("readGroupsFromUNI " + selectedUNI,e);
		}
	return holder;
	}
	
	/**
	 * Resolves the string representing the Mac range of a protokolltype
	 * 
	 * @param rangeId
	 * @param range_data
	 * @return String
	 */
	private String resolveRangeInfo(AxxEnum rangeId,HashMap range_data)
	{
		// Protocol value 4 means every address not covered by a known range.
		int rngId = rangeId.value();
		if (rngId==4)
		{
			return resolveOthers(range_data);
		}
		else
		{
			Integer mapKey = new Integer(rngId);
			// A protocol with no matching range gets an empty string.
			int[] rng_val = (int[]) range_data.get(mapKey);
			if (rng_val == null)
			{
				return "";
			}
			Integer fa = new Integer(rng_val[0]);
			Integer ta = new Integer(rng_val[1]);
			// byteValue keeps only the low 8 bits of the stored int before ByteArray formats it.
			String fromAddr = "0x" + new ByteArray(new byte[]{fa.byteValue()}).toString().toUpperCase();
			String toAddr = "0x" + new ByteArray(new byte[]{ta.byteValue()}).toString().toUpperCase();
			return fromAddr +"-"+toAddr;
		}
	}
	
	/**
	 * Resolves the address ranges between 0x00 and 0xFF not covered by any known range.
	 * 
	 * @param range_data HashMap
	 * @return String
	 */
	private String resolveOthers(HashMap range_data)
	{
		// Sorted by start address; when two ranges share a start, the first one met in HashMap
		// order is kept.
		TreeMap sorted_by_from = new TreeMap();
		
		Iterator ranges = range_data.values().iterator();
		while (ranges.hasNext())
		{
			int[] next_rng = (int[]) ranges.next();
			int from = next_rng[0];
			int to = next_rng[1];
			Object key = new Integer(from);
			int[] existing = (int[]) sorted_by_from.get(key);
			if(existing==null)
			{
				sorted_by_from.put(new Integer(from), new int[]{from,to});
			}
		}
		String rc = "";
		// start_at marks the first address not yet covered, walking upward from 0.
		int start_at = 0;
		Iterator sorted = sorted_by_from.values().iterator();
		while (sorted.hasNext())
		{
			int[] next_rng = (int[]) sorted.next();
			int current_start = start_at;
			// A range that begins exactly at start_at only moves start_at past its end.
			if(current_start==next_rng[0])
			{
				start_at = next_rng[1] + 1;
			}
			else
			{
				// Example: ranges {0,15} and {32,47} move start_at to 16, report the gap 16..31,
				// then move it to 48; after the loop 48..255 is appended.
				int end_at = next_rng[0] -1;
				// If either end falls outside 0..255, nothing is reported and start_at is not
				// moved.
				if(start_at>=0 && start_at<=255 && end_at >=0 && end_at<=255)
				{
					Integer fa = new Integer(start_at);
					Integer ta = new Integer(end_at);
					String fromAddr = "0x" + new ByteArray(new byte[]{fa.byteValue()}).toString().toUpperCase();
					String toAddr = "0x" + new ByteArray(new byte[]{ta.byteValue()}).toString().toUpperCase();
					if(!"".equals(rc))
					{
						rc += ", ";
					}
					rc += (fromAddr +"-"+toAddr);
					start_at = next_rng[1] + 1;
				}
			}
		}
		// If the last range ended at 255, start_at is 256 and no trailing gap is added.
		if(start_at<=255)
		{
			int end_at = 255;
			Integer fa = new Integer(start_at);
			Integer ta = new Integer(end_at);
			String fromAddr = "0x" + new ByteArray(new byte[]{fa.byteValue()}).toString().toUpperCase();
			String toAddr = "0x" + new ByteArray(new byte[]{ta.byteValue()}).toString().toUpperCase();
			if(!"".equals(rc))
			{
				rc += ", ";
			}
			rc += (fromAddr +"-"+toAddr);
		}

		if("".equals(rc))
		{
			// Reached when the known ranges cover 0..255 with no gap.
			return "no ranges";
		}
		return rc;
	}

	/**
	 * Validates this attribute
	 * 
	 * @return boolean - false
	 */
	public boolean validate()
	{
		// Always false, whatever the table holds.
		return false;
	}

}
