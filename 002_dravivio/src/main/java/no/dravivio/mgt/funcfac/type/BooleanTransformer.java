package no.dravivio.mgt.funcfac.type;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.funcfac.AbstractMapperFunction;
import no.dravivio.mgt.funcfac.Function;
import no.dravivio.mgt.funcfac.FunctionFactory;
import no.dravivio.mgt.funcfac.FunctionType;

/**
 * This is a boolean transformer type function. The function translates a 
 * set of values (Objects or Strings) into a set of Booleans.
 */
public class BooleanTransformer implements FunctionType {
	/** the name of the type **/
	private static final String TYPE_NAME = "BooleanTransformer";
	
	/* (non-Javadoc)
	 * @see no.dravivio.mgt.funcfac.FunctionType#createFunction(java.lang.String, java.lang.String)
	 */
	public Function createFunction(String name, String group) {
		//-- create a new function to represent the type
		return new BooleanTransformerFunction(name, group);
	}

	/* (non-Javadoc)
	 * @see no.dravivio.mgt.funcfac.FunctionType#getTypeName()
	 */
	public String getTypeName() {
		return TYPE_NAME;
	}
	
	/**
	 * The actual function implementation class.
	 */
	private static class BooleanTransformerFunction extends AbstractMapperFunction
	{
		private static final long serialVersionUID = 3851712712173957811L;
		/** String containing default value **/
		private String defaultString = null;
		/**
		 * Construct the function with the given name and group
		 * @param name the name of the function
		 * @param groupName the group name of the function
		 */
		public BooleanTransformerFunction(String name, String groupName)
		{
			super(name, groupName);
		}
		
		/**
		 * Add a value mapping to the function map.
		 * @param inValueStr the input value
		 * @param outValueStr the output value
		 */
		@Override
		public void addFunctionMap(String inValueStr, String outValueStr)
		{
			// Mappings are kept as raw strings and converted to Boolean on each transform, so any
			// out value is accepted here. A null in or out value is only logged and skipped.
			if(inValueStr != null && outValueStr != null)
			{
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
			// A null argument leaves the function with no default.
			defaultString = defaultValueStr;
		}
		
		/* (non-Javadoc)
		 * @see no.dravivio.mgt.funcfac.Function#transform(java.lang.Object)
		 */
		public Object transform(Object val)
		{
			// With a default, a null input returns it without logging. Without one it falls
			// through, is logged and yields null.
			if (val == null && defaultString != null) {
				//-- null mapped to the default value (if any) 
				return getBoolean(defaultString);
			}
			
			Object outValue = null;
			if (val != null) {
				String inValue = null;
				// Enum inputs are matched by label and all others by toString(), so keys must be
				// written in that form.
				if (val instanceof AxxEnum) {
					inValue = ((AxxEnum)val).getLabel();
				}
				else {
					inValue = val.toString();
				}
				if (inValue != null) {
					// The cast holds because addFunctionMap stores only Strings.
					outValue = (String)get(inValue);
					if (outValue != null) {
						outValue = getBoolean((String)outValue);
					}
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
			if (outValue == null && defaultString != null) {
				outValue = getBoolean(defaultString);
			}
			
			if(outValue == null && val != null)
			{
				FunctionFactory.log.debug("Value:" + val + " is out of range in function '" + 
						getFunctionName() + "'s value set");
			}
			return outValue;
		}
		/**
		 * Transform a string into a boolean.
		 * @param s String type boolean value.
		 * @return Boolean of the string.
		 */
		private Boolean getBoolean(String s)
		{
			//-- only the exact string "true" gives TRUE
			if (s.equals("true")) {
				return Boolean.TRUE;
			}
			// Any other string, e.g. "TRUE" or "yes", becomes FALSE, so a present mapping never
			// yields null.
			return Boolean.FALSE;
		}
	}
}
