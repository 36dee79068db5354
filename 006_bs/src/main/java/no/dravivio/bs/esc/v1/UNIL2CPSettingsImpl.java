/*
 * Holds a fixed four-row table of L2CP range settings, keyed by the string form of each row's
 * MOID, and exposes it as a table value whose rows are edited in place through setValue and
 * editRow. Every read first re-tags each row's Disposition enum for the layer given by the model's
 * UniPort Mode. validate reads the first three rows through getValue, checks each used range for
 * from <= to and for overlaps among used ranges, and writes the first error message, or null, to
 * the model's UNI_L2CP_SettingsError attribute. The add, delete and edit collections are fresh and
 * empty on every call, so no change is reported through them.
 */
package no.dravivio.bs.esc.v1;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import no.dravivio.bs.esc.UNIL2CPSettings;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.common.val.AxxAttributeListEnum;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.wfm.TableView;
import no.dravivio.im.common.wfm.oldimpl.ModelAttribute;
import no.dravivio.im.tech.es.L2CPRangeMacAddress;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.RID;

/**
 * Implementation of the UNI L2CP settings table.
 */
public class UNIL2CPSettingsImpl extends ModelAttribute implements TableView, UNIL2CPSettings
{
    /**
     * Disposition enum ids for a UNI port working at layer 1 or layer 2; adjustLayerChange moves
     * every row between them.
     */
    private static final String UNI_DISP_ENUM_L1 = "UNI_L2_CONTROL_PROT_DISP_L1";
    private static final String UNI_DISP_ENUM_L2 = "UNI_L2_CONTROL_PROT_DISP_L2";
    /**
     * Enum id of the Range column; rows #:1 to #:4 carry values 1 to 4 of it.
     */
    private static final String UNI_RANGE_ENUM   = "LAYER2_CONTROL_PROTOCOLS";
    private static final String ATTS_ID = "Id";
    private static final String ATTS_USE = "Use";
    private static final String ATTS_RANGE = "Range";
    private static final String ATTS_FROM = "From";
    private static final String ATTS_TO = "To";
    private static final String ATTS_DISP = "Disposition";
    /**
     * column names
     */
    private String[] columns = {ATTS_ID,
                                ATTS_USE,
                                ATTS_RANGE,
                                ATTS_FROM,
                                ATTS_TO,
                                ATTS_DISP};
    
    /** map holder */
    private TreeMap dataMap = new TreeMap();
    
    /**
     * Creates a new instance of UNIL2CPSettingsImpl.
     */
    public UNIL2CPSettingsImpl(String name, String act)
    {
        super(name, act, null);
        init();
    }
    
    /**
     * Builds rows #:1 to #:3 as used ranges, with From and To taken from index i of the two
     * arrays, so index 0 is never read; e.g. row #:2 gets From 0x10 and To 0x10. Row #:4 has a
     * null Use, From and To. Every row starts with Disposition value 3 under the layer-2 enum,
     * which matches the start value 2 of current_layer.
     */
    private void init()
    {
        dataMap.clear();        
        int[] defaultFrom = { 0, 0x00, 0x10, 0x20 };
        int[] defaultTo   = { 0, 0x0F, 0x10, 0x2F };
        for (int i = 1; i <= 3; i++)
        {
            MOID rowId = new MOID("UNIL2CP", "#:" + i, new RID("ESC"));
            AttributeList list = new AttributeList();
            list.add(ATTS_ID, rowId);
            list.add(ATTS_USE, Boolean.TRUE);
            list.add(ATTS_RANGE, new AxxEnum(i, UNI_RANGE_ENUM));
            list.add(ATTS_FROM, new L2CPRangeMacAddress(new Integer(defaultFrom[i])));
            list.add(ATTS_TO, new L2CPRangeMacAddress(new Integer(defaultTo[i])));
            list.add(ATTS_DISP, new AxxEnum(3, UNI_DISP_ENUM_L2));
            dataMap.put(rowId.toString(), list);
        }
        // add rest range 
        MOID rowId = new MOID("UNIL2CP", "#:4", new RID("ESC"));
        AttributeList list = new AttributeList();
        list.add(ATTS_ID, rowId);
        list.add(ATTS_USE, null);
        list.add(ATTS_RANGE, new AxxEnum(4, UNI_RANGE_ENUM));
        list.add(ATTS_FROM, null);
        list.add(ATTS_TO, null);
        list.add(ATTS_DISP, new AxxEnum(3, UNI_DISP_ENUM_L2));        
        dataMap.put(rowId.toString(), list);
    }
    
