package no.dravivio.mgt.funcfac;

import java.util.List;
import java.util.Map;

/**
 * The FunctionFactory is responsible of all defined functions which can be 
 * used from other classes, components or MBeans.
 */
public interface FunctionFactoryMBean {
    /**
     * Element and attribute names that FunctionLoader uses to parse function configuration.
     */
    public static final String TAG_FUNCTIONS = "functions";
    public static final String TAG_FUNCTION = "function";
    
    public static final String TAG_MAP = "map";
    public static final String TAG_RANGEMAP = "rangemap";
    /**
     * Its value matches the default element that sets a function's default value.
     */
    public static final String TAG_DEAFULT = "default";
    
    public static final String ATTR_FUNCTION_NAME = "name";
    public static final String ATTR_FUNCTION_GROUP = "group";
    public static final String ATTR_FUNCTION_TYPE = "type";
    
    public static final String ATTR_VALUE_IN = "in";
    public static final String ATTR_VALUE_OUT = "out";
    
    public static final String VAL_TRUE = "true";

    /**
     * Must match a configured name attribute for getValue or getFunction to find it.
     */
    public static final String FUNCTION_STANDARD_ALARM_COLOR = "Standard Alarm Coloring";
    
    /**
     * Returns the functions values given the function name and 
     * single function value. 
     */
    public abstract Object getValue(String functionName, Object inValue) throws FunctionException;
    
    /**
     * Gets the funcion object given the function name.
     */
    public abstract Function getFunction(String functionName) throws FunctionException;

    /**
     * Gets all the defined function names included within the system  
     */
    public abstract List getFunctionNames();

    public abstract List getFunctionGroup(String groupName);
    
    /**
     * Gets the map instance of the supplied function name 
     */
    public abstract Map getFunctionMap(String functionName) throws FunctionException;
}
