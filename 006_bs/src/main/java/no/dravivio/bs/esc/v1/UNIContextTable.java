package no.dravivio.bs.esc.v1;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.val.AxxAttributeListEnum;
import no.dravivio.im.common.wfm.TableView;
import no.dravivio.im.common.wfm.WFTable;
import no.dravivio.im.common.wfm.oldimpl.ModelAttribute;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;

/** Master of WFM business object attributes used for selected UNIs */
public abstract class UNIContextTable extends ModelAttribute implements TableView, WFTable
{
    /** init data storage */
    protected HashMap uniDataMap;
    
    /** id seq number */
    protected int idSeqNum;

    public UNIContextTable(String name, String act)
    {
        super(name, act, null);
        uniDataMap = new HashMap();
        idSeqNum = 0;
    }

    public Map getAddMap()
    {
        // This is the live map, not a copy. It is keyed by UNI MOID, and each value is a map from
        // row MOID to row, so changes made by callers change this table.
        return uniDataMap;
    }
    

    public Set getDeleteSet()
    {
        return new HashSet();
    }

    public Map getEditMap()
    {
        return new HashMap();
    }

    protected abstract String getRowClassname();


    /** Load the row data for this */
    protected abstract AxxIterator loadTable();

    /**
     * Returns the "Id" MOID of the UNI in the "EsSelectedUnis" row keyed by the "EsCurrentUNI"
     * value. Returns null when no MOID is selected or no row matches.
     */
    protected Object getCurrentSelectedUNI()
    {
        // find selected UNI - get the UniSelectionTable from EsSelectedUnis current UNI 
        Object currentSelection = getModel().getValue("EsCurrentUNI");
        if (currentSelection instanceof MOID)
        {
            // we have a selected UNI (MOID)
            UNISelectionTableImpl table = (UNISelectionTableImpl)getModel().getAttribute("EsSelectedUnis");
            
            // find row in table
            AttributeList currentRow = (AttributeList)table.getAddMap().get(currentSelection);
            if (currentRow != null)
            {
                // get UNI from row
                AxxAttributeListEnum currentUNIData = (AxxAttributeListEnum)currentRow.getValue("UNI");
                return (MOID)((AttributeList)currentUNIData.getLabel()).getValue("Id");
            }
        }
        return null;
    }
    
    /** Add row with updated data for one UNI.*/
    public MOID addRow(AttributeList newRow)
    {
        Object curr_selected = getCurrentSelectedUNI();
        // Rows are only added while a UNI is selected; otherwise nothing is stored and null is
        // returned.
        if (curr_selected instanceof MOID)
        {
            // get current rows for UNI
            Map currentUniData = (Map)uniDataMap.get(curr_selected);

            // add or edit row in this table for this UNI
            MOID rowId = createMoid();
            // The id is set before initRowAttributes, so subclasses can already read it there.
            newRow.add("Id", rowId);            
            initRowAttributes(newRow);
            currentUniData.put(rowId, newRow);
            return rowId;
        }
        return null;
    }

    /* initializes any row attributes before attribute row is added to map. */
    protected void initRowAttributes(AttributeList newRow)
    {
        // no-op in superclass
    }
    
    /** Edit row with updated data for one UNI.*/
    public void editRow(AttributeList editedRow)
    {
        Object curr_selected = getCurrentSelectedUNI();
        if (curr_selected instanceof MOID)
        {        
            // get current rows for UNI
            Map currentUniData = (Map)uniDataMap.get(curr_selected);
 
            // find row and update
            Attribute uni_row_id_att = editedRow.getAttribute("Id");
            if (uni_row_id_att == null)
                throw new RuntimeException("No ID in Attribute List");
            MOID rowId = (MOID)uni_row_id_att.getValue();
            if (rowId == null)
                throw new RuntimeException("No MOID value in ID attribute");
            
            AttributeList currentRow = (AttributeList)currentUniData.get(rowId);
            if (currentRow != null)
            {
                // Each edited attribute replaces the one with the same name. Attributes missing
                // from the edited row are kept, and a row id that is not found is ignored.
                for (int i = 0; i < editedRow.size(); i++)
                {
                    Attribute newAtt = editedRow.get(i);
                    currentRow.removeAttribute(newAtt.getName());
                    currentRow.add(newAtt);
                }
            }
        }
    }

    public void deleteRow(MOID rowId)
    {
        Object curr_selected = getCurrentSelectedUNI();
        if (curr_selected instanceof MOID)
        {        
            // get current rows for UNI
            Map currentUniData = (Map)uniDataMap.get(curr_selected);
            Object test = currentUniData.remove(rowId);
            if (test == null)
            {
                log.warn("Nothing to remove:" + rowId);
            }
        }
     }

    public void flushUNIData(MOID uniMoid)
    {
        uniDataMap.remove(uniMoid);
    }
    
    /** Get current table value. 
	 @return iterator on AttributeList objects representing rows of table{@link AxxIterator}. */
	public Object getValue()
	{
		// The rows are reloaded through loadTable on every read.
		AxxIterator data = loadTable();
		
		return data;
	}

	public void setValue(Object data)
	{
		AttributeList newList = (AttributeList)data;
		editRow(newList);
	}

    /**
     * The row and sequence number are ignored; every call uses up the next table counter value.
     */
    public MOID createRowId(AttributeList row, int seqNum)
    {
        // create only id we can in the context of this service
        return createMoid();
    }
    
    protected MOID createMoid()
    {
        // Row ids are "#" plus one counter shared by all UNIs of this table, e.g. "#0", "#1",
        // "#2". The counter is never reset, so flushUNIData does not cause ids to be reused.
        MOID moid = new MOID(getRowClassname(), "#" + idSeqNum, getModel().getResourceId()); 
        idSeqNum++;
        return moid;
    }
}