    /**
     * Table model implementation
     */
    public List getAllColumnNames()
    {
        // The list is backed by the columns array, so writing through it changes the column names.
        return Arrays.asList(columns);
    }

    /**
     * A new empty map on every call, as are the delete set and edit map below; anything put into
     * them is not kept.
     */
    public Map getAddMap()
    {
        return new HashMap();
    }

    public Set getDeleteSet()
    {
        return new HashSet();
    }

    public Map getEditMap()
    {
        return new HashMap();
    }

    public String getLabel()
    {
        return "L2CP settings for EVCs";
    }

    /**
     * Runs the layer check before each read, so callers see Disposition enums that match the
     * current UniPort mode; the wrapper gets dataMap's values, which the TreeMap gives in key
     * order.
     */
    public Object getValue()
    {
        adjustLayerChange();
        return new AxxIteratorWrapper(dataMap.values());
    }    
    
    /**
     * Layer the Disposition enums are currently tagged for; it starts at 2 because init uses the
     * layer-2 enum.
     */
    private int current_layer = 2;
    private void adjustLayerChange()
    {
        // UniPort must hold an AxxAttributeListEnum whose label is an AttributeList; any Mode
        // other than "L1", including null, counts as layer 2.
        AxxAttributeListEnum selected = (AxxAttributeListEnum)getModel().getValue("UniPort");
        AttributeList values = (AttributeList)selected.getLabel();
        Object mode = values.getValue("Mode");
        int new_layer = "L1".equals(mode) ? 1 : 2;
        if (current_layer != new_layer)
        {
            // change - must adjust
            // 1. get enum info based on new layer
            String eid = new_layer == 1 ? UNI_DISP_ENUM_L1 : UNI_DISP_ENUM_L2;
            // Switching to layer 1 maps Disposition value 2 to the default 3, e.g. a row holding 2
            // becomes 3 under the layer-1 enum; switching to layer 2 uses -1, which no value
            // matches, so values are kept and only the enum id changes.
            int illegal = new_layer == 1 ? 2 : -1;
            int defval = 3;
            // 2. adjust values to according to above
            Iterator iter = dataMap.values().iterator();
            while (iter.hasNext())
            {
                AttributeList row = (AttributeList)iter.next();
                AxxEnum disp = (AxxEnum)row.getValue(ATTS_DISP);
                int disp_val = disp.value();
                if (disp_val == illegal)
                	disp_val = defval;
                // Each row gets a new AxxEnum even when its value is unchanged, so every row
                // carries the new enum id.
                row.set(ATTS_DISP, new AxxEnum(disp_val, eid));
            }
            current_layer = new_layer;
        }
    	
    }

    public void setValue(Object data)
    {
        AttributeList newList = (AttributeList)data;
        editRow(newList);
    }


    /** Edit row with updated data for one UNI.*/
    public void editRow(AttributeList newRow)
    {
        // The Id must be present and non-null, else a RuntimeException is thrown; rows are looked
        // up by the MOID's string form, the same key init uses.
        Attribute id = newRow.getAttribute("Id");
        if (id == null)
            throw new RuntimeException("No ID in Attribute List");
        MOID rowId = (MOID)id.getValue();
        if (rowId == null)
            throw new RuntimeException("No MOID value in ID attribute");
        
        AttributeList currentRow = (AttributeList)dataMap.get(rowId.toString());
        // An unknown Id is ignored without error. Attributes merge by name: each incoming one
        // replaces the row's attribute of that name, and names the row lacks are added.
        if (currentRow != null)
        {
            for (int i = 0; i < newRow.size(); i++)
            {
                Attribute newAtt = newRow.get(i);
                currentRow.removeAttribute(newAtt.getName());
                currentRow.add(newAtt);
            }
        }
        // else add? It should already exist...
    }
    
