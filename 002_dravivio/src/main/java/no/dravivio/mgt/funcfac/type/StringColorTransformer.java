package no.dravivio.mgt.funcfac.type;

import java.awt.Color;
import java.util.StringTokenizer;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.funcfac.AbstractMapperFunction;
import no.dravivio.mgt.funcfac.Function;
import no.dravivio.mgt.funcfac.FunctionFactory;
import no.dravivio.mgt.funcfac.FunctionType;
import no.dravivio.mgt.notification.Severity;

/**
 * This is a color transformer type function. The function translates a 
 * set of values (Objects or Strings) into a set of Colors.
 */
public class StringColorTransformer implements FunctionType 
{
	/** the name of the type **/
	private static final String TYPE_NAME = "StringColorTransformer";
	
	/* (non-Javadoc)
	 * @see no.dravivio.mgt.funcfac.FunctionType#createFunction(java.lang.String, java.lang.String)
	 */
	public Function createFunction(String name, String group) 
	{
		//-- create a new function to represent the type
		return new StringColorTransformerFunction(name, group);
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
	private static class StringColorTransformerFunction extends AbstractMapperFunction
	{
		private static final long serialVersionUID = -1793609792512890087L;
		private Color defaultColor = null;
		/**
		 * Construct the function with the given name and group
		 * @param name the name of the function
		 * @param groupName the group name of the function
		 */
		public StringColorTransformerFunction(String name, String groupName)
		{
			super(name, groupName);
		}
		
		/**
		 * Add a value mapping to the function map.
		 * @param inValueStr the input value
		 * @param outValueStr the color value
		 */
		@Override
		public void addFunctionMap(String inValueStr, String outValueStr)
		{
			if(inValueStr != null && outValueStr != null)
			{
				try
				{
					// Keys are always the raw input strings; Severity names get no special key
					// form here.
					Color outValue = getColor(outValueStr);
					
					if(inValueStr != null && outValue != null)
					{
						add(inValueStr, outValue);
					}
					else if(inValueStr == null && outValue != null)
					{
						add(inValueStr, outValue);
					}
				}
				catch(NumberFormatException ne)
				{
					// Only NumberFormatException is caught. Fewer than three comma tokens throw
					// NoSuchElementException, and components outside 0-255 make Color throw
					// IllegalArgumentException.
					FunctionFactory.log.warn("Invalid color value (" + inValueStr + ") in function '" + 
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
			// A malformed default is not caught and propagates to the caller.
			defaultColor = getColor(defaultValueStr);
		}
		/**
		 * This function converts an RGB comma delim string or int
		 * into a color object.
		 * @param colorStr
		 * @return Color
		 */
		private Color getColor(String colorStr)
		{
			Color outValue = null;
			// A lone integer is read as packed 0xRRGGBB and is always opaque. The comma form reads
			// three components and ignores any fourth, so there is no alpha and no ";" form.
			if (colorStr.indexOf(',') == -1)
			{
				int outValueInt = Integer.parseInt(colorStr);
				outValue = new Color(outValueInt);
			}
			else {
				//-- assume the format is: red,green,blue (comma delimited)
				StringTokenizer st = new StringTokenizer(colorStr, ",");
				int red = Integer.parseInt(st.nextToken());
				int green = Integer.parseInt(st.nextToken());
				int blue = Integer.parseInt(st.nextToken());
				outValue = new Color(red, green, blue);
			}
			return outValue;
		}
		/* (non-Javadoc)
		 * @see no.dravivio.mgt.funcfac.Function#transform(java.lang.Object)
		 */
		public Object transform(Object val)
		{
			if (val == null && defaultColor != null) {
				//-- null is mapped to the default value (if any) 
				return defaultColor;
			}
			
			Color outValue = null;
			if (val != null) {
				if (val instanceof Severity) {
					// Severity is matched by toString(), so configured keys must equal that text.
					String label = val.toString();
					// The cast holds because only Colors are added.
					outValue = (Color)get(label);
				}
				else if (val instanceof AxxEnum) {
					String axxEnumLabel = ((AxxEnum)val).getLabel();
					outValue = (Color)get(axxEnumLabel);
				}
				else {
					String label = val.toString();
					outValue = (Color)get(label);
				}
			}
			else if(val != null) {
				FunctionFactory.log.debug("Value type:" + val.getClass().toString() + 
						" is not supported by function:" + getFunctionName());
			}
			
			//-- Always check the default if no value is found.
			if (outValue == null && defaultColor != null) {
				outValue = defaultColor;
			}
			
			// A null input with no default also ends here and logs "Value:null".
			if(outValue == null)
			{
				FunctionFactory.log.debug("Value:" + val + " is out of range in function '" + 
						getFunctionName() + "'s value set");
			}
			return outValue;
		}
	}
}
