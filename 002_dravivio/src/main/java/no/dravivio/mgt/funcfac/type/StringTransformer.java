package no.dravivio.mgt.funcfac.type;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.funcfac.AbstractMapperFunction;
import no.dravivio.mgt.funcfac.Function;
import no.dravivio.mgt.funcfac.FunctionFactory;
import no.dravivio.mgt.funcfac.FunctionType;

/**
 * This is a string transformer type function. The function translates a
 * set of values (Objects or Strings) into a set of Strings, e.g. an equipment
 * type into the MBean class of an MBean alias (IMLookup.getMBeanByAlias).
 */
public class StringTransformer implements FunctionType {
	/** the name of the type **/
	private static final String TYPE_NAME = "StringTransformer";

	public Function createFunction(String name, String group) {
		return new StringTransformerFunction(name, group);
	}

	public String getTypeName() {
		return TYPE_NAME;
	}

	/**
	 * The actual function implementation class.
	 */
	private static class StringTransformerFunction extends AbstractMapperFunction
	{
		private static final long serialVersionUID = 1L;
		/** String containing default value **/
		private String defaultString = null;

		public StringTransformerFunction(String name, String groupName)
		{
			super(name, groupName);
		}

		@Override
		public void addFunctionMap(String inValueStr, String outValueStr)
		{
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
			defaultString = defaultValueStr;
		}

		/**
		 * The string mapped to the value (an enum by its label, any other value by toString()),
		 * else the default, else null.
		 */
		public Object transform(Object val)
		{
			Object outValue = null;
			if (val != null) {
				outValue = get(val instanceof AxxEnum ? ((AxxEnum)val).getLabel() : val.toString());
			}
			return outValue != null ? outValue : defaultString;
		}
	}
}
