package no.dravivio.bs.esc.v1;

import java.util.ArrayList;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.val.AxxAttributeListEnum;
import no.dravivio.im.common.wfm.oldimpl.ModelAttribute;
import no.dravivio.mgt.AttributeList;

/**
 * Model attribute that returns the list of UNIs that has been selected.
 */
public class ES_L2CPUNIList extends ModelAttribute
{
	private static final String ATTS_UNI = "UNI";
	
	/**
	 * Constructor sending parameters to super class.
	 * 
	 * @param att The attribute name
	 * @param act The action name
	 */
	public ES_L2CPUNIList(String att, String act)
	{
		super(att, act,null);
	}
	
	/**
	 * Returns the UNI data of the selected UNIs held in the model.
	 * 
	 * @return Object
	 * @see AttributeList
	 */
	@Override
	public Object getValue()
	{
		ArrayList uniAttListHolder = new ArrayList();
		// "EsSelectedUnis" must hold a non-null AxxIterator. It is read in batches of 100 and
		// closed afterwards.
		AxxIterator iter = (AxxIterator)getModel().getValue("EsSelectedUnis");
		while (iter.hasNext())
		{
			Object[] next_n = iter.next_n(100);
			for (int i = 0; i < next_n.length; i++)
			{
				AttributeList rowAtts = (AttributeList) next_n[i];
				AxxAttributeListEnum uniData = (AxxAttributeListEnum) rowAtts.getValue(ATTS_UNI);
				if(uniData!=null)
				{
					// Rows without a UNI value are skipped.
					uniAttListHolder.add(uniData.getLabel());
				}
			}
		}
		iter.close();
		AttributeList[] rc = new AttributeList[uniAttListHolder.size()];
		// Every collected label must be an AttributeList, or storing into this array fails.
		rc = (AttributeList[]) uniAttListHolder.toArray(rc);
		
		return rc;
	}
}
