package no.dravivio.mgt.funcfac.type;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.funcfac.AbstractMapperFunction;
import no.dravivio.mgt.funcfac.Function;
import no.dravivio.mgt.funcfac.FunctionFactory;
import no.dravivio.mgt.funcfac.FunctionType;

/**
 * This is a double transformer type function. The function translates a 
 * set of values (Objects or Strings) into a set of Doubles.
 */
public class DoubleTransformer implements FunctionType 
{
	/** the name of the type **/
	private static final String TYPE_NAME = "DoubleTransformer";
	
	/* (non-Javadoc)
	 * @see no.dravivio.mgt.funcfac.FunctionType#createFunction(java.lang.String, java.lang.String)
	 */
	public Function createFunction(String name, String group) 
	{
		//-- create a new function to represent the type
		return new DoubleTransformerFunction(name, group);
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
	private static class DoubleTransformerFunction extends AbstractMapperFunction
	{
		private static final long serialVersionUID = -2505376822777720849L;
		/**
		 * Holds the parsed Double default, or null when none is set.
		 */
		private Object defaultColor = null;
		
		/**
		 * Construct the function with the given name and group
		 * @param name the name of the function
		 * @param groupName the group name of the function
		 */
		public DoubleTransformerFunction(String name, String groupName)
		{
			super(name, groupName);
		}
		
		/**
		 * Add a value mapping to the function map.
		 * @param inValueStr the input value
		 * @param outValueStr the double value
		 */
		@Override
		public void addFunctionMap(String inValueStr, String outValueStr)
		{
			if(inValueStr != null && outValueStr != null)
			{
				try
				{
					// Keys stay as the raw input strings; only the out value is parsed.
					Object outValue = getOutValue(outValueStr);
					if(outValue != null)
					{
						add(inValueStr, outValue);
					}
				}
				catch(NumberFormatException ne)
				{
					FunctionFactory.log.warn("Invalid double value (" + inValueStr + ") in function '" + 
						getFunctionName() + "' input set", ne);
				}
			}
			else
			{
				FunctionFactory.log.warn("Values are missing in function '" + 
						getFunctionName() + "' value set");
			}
		}
		
		@Override
		public void setDefaultValue(String defaultValueStr)
		{
			// A malformed default is not caught here and propagates as NumberFormatException.
			defaultColor = getOutValue(defaultValueStr);
		}
		
		/**
		 * This creates a Double object from the value string parameter
		 * @param doubleStr
		 * @return new Double 
		 */
		private Object getOutValue(String doubleStr)
		{
			// Accepts any text Double.parseDouble does, e.g. "2.5" or "1e3".
			return new Double(doubleStr);
		}
		
		/* (non-Javadoc)
		 * @see no.dravivio.mgt.funcfac.Function#transform(java.lang.Object)
		 */
		public Object transform(Object val)
		{
			if (val == null && defaultColor != null) {
				//-- null is mapped to the default value
				return defaultColor;
			}
			
			Object outValue = null;
			if (val != null) {
				// Lookup is by string, so an Integer 5 matches the key "5" but not "5.0".
				if (val instanceof AxxEnum) {
					String axxEnumLabel = ((AxxEnum)val).getLabel();
					outValue = get(axxEnumLabel);
				}
				else {
					outValue = get(val.toString());
				}
			}
			else if(val != null)
			{
				FunctionFactory.log.debug("Value type:" + val.getClass().toString() + 
						" is not supported by function:" + getFunctionName());
			}
			
			//-- Always check the default if no value is found.
			if (outValue == null && defaultColor != null)
			{
				outValue = defaultColor;
			}
			
			// A null input with no default also ends here, logs and returns null.
			if(outValue == null)
			{
				FunctionFactory.log.debug("Value:" + val + 
						" is out of range in function '" + 
						getFunctionName() + "'s value set");
			}
			return outValue;
		}
	}
}
