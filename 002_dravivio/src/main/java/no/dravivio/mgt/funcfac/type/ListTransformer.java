package no.dravivio.mgt.funcfac.type;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.funcfac.AbstractMapperFunction;
import no.dravivio.mgt.funcfac.Function;
import no.dravivio.mgt.funcfac.FunctionFactory;
import no.dravivio.mgt.funcfac.FunctionType;

/**
 * This is a list transformer type function. The function translates a 
 * set of values (Objects or Strings) into arrays of Strings.
 */
public class ListTransformer implements FunctionType 
{
	/** the name of the type **/
	private static final String TYPE_NAME = "ListTransformer";
	
	/* (non-Javadoc)
	 * @see no.dravivio.mgt.funcfac.FunctionType#createFunction(java.lang.String, java.lang.String)
	 */
	public Function createFunction(String name, String group) 
	{
		//-- create a new function to represent the type
		return new ListTransformerFunction(name, group);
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
	private static class ListTransformerFunction extends AbstractMapperFunction
	{
		private static final long serialVersionUID = -2469920290412516615L;
		/** String containing default value **/
		private String	defaultString = null;
		/**
		 * Construct the function with the given name and group
		 * @param name the name of the function
		 * @param groupName the group name of the function
		 */
		public ListTransformerFunction(String name, String groupName)
		{
			super(name, groupName);
		}
		
		/**
		 * Add a value mapping to the function map.
		 * @param inValueStr the input value
		 * @param outValueStr the comma-delimited list
		 */
		@Override
		public void addFunctionMap(String inValueStr, String outValueStr)
		{
			if(inValueStr != null && outValueStr != null)
			{
				// The list is stored as raw text and split on every transform, so each call
				// returns a fresh array.
				add(inValueStr, outValueStr);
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
			defaultString = defaultValueStr;
		}
		
		/* (non-Javadoc)
		 * @see no.dravivio.mgt.funcfac.Function#transform(java.lang.Object)
		 */
		public Object transform(Object val)
		{
			// A null input with a default skips the lookup and the logging.
			if (val == null && defaultString != null) {
				//-- null mapped to the default value (if any) 
				return getArray(defaultString);
			}
			
			Object outValue = null;
			if (val != null) {
				String inValue = null;
				if (val instanceof AxxEnum) {
					inValue = ((AxxEnum)val).getLabel();
				}
				else {
					inValue = val.toString();
				}
				if (inValue != null) {
					// The cast holds because addFunctionMap stores only Strings.
					outValue = (String)get(inValue);
				}
				else {
					FunctionFactory.log.debug("toString() returned null in function " + 
						getFunctionName());
				}
			}
			else {
				FunctionFactory.log.debug("Received a null value in function " + 
					getFunctionName());
			}
			
			//-- Always check the default if no value is found.
			if (outValue != null) {
				// Conversion runs before the default check, so a mapping to "" yields an empty,
				// non-null array and the default is not used.
				outValue = getArray((String)outValue);
			}
			if (outValue == null && defaultString != null) {
				outValue = getArray(defaultString);
			}
			if(outValue == null && val != null)
			{
				FunctionFactory.log.debug("Value:" + val + " is out of range in function '" + 
						getFunctionName() + "'s value set");
			}

			//-- For lists, the object is going to be an array of String
			return outValue;
		}
		/**
		 * 
		 * @param s String containing the comma-delimited list
		 * @return String[] containing the parsed list
		 */
		private String[] getArray(String s)
		{
			// Empty tokens are dropped and spaces are kept: "a,,b" gives {"a","b"}, and "a, b"
			// gives {"a"," b"}.
			StringTokenizer st = new StringTokenizer(s, ",");
			List l = new ArrayList(10);
			while (st.hasMoreTokens()) {
				l.add(st.nextToken());
			}
			return (String[])l.toArray(new String[l.size()]);
		}
	}
}