    /**
     * Validate range intervals.
     */
    public boolean validate()
    {
    	try
    	{
	        // Slots for ranges 1 to 3; any slot the read does not fill stays false and 0, so it
	        // counts as unused.
	        boolean[] usage = new boolean[3];
	        int[] from = new int[3];
	        int[] to   = new int[3];
	        // iterate over data
	        AxxIterator dataIter = (AxxIterator)getValue();
	        // Only the first three rows in key order are read; a row whose Use, From or To is null
	        // makes the cast or unboxing throw, which the catch turns into false.
	        Object[] next_n = dataIter.next_n(3);
	        for (int i = 0; i < next_n.length; i++)
	        {
	            AttributeList data = (AttributeList)next_n[i];
	            usage[i] = ((Boolean)data.getValue(ATTS_USE)).booleanValue();
	            from[i]  = ((L2CPRangeMacAddress)data.getValue(ATTS_FROM)).getValue();
	            to[i]    = ((L2CPRangeMacAddress)data.getValue(ATTS_TO)).getValue();
	        }
	        // check from <= to
	        String err_msg = null;
	        // Each check runs only while no error is found, so at most one message is reported.
	        if (err_msg == null) err_msg = checkFromLessThanTo(usage[0], from[0], to[0], 1);
	        if (err_msg == null) err_msg = checkFromLessThanTo(usage[1], from[1], to[1], 2);
	        if (err_msg == null) err_msg = checkFromLessThanTo(usage[2], from[2], to[2], 3);
	        
	        // check intersections
	        int[] ranges = { 1, 2, 3 };
	        if (err_msg == null) err_msg = checkForIntersectingRanges(usage, from, to, ranges);
	        if (err_msg != null) 
	        {
	        	// On failure the message is published on the model; on success it is cleared to
	        	// null, while an exception leaves it as it was.
	        	getModel().set("UNI_L2CP_SettingsError", err_msg);
	        	return false;
	        }
	        getModel().set("UNI_L2CP_SettingsError", null);
    	}
    	catch (Exception ex)
    	{
    		log.warn("Validation failed", ex);
    		return false;
    	}
        return true;
    }

    /**
     * Unused ranges are skipped, and two used ranges with the same start fail at once. The rest
     * are sorted by start and only neighbours are compared, which is enough: if any two overlap,
     * the range sorted just after the earlier one starts no later than the earlier one's end.
     */
    private String checkForIntersectingRanges(boolean[] usage, int[] from, int[] to, int[] ranges)
    {
    	String err_msg = null;
        TreeMap sorted_by_from = new TreeMap();
        // check for same start
        for (int i = 0; i < from.length && err_msg == null; i++)
        {
            if (usage[i])
            {
                Object key = new Integer(from[i]);
                int[] existing = (int[])sorted_by_from.get(key);
                if (existing == null)
                {
                    // Each entry holds start, end and range number, so the message can name both
                    // ranges.
                    sorted_by_from.put(key, new int[] {from[i], to[i], ranges[i]} );
                }
                else
                {
                	err_msg = "Invalid settings. Intersecting ranges: Range " + existing[2] + " and Range " + ranges[i] + "";
                }
            }
        }
        
        if (err_msg == null)
        {
	        // check for overlapping ranges
	        int[][] sorted_ranges = new int[0][0];
	        sorted_ranges = (int[][])sorted_by_from.values().toArray(sorted_ranges);
	        for (int i = 0; i < sorted_ranges.length && err_msg == null; i++)
	        {
	        	int end = sorted_ranges[i][1];
	        	// bail out if overlapping next
	        	if (sorted_ranges.length > i+1)
	        	{
	        		int next_start = sorted_ranges[i+1][0];
	        		// Touching ends count as overlap: with Range 1 from 0x00 to 0x0F and Range 2
	        		// starting at 0x0F, 0x0F <= 0x0F reports Range 1 and Range 2, while a start of
	        		// 0x10 passes.
	        		if (next_start <= end)
	        		{
	                	err_msg = "Invalid settings. Intersecting ranges: Range " + sorted_ranges[i][2] + " and Range " + sorted_ranges[i+1][2] + "";
	        		}	
	        	}
	        	
	        	
	        }
        }
        return err_msg;
    }

    /**
     * Unused ranges always pass, and equal bounds are valid, e.g. from 0x10 to 0x10.
     */
    private String checkFromLessThanTo(boolean inUse, int from, int to, int rangeNr)
    {
        if (!inUse)
            return null; // we are valid as we are not used!

        if (from > to)
        	return "Range " + rangeNr + " is invalid. Range start must be less or equal to range end";
        
        return null;
    }
    
}
