/*
 * Maps configured input strings to exception classes and, on each transform, builds a new
 * exception of the mapped class. addFunctionMap and setDefaultValue both resolve class names
 * through getExceptionClass, which accepts only subclasses of SystemException and throws
 * EnvironmentException for anything else. transform looks the input up among the configured string
 * keys, falls back to the default class, and instantiates the result through a public one-String
 * constructor with a fixed placeholder message.
 */
package no.dravivio.mgt.funcfac.type;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import no.dravivio.common.msg.ApplicationException;
import no.dravivio.common.msg.EnvironmentException;
import no.dravivio.common.msg.SystemException;
import no.dravivio.mgt.funcfac.AbstractFunction;
import no.dravivio.mgt.funcfac.Function;
import no.dravivio.mgt.funcfac.FunctionType;

/**
 * This class will map a property value to an exception.
 */
public class ExceptionTransformer implements FunctionType 
{
	/** the name of the type **/
	private static final String TYPE_NAME = "ExceptionTransformer";

	/* (non-Javadoc)
	 * @see no.dravivio.mgt.funcfac.FunctionType#getTypeName()
	 */
	public String getTypeName() 
	{
		return TYPE_NAME;
	}

	/* (non-Javadoc)
	 * @see no.dravivio.mgt.funcfac.FunctionType#createFunction(java.lang.String, java.lang.String)
	 */
	public Function createFunction(String name, String group) 
	{
		return new ExceptionTransformerFunction(name, group);
	}
	
	private static class ExceptionTransformerFunction extends AbstractFunction
	{
		private static final long serialVersionUID = 5035462856753220962L;
		/**
		 * Keeps mappings in insertion order, and getFunctionSet hands out this same map, so
		 * changes made through it affect transform.
		 */
		private Map valueMap = Collections.synchronizedMap(new LinkedHashMap());
		private Class defException = null;
		
		public ExceptionTransformerFunction(String name, String groupName)
		{
			super(name, groupName);
		}

		public Map getFunctionSet() 
		{
			return valueMap;
		}

		public void addFunctionMap(String inValueStr, String outValueStr) 
		{
			// A missing input or output is treated as a configuration error and throws instead of
			// being logged and skipped.
			if(null != inValueStr && null != outValueStr)
			{
				Class clz = getExceptionClass(outValueStr);
				// A repeated input string replaces the class mapped earlier.
				valueMap.put(inValueStr, clz);
				return;
			}
			throw new EnvironmentException("Inconsistent configuration: in=" + 
					inValueStr + ", out=" + outValueStr);
		}
		
		@Override
		public void setDefaultValue(String defaultValueStr)
		{
			defException = getExceptionClass(defaultValueStr);
		}

		private Class getExceptionClass(String defaultValueStr)
		{
			try
			{
				Class cl = Class.forName(defaultValueStr);
				// This EnvironmentException is not caught by the ClassNotFoundException handler
				// below, so it reaches the caller unchanged.
				if(!SystemException.class.isAssignableFrom(cl))
				{
					throw new EnvironmentException(
							"Configuration fault: default exception is not a " +
							"subclass of SystemException: " + defaultValueStr);
				}
				return cl;
			}
			catch (ClassNotFoundException cnfe)
			{
				throw new EnvironmentException(
					"Configuration fault: No such class '" + defaultValueStr + "'", cnfe);
			}
		}

		public Object transform(Object input) 
		{
			// Keys are the configured strings, so the input must equal one of them to match.
			Class cl = (Class)valueMap.get(input);
			if(null == cl)
			{
				cl = defException;
			}
			// With no match and no default, cl is null and a configuration error is raised.
			if(null == cl)
			{
				throw new EnvironmentException(
						"Configuration fault: no exception mapped for '" + input +
						"' and no default exception configured");
			}
			return getInstance(cl);
		}
		
		/**
		 * Instantiate the exception class through its (String) constructor.
		 * @param cl class of exception to instantiate
		 * @return new instance with placeholder message.
		 */
		private SystemException getInstance(Class cl)
			throws 	ApplicationException, EnvironmentException
		{
			SystemException rc = null;
			try 
			{
				// getConstructor finds only public constructors, so the class needs a public
				// constructor taking exactly one String.
				Constructor ctor = cl.getConstructor(new Class[]{String.class});
				// The cast holds because every stored class passed the SystemException check when
				// it was configured.
				rc = (SystemException) ctor.newInstance(new Object[] {
						"Not initialized by ExceptionTransformerFunction"});
				return rc;
			}
			catch (InstantiationException e) 
			{
				throw new ApplicationException(0, 
						"Unable to instantiate exception of class: " +
						cl.getName(), e);
			} 
			catch (IllegalAccessException e) 
			{
				throw new EnvironmentException(
						"Unable to access class to instantiate: " +
						cl.getName(), e);
			}
			catch (SecurityException e) 
			{
				throw new EnvironmentException(
						"Unable to access class to instantiate: " +
						cl.getName(), e);
			}
			catch (NoSuchMethodException e) 
			{
				throw new ApplicationException(0, 
						"Unable to instantiate exception of class " +
						"(missing (String) ctor): " + cl.getName(), e);
			}
			catch (IllegalArgumentException e) 
			{
				throw new ApplicationException(0, 
						"Unable to instantiate exception of class " +
						"(wrong (String) ctor): " + cl.getName(), e);
			}
			catch (InvocationTargetException e) 
			{
				// This wraps any exception thrown by the exception's own constructor.
				throw new ApplicationException(0, 
						"Unable to instantiate exception of class: " +
						cl.getName(), e);
			}
		}
	}
}
