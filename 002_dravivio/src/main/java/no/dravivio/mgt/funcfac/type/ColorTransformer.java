package no.dravivio.mgt.funcfac.type;

import java.awt.Color;
import java.util.StringTokenizer;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.funcfac.AbstractMapperFunction;
import no.dravivio.mgt.funcfac.CompositeColor;
import no.dravivio.mgt.funcfac.Function;
import no.dravivio.mgt.funcfac.FunctionFactory;
import no.dravivio.mgt.funcfac.FunctionType;
import no.dravivio.mgt.notification.Severity;

/**
 * This is a color transformer type function. The function translates a 
 * set of values (Objects or Strings) into a set of Colors.
 */
public class ColorTransformer implements FunctionType 
{
	/** the name of the type **/
	private static final String TYPE_NAME = "ColorTransformer";
	
	/* (non-Javadoc)
	 * @see no.dravivio.mgt.funcfac.FunctionType#createFunction(java.lang.String, java.lang.String)
	 */
	public Function createFunction(String name, String group) 
	{
		//-- create a new function to represent the type
		return new ColorTransformerFunction(name, group);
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
	private static class ColorTransformerFunction extends AbstractMapperFunction
	{
		private static final long serialVersionUID = 2131574510325273611L;
		private Object defaultColor = null;
		/**
		 * Construct the function with the given name and group
		 * @param name the name of the function
		 * @param groupName the group name of the function
		 */
		public ColorTransformerFunction(String name, String groupName)
		{
			super(name, groupName);
		}
		
		/**
		 * Add a value mapping to the function map.
		 * @param inValueStr the input value (severity name or plain string)
		 * @param outValueStr the color value
		 */
		@Override
		public void addFunctionMap(String inValueStr, String outValueStr)
		{
			if(inValueStr != null && outValueStr != null)
			{
				try
				{
					// Severity names become Severity keys so a Severity input finds them by object
					// lookup in transform. Any other string stays a String key.
					Object inValue = getInValue(inValueStr);
					Object outValue = getOutValue(outValueStr);
					
					if(inValue != null && outValue != null)
					{
						add(inValue, outValue);
					}
					else if(inValue == null && outValue != null)
					{
						add(inValueStr, outValue);
					}
				}
				catch(NumberFormatException ne)
				{
					// Only NumberFormatException is caught. A missing token in a ";" or "," form
					// throws NoSuchElementException, and components outside 0-255 make Color throw
					// IllegalArgumentException; both reach the caller.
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
		
		/**
		 * Sets the default color value for this transformer.
		 * @param defaultValueStr string containing the color values.
		 */
		@Override
		public void setDefaultValue(String defaultValueStr)
		{
			// Unlike addFunctionMap, a malformed default is not caught and propagates.
			defaultColor = getOutValue(defaultValueStr);
		}
		/**
		 * This creates the color object from a string.
		 * @param colorStr
		 * @return Color or CompositeColor object depending on format
		 */
		private Object getOutValue(String colorStr)
		{
			Object outValue = null;
			// "bg;fg" gives a CompositeColor of two comma colors, e.g. "0,0,0;255,255,255". Tokens
			// past the second are ignored.
			if (colorStr.indexOf(';') != -1) {
				StringTokenizer st = new StringTokenizer(colorStr, ";");
				String background = st.nextToken();
				String foreground = st.nextToken();
				outValue = new CompositeColor(createColor(background),
					createColor(foreground));
			}
			else if (colorStr.indexOf(',') == -1)
			{
				// A lone integer is read as packed 0xRRGGBB and is always opaque, e.g. "255" is
				// blue (0,0,255). Hex text like "0xFF" fails parseInt.
				int outValueInt = Integer.parseInt(colorStr);
				outValue = new Color(outValueInt);
			}
			else {
				outValue = createColor(colorStr);
			}
			return outValue;
		}
		/**
		 * Takes a string containing a comma delim string to a color.
		 * @param colorStr Comma delim string in the format: red,green,blue or
		 *    red,green,blue,alpha
		 * @return the new color
		 */
		private Color createColor(String colorStr) {
			StringTokenizer st = new StringTokenizer(colorStr, ",");
			int red = Integer.parseInt(st.nextToken());
			int green = Integer.parseInt(st.nextToken());
			int blue = Integer.parseInt(st.nextToken());
			Color outValue = null;
			// A fourth token is alpha, from 0 transparent to 255 opaque. Tokens after it are
			// ignored.
			if (st.hasMoreTokens()) {
				int alpha = Integer.parseInt(st.nextToken());
				outValue = new Color(red, green, blue, alpha);
			}
			else {
				outValue = new Color(red, green, blue); 
			}
			return outValue;
		}
		/**
		 * Convert a string to a state
		 * @param inStr String containing the state, ex: CRITICAL, MAJOR etc.
		 * @return Object containing the severity, or the string itself.
		 */
		private Object getInValue(String inStr)
		{
			// Never returns null: unmatched text is returned as the string itself.
			Object inType = null;
			//-- compare with the exact string form of each severity
			if(inStr.equals(Severity.SEVERITY_CLEARED.toString()))
			{
				inType = Severity.SEVERITY_CLEARED;
			}	
			else if(inStr.equals(Severity.SEVERITY_WARNING.toString()))
			{
				inType = Severity.SEVERITY_WARNING;
			}
			else if(inStr.equals(Severity.SEVERITY_MINOR.toString()))
			{
				inType = Severity.SEVERITY_MINOR;
			}
			else if(inStr.equals(Severity.SEVERITY_MAJOR.toString()))
			{
				inType = Severity.SEVERITY_MAJOR;
			}
			else if(inStr.equals(Severity.SEVERITY_CRITICAL.toString()))
			{
				inType = Severity.SEVERITY_CRITICAL;
			}
			else if(inStr.equals(Severity.SEVERITY_CLEARED.toString()))
			{
				inType = Severity.SEVERITY_CLEARED;
			}
			else if(inStr.equals(Severity.SEVERITY_INDETERMINATE.toString()))
			{
				inType = Severity.SEVERITY_INDETERMINATE;
			}
			else if(inStr.equals(Severity.SEVERITY_UNKNOWN.toString()))
			{
				inType = Severity.SEVERITY_UNKNOWN;
			}
			else
			{
				inType = inStr;
			}
			return inType;
		}
		/* (non-Javadoc)
		 * @see no.dravivio.mgt.funcfac.Function#transform(java.lang.Object)
		 */
		public Object transform(Object val)
		{
			if (val == null && defaultColor != null) {
				//-- null is mapped to the default defined color
				return defaultColor;
			}
			
			Object outValue = null;
			if (val != null) {
				// Severity inputs are looked up as objects, matching the Severity keys made in
				// getInValue. Enums are looked up by label and others by toString().
				if (val instanceof Severity) {
					outValue = get(val);
				}
				else if (val instanceof AxxEnum) {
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
			
			// Also reached for a null input with no default, which logs "Value:null".
			if(outValue == null)
			{
				FunctionFactory.log.debug("Value:" + val + 
						" is out of range in function '" + getFunctionName() + "'s value set");
			}
			return outValue;
		}
	}
}
