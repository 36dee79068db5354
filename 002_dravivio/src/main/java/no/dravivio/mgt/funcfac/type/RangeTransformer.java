package no.dravivio.mgt.funcfac.type;

import java.util.Map;

import no.dravivio.mgt.funcfac.AbstractMapperFunction;
import no.dravivio.mgt.funcfac.Function;
import no.dravivio.mgt.funcfac.FunctionFactory;
import no.dravivio.mgt.funcfac.FunctionType;
import no.dravivio.mgt.funcfac.Range;

/**
 * This is a range transformer type function. The function translates
 * a range of integer values to another range, using a scale ratio and offset.
 */
public class RangeTransformer implements FunctionType 
{
	/** the name of the type **/
	private static final String TYPE_NAME = "RangeTransformer";
	
	/* (non-Javadoc)
	 * @see no.dravivio.mgt.funcfac.FunctionType#createFunction(java.lang.String, java.lang.String)
	 */
	public Function createFunction(String name, String group) 
	{
		//-- create a new function to represent the type
		return new RangeTransformerFunction(name, group);
	}

	/* (non-Javadoc)
	 * @see no.dravivio.mgt.funcfac.FunctionType#getTypeName()
	 */
	public String getTypeName() 
	{
		return TYPE_NAME;
	}
	
	/**
	 * The actual function implementation class.
	 */
	private static class RangeTransformerFunction 
		extends AbstractMapperFunction
	{
		private static final long serialVersionUID = 81626567523688826L;
		/** the range functions **/
		private Range inRange;
		private Range outRange;
		/** scale ratio and offset **/
		private int offset;
		private double ratio;
		/** holds the default value if present **/
		private Integer defaultValue = null;
		/**
		 * Construct the function with the given name and group
		 * @param name the name of the function
		 * @param groupName the group name of the function
		 */
		public RangeTransformerFunction(String name, String groupName)
		{
			super(name, groupName);
		}
		
		/**
		 * Set the input and output ranges of the function.
		 * @param inValueStr the input range expression
		 * @param outValueStr the output range expression
		 */
		@Override
		public void addFunctionMap(String inValueStr, String outValueStr)
		{
			if(inValueStr != null && outValueStr != null)
			{
				//-- create the ranges from expression in.
				//-- Set the special case function ratio and offset.
				inRange = new Range(inValueStr);
				// Each call replaces both ranges, so only the last mapping is kept.
				outRange = new Range(outValueStr);
				// Example: in "[0-10]" and out "[0-25]" give ratio 2.5 and offset 0. A
				// single-value input range gives ratio 0, so it maps to the output minimum.
				ratio = (inRange.getMax() == inRange.getMin()) ? 0.0
							 : (double)(outRange.getMax() - outRange.getMin())
				 			 / (inRange.getMax() - inRange.getMin());
				offset = outRange.getMin();
			}
			else
			{
				FunctionFactory.log.warn("Incomplete function set");
			}
		}
		
		@Override
		public void setDefaultValue(String defaultValueStr)
		{
			// Non-numeric text throws NumberFormatException.
			defaultValue = new Integer(defaultValueStr);
		}
		
		/**
		 * @return String representation of the range transformer function
		 */
		@Override
		public String toString()
		{
			// Throws NullPointerException until addFunctionMap has set both ranges.
			return "RangeFunction [" + inRange.toString() + "," + outRange.toString() + "]";
		}
		/**
		 * No function set is kept for range functions.
		 * @return null
		 **/
		public Map getFunctionSet()
		{
			return null;
		}

		/**
		 * This overridden transform method converts a value using
		 * the transform data in the configuration.
		 * @param val Object containing the value to be transformed.
		 */
		public Object transform(Object val)
		{
			if (val == null && defaultValue != null) {
				return defaultValue;
			}
			
			Integer outVal = null;
			// Only Integer inputs are mapped. Long, String and other inputs return null with no
			// default applied.
			if(val instanceof Integer)
			{
				int inVal = ((Integer)val).intValue();
				if(inRange.isInRange(inVal))
				{
					// rint rounds halves to even: with ratio 2.5, input 3 gives 7.5 and then 8,
					// and input 5 gives 12.5 and then 12.
					int res = (int)Math.rint((inVal - inRange.getMin()) * ratio) + offset;
					outVal = new Integer(res);
				}
				else 
				{
					if (defaultValue != null) {
						return defaultValue;
					}
					FunctionFactory.log.debug("Value :" + 
						inVal + " is out of range" + inRange.toString());
				}
			}
			//-- ignore non-integers			
			return outVal;
		}
	}
}
