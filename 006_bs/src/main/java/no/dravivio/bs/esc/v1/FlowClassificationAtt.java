package no.dravivio.bs.esc.v1;

import no.dravivio.common.config.ContId;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxEnumConstraint;

/**
 * Resolver for flow classification
 * If selected layer is 1 then
 * -- Screen vlanid, 
 * -- Ip classifier
 */
public class FlowClassificationAtt extends WaitForAttribute
{
	private static final String FLOW_CLASSIFICATION = "ETHERNET_FLOW_CLASSIFICATION_TYPE";
	
	/**
	 * Constructor sending parameters to superclass
	 * @param attName
	 * @param actName
	 * @param contId
	 */
	public FlowClassificationAtt(String attName, String actName,ContId contId)
	{
		// PortsForUNI.setValue sets "UniPortInfoReady" to false while it updates UniLayer and back
		// to true afterwards.
		super(attName, actName,new AxxEnum(FLOW_CLASSIFICATION,contId),"UniPortInfoReady");
	}
	
	/**
	 * Overriden to resolve filter on enumerator list
	 * @return Object
	 */
	@Override
	public Object getValue()
	{
		AxxEnum orig = (AxxEnum)super.getValue();
		boolean set_na = false;
		AxxEnum rc = null;
		int[] to_remove = null;
		// UniLayer must be non-null here; PortsForUNI.resolvePortInfo always sets it.
		AxxEnum layer = (AxxEnum)getModel().getValue("UniLayer");
		// Layer 1 keeps all values, layers 2 and 5 drop value 2, and layer 4 drops value 1. Any
		// other layer, including 0 "<select capability>", gives NAEnum.
		switch (layer.value())
		{
			case 1:
						to_remove = new int[] {};
						
						break;
			case 2:
			case 5:
						to_remove = new int[] {2};
						break;
			case 4:
						to_remove = new int[] {1};
						break;
			default:
						set_na = true;
						break;
		}
		
		// Must be a non-null Boolean. When it is false, even a supported layer gives NAEnum.
		Boolean supportsFlowClassification  = (Boolean) getModel().getAttribute("SystemFlowClassification").getValue();
		if(!set_na && !supportsFlowClassification.booleanValue())
		{
			set_na = true;
		}
		
		rc = set_na ? new AxxEnum("NAEnum") :  excludeValuesFromEnum(orig,to_remove);
		return rc;
	}
	
	/**
	 * Excludes some values of the orginal enumeration.
	 * Set current selected value to original if it is part of refined enumarator, otherwise select first
	 * 
	 * @param orig AxxEnum
	 * @param exclude_values int[]
	 * @return AxxEnum
	 */
	private AxxEnum excludeValuesFromEnum(AxxEnum orig,int[] exclude_values)
	{
		// The first value kept becomes the fallback. E.g. values {1,2,3}, excluding {2}, original
		// 2: the result offers {1,3} with 1 selected.
		Integer default_value = null;
		int orig_value = orig.value();
		boolean orig_value_ok = false;
		
		// rebuild constraint
		AxxEnumConstraint reducedVal = new AxxEnumConstraint();
		AxxEnumConstraint origConstraint = (AxxEnumConstraint) orig.getConstraint();
		AxxEnum[] all_values = origConstraint.getAxxValueSet();
		for (int i = 0; i < all_values.length; i++)
		{
			boolean add = true;
			for (int j = 0; j < exclude_values.length && add; j++)
			{
				if(all_values[i].value()==exclude_values[j])
				{
					add = false;
				}
			}
			
			if(add)
			{
				if(default_value == null)
				{
					default_value = new Integer(all_values[i].value());
				}
				if(orig_value==all_values[i].value())
				{
					orig_value_ok = true;
				}

				// add a new enum value
				reducedVal.addValue(all_values[i].value(),all_values[i].getLabel(),all_values[i].getDescription());
			}
		}
		
		// create new enuerator
		AxxEnum new_value = null;
		if(orig_value_ok)
		{
			new_value = new AxxEnum();
			new_value.setDynamicConstraint(reducedVal);
			new_value.setValue(orig_value);
		}
		else if(default_value!=null)
		{
			new_value = new AxxEnum();
			new_value.setDynamicConstraint(reducedVal);
			new_value.setValue(default_value);
		}
		else
		{
			// If every value was excluded, the original enumeration is returned unfiltered.
			log.error("No values in enumerator....Returning original");
			new_value = orig;
		}
		
		return new_value;
	}
}
